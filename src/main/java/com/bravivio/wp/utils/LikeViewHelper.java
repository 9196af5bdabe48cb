/*
 * Shows a red heart where a touch landed inside a RelativeLayout, animates it, and removes it when
 * the animation ends. Each call creates its own ImageView, so quick taps stack separate hearts.
 */
package com.bravivio.wp.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravivio.android.base.utils.AnimatorUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.wp.R;

import java.util.Random;

public class LikeViewHelper {


    /**
     * 显示点赞信息
     *
     * @param ev
     * @param rl_parent
     */
    public static void showLike(MotionEvent ev, final RelativeLayout rl_parent) {
        //创建点赞红心ICON
        final ImageView imageView = new ImageView(rl_parent.getContext());
        //给icon 增加布局参数
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(100, 100);
        //点的位置
        int left = (int) ev.getX() - 100;
        // Taking 100 from both touch coordinates puts the bottom-right corner of the 100×100 px
        // icon at the touch point. Because margins are measured from the parent, the event
        // coordinates need to be in the parent's space.
        int top = (int) ev.getY() - 100;
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        imageView.setImageResource(R.mipmap.icon_praise_2);
        // The drawable is set first so it can be read back and tinted red.
        imageView.setImageDrawable(ImageUtils.tintDrawable(imageView.getDrawable(), ColorStateList.valueOf(Color.RED)));
        imageView.setLayoutParams(layoutParams);
        //添加到父布局中
        rl_parent.addView(imageView);
        Random random = new Random();
        // nextInt(7) returns 0 to 6, one index for each of the seven angles.
        int nextInt = random.nextInt(7);
        //随机旋转角度
        float rotation[] = {-30, -20, -15, 0, 15, 20, 30};
        imageView.setRotation(rotation[nextInt]);
        AnimatorSet animatorSet = new AnimatorSet();
        // Every animator is joined with play().with(), so the set starts them all at once; any
        // sequencing comes only from the timing values passed to AnimatorUtils.
        animatorSet.play(AnimatorUtils.scaleX(imageView, 2f, 0.5f, 100, 0)).with(AnimatorUtils.scaleY(imageView, 2f, 0.5f, 100, 0)).with(AnimatorUtils.alpha(imageView, 0f, 1f, 100, 0)).
                with(AnimatorUtils.scale(imageView, "scaleX", 0.5f, 1f, 50, 150)).with(AnimatorUtils.scale(imageView, "scaleY", 0.5f, 1f, 50, 150))
                .with(AnimatorUtils.translationY(imageView, 0, -600, 800, 400)).with(AnimatorUtils.alpha(imageView, 1f, 0f, 300, 400)).
                with(AnimatorUtils.scale(imageView, "scaleX", 1f, 3f, 700, 400)).
                with(AnimatorUtils.scale(imageView, "scaleY", 1f, 3f, 700, 400));
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Removing the view at the end keeps finished hearts from piling up in the parent.
                rl_parent.removeView(imageView);
            }
        });
    }


}
