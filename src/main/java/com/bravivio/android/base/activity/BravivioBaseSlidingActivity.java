/*
 * Wraps the whole window content in a sliding pane, so that dragging the screen to the right
 * closes the activity. onCreate runs the base setup first and then initSlidingBack.
 * initSlidingBack builds the layout with a transparent left pane, moves the decor view's first
 * child into the right pane, and puts the layout back into the decor view. When the pane reports
 * it is fully open, the activity finishes with no exit animation.
 */
package com.bravivio.android.base.activity;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.views.layout.BravivioSlidingPaneLayout;

/**
 * 可右滑关闭的界面：整个窗口内容放进 BravivioSlidingPaneLayout 的右侧面板，左侧是透明的空面板；
 * 从屏幕左侧 AConfig.getSlideMaxTouchX() 以内开始向右滑动，面板完全打开时关闭界面。
 */
public class BravivioBaseSlidingActivity extends BravivioBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSlidingBack();
    }

    private void initSlidingBack() {
        BravivioSlidingPaneLayout slidingPaneLayout = new BravivioSlidingPaneLayout(this);
        // A zero or negative configured value leaves the layout's own touch limit unchanged.
        if (AConfig.getSlideMaxTouchX() > 0) {
            slidingPaneLayout.setMaxTouchX(AConfig.getSlideMaxTouchX());
        }
        slidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(@NonNull View panel, float slideOffset) {
            }

            @Override
            public void onPanelOpened(@NonNull View panel) {
                // Fully open means the content has been dragged all the way right, off the screen.
                finish();
                // Passing 0 and 0 removes the system exit animation, which would otherwise play
                // after the slide has already moved the screen away.
                overridePendingTransition(0, 0);
            }

            @Override
            public void onPanelClosed(@NonNull View panel) {
            }
        });
        // The fade colour tints the non-sliding pane while the content moves; making it
        // transparent keeps the screen behind untinted.
        slidingPaneLayout.setSliderFadeColor(Color.TRANSPARENT);

        // This empty left pane is the part uncovered as the content slides right; being
        // transparent, it shows what lies beneath the window.
        View leftView = new View(this);
        leftView.setBackgroundColor(Color.TRANSPARENT);
        slidingPaneLayout.addView(leftView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The window's content moves into the right pane; it gets the window background so the
        // sliding content stays opaque.
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        View decorChild = decorView.getChildAt(0);
        // Reads the theme's windowBackground so it can be set on the moved content.
        TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        decorChild.setBackground(typedArray.getDrawable(0));
        // A TypedArray must be recycled once its values have been read.
        typedArray.recycle();
        // A View can have only one parent, so it must leave the decor view before addView; adding
        // it while still attached throws IllegalStateException.
        decorView.removeView(decorChild);
        slidingPaneLayout.addView(decorChild, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the layout in the slot the content came from.
        decorView.addView(slidingPaneLayout, 0);
    }
}
