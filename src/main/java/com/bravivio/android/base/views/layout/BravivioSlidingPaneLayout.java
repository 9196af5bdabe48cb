/*
 * A SlidingPaneLayout that can turn dragging off and can ignore drags that start right of
 * maxTouchX. onInterceptTouchEvent records the X of each ACTION_DOWN, and later ACTION_MOVE events
 * are judged against that start point. When the drag begins past the edge slop, the pane is
 * closed, and a child can scroll horizontally, super gets a cancelled copy of the event so the
 * child keeps the gesture.
 */
package com.bravivio.android.base.views.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * 可以设置是否启用左滑动打开菜单和最大滑动起点
 * 属性和方法和SlidingPaneLayout一致
 */
public class BravivioSlidingPaneLayout extends SlidingPaneLayout {

    // 抽屉是否可以进行滑动，默认是true
    private boolean slidEnable = true;

    // 抽屉滑动的最大区域
    private float maxTouchX = Float.MAX_VALUE;

    // 按下时的初始X坐标
    private float mInitialMotionX;

    // 抽屉边界的宽度
    private float mEdgeSlop;

    /**
     * Chains to the three-argument constructor so mEdgeSlop is always set.
     */
    public BravivioSlidingPaneLayout(@NonNull Context context) {
        this(context, null);
    }

    public float getMaxTouchX() {
        return maxTouchX;
    }

    public boolean isSlidEnable() {
        return slidEnable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        // Only ACTION_DOWN updates mInitialMotionX; every later event in the gesture uses that
        // start point.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_MOVE) {
                // Returning false for moves keeps the pane from intercepting, so children receive
                // the drag.
                if (!slidEnable) {
                    return false;
                }
                // With maxTouchX 100, a touch that goes down at x 150 is never intercepted on move
                // for the whole gesture.
                if (mInitialMotionX > maxTouchX) {
                    return false;
                }
                final float x = ev.getX();
                final float y = ev.getY();
                // adx is the signed horizontal distance from the down point and is passed to
                // canScroll as its dx.
                final float adx = x - mInitialMotionX;
                // canScroll is called with checkV false, so it tests only the children under (x,
                // y) for horizontal scrolling.
                if (mInitialMotionX > mEdgeSlop && !isOpen() && canScroll(
                        this, false, Math.round(adx), Math.round(x), Math.round(y))) {
                    // The cancelled copy makes super drop its drag tracking while the original
                    // event goes on to the child.
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    return super.onInterceptTouchEvent(cancelEvent);
                }
            }
        } else {
            mInitialMotionX = ev.getX();
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only moves are blocked while sliding is off; down and up events still reach super.
        if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_MOVE) {
            if (!slidEnable) {
                return false;
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setMaxTouchX(float maxTouchX) {
        this.maxTouchX = maxTouchX;
    }

    public void setSlidEnable(boolean slidEnable) {
        this.slidEnable = slidEnable;
    }


    public BravivioSlidingPaneLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BravivioSlidingPaneLayout(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        // The scaled edge slop is a system pixel distance; downs within it from the left edge skip
        // the child-scroll check.
        mEdgeSlop = viewConfiguration.getScaledEdgeSlop();
    }
}
