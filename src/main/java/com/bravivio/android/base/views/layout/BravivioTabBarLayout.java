/*
 * Builds a title bar in code: a minimum height of 48dp, a white back arrow on the start side, and
 * a centred, single-line white title. setBackgroundAlpha fades the background, and the title too
 * when alphaTitle is set, for example as a page scrolls. setOnInitDone holds a task until the bar
 * has a measured height, because getBarHeight reads the real height.
 */
package com.bravivio.android.base.views.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bravivio.android.base.R;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;

/**
 * 标题栏：左侧返回按钮，居中标题，背景透明度可调（页面滚动时渐显）。
 * 布局文件中写在里面的子控件保留在标题栏上层，可用layout_gravity自行摆放
 */
public class BravivioTabBarLayout extends FrameLayout {

    private ImageView navigationView;
    private TextView titleView;
    /**
     * 标题是否跟随背景透明度一起变化
     */
    private boolean alphaTitle;

    public BravivioTabBarLayout(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioTabBarLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioTabBarLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // 48dp is the minimum bar height, the square size of the back button, and the title's
        // margin on each side. At density 3 that is 144px.
        int barHeight = DensityUtils.dip2px(48);
        setMinimumHeight(barHeight);
        // The theme's primary colour unless the layout gave a background.
        if (getBackground() == null) {
            setBackground(new ColorDrawable(BaseAppUtils.getColorPrimary(getContext())));
        }

        navigationView = new ImageView(getContext());
        // The right arrow turned round serves as the back arrow.
        Drawable arrow = VectorDrawableCompat.create(getResources(), R.drawable.android_base_ic_right_arrow, getContext().getTheme());
        arrow.setTint(Color.WHITE);
        navigationView.setImageDrawable(arrow);
        navigationView.setRotation(180);
        int padding = DensityUtils.dip2px(14);
        navigationView.setPadding(padding, padding, padding, padding);
        navigationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works only when the view's context is the Activity itself; under a wrapping
                // context a click does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
        addView(navigationView, new LayoutParams(barHeight, barHeight, Gravity.START | Gravity.CENTER_VERTICAL));

        titleView = new TextView(getContext());
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Equal margins on both sides keep the title centred on the whole bar rather than in the
        // space after the button, and long titles end in an ellipsis before reaching the button.
        titleParams.leftMargin = barHeight;
        titleParams.rightMargin = barHeight;
        addView(titleView, titleParams);
    }

    /**
     * 标题栏高度（px），布局完成前为0，见setOnInitDone
     */
    public int getBarHeight() {
        return getHeight();
    }

    /**
     * 返回按钮，点击时相当于按返回键
     */
    public View getNavigationView() {
        return navigationView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setAlphaTitle(boolean alphaTitle) {
        this.alphaTitle = alphaTitle;
    }

    /**
     * 设置背景透明度，0完全透明，255不透明；alphaTitle时标题同样变化
     */
    public void setBackgroundAlpha(int alpha) {
        if (getBackground() != null) {
            // mutate keeps the alpha change from reaching other views that share the same drawable
            // state. For example, alpha 128 gives the title 128 / 255, about 0.5.
            getBackground().mutate().setAlpha(alpha);
        }
        if (alphaTitle) {
            titleView.setAlpha(alpha / 255f);
        }
    }

    /**
     * 标题栏第一次布局完成（有了高度）后执行，已经布局过则立即执行
     */
    public void setOnInitDone(final Runnable onInitDone) {
        // Runs at once on the caller's thread when the bar already has a height.
        if (getHeight() > 0) {
            onInitDone.run();
            return;
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes can come before the height is set. The listener stays registered
                // until a non-zero height appears, then removes itself so the task runs exactly
                // once.
                if (getHeight() == 0) {
                    return;
                }
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onInitDone.run();
            }
        });
    }
}
