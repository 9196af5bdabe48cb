/*
 * ViewPager whose swiping can be switched off: when locked, both interception and its own touch
 * handling return false, so gestures go to the pages or to the parent.
 */
package com.bravivio.android.base.views.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * 可以禁止左右滑动的ViewPager
 */
public class BravivioViewPager extends ViewPager {

    /**
     * 是否禁止滑动，锁定后只能通过setCurrentItem切换页面
     */
    private boolean locked;

    public BravivioViewPager(@NonNull Context context) {
        super(context);
    }

    public BravivioViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A locked pager never takes a gesture from its pages.
        return !locked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also means a locked pager does not consume touches that reach it
        // directly.
        return !locked && super.onTouchEvent(ev);
    }

    /**
     * 设置是否禁止滑动
     */
    public void setLocked(boolean locked) {
        // The flag is read on each touch event, so it applies from the next event on.
        this.locked = locked;
    }
}
