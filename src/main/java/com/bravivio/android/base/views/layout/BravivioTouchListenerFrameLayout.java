/*
 * A FrameLayout that, while isInterceptTouch is set, takes touch gestures away from its children
 * and reports each phase to an OnTouchActionListener. Reporting happens in dispatchTouchEvent,
 * before the interception decision, and stillIntercept decides whether the down event is taken as
 * well. With interception off it handles touches as a plain FrameLayout and never calls the
 * listener.
 */
package com.bravivio.android.base.views.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 可以拦截子控件触摸事件，并把触摸的各个阶段回调出去的FrameLayout
 */
public class BravivioTouchListenerFrameLayout extends FrameLayout {

    /**
     * 是否拦截子控件的触摸事件，只有拦截时才回调监听器
     */
    private boolean isInterceptTouch;
    /**
     * 是否连按下事件也拦截。为false时按下事件仍交给子控件，之后的移动、抬起才被拦截
     */
    private boolean stillIntercept;
    private OnTouchActionListener onTouchActionListener;

    public BravivioTouchListenerFrameLayout(@NonNull Context context) {
        super(context);
    }

    public BravivioTouchListenerFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioTouchListenerFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Every event of the area is reported here while intercepting, including the one that starts
     * the interception and events a child already received.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reporting before super means the listener sees the down event even when stillIntercept
        // is false and the child receives it.
        if (isInterceptTouch && onTouchActionListener != null) {
            // Only these four masked actions are reported; pointer down and up of extra fingers,
            // and any other action, pass without a callback.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchActionListener.onTouchDown(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchActionListener.onTouchMove(ev);
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchActionListener.onTouchUp(ev);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    onTouchActionListener.onTouchCancel(ev);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isInterceptTouch) {
            return super.onInterceptTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // With stillIntercept false the child gets the down event. The first move then returns
            // true here, the framework sends the child ACTION_CANCEL, and the rest of the gesture
            // comes to onTouchEvent.
            return stillIntercept;
        }
        return true;
    }

    /**
     * While intercepting, the layout keeps the whole gesture so the up event reaches it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When not intercepting, the default FrameLayout handling decides whether the gesture is
        // consumed.
        return isInterceptTouch || super.onTouchEvent(ev);
    }

    /**
     * Read on every event, so toggling it mid-gesture changes handling from the next event on.
     */
    public void setIsInterceptTouch(boolean isInterceptTouch) {
        this.isInterceptTouch = isInterceptTouch;
    }

    public void setStillIntercept(boolean stillIntercept) {
        this.stillIntercept = stillIntercept;
    }

    public void setOnTouchActionListener(OnTouchActionListener onTouchActionListener) {
        this.onTouchActionListener = onTouchActionListener;
    }

    /**
     * 触摸阶段监听
     */
    public interface OnTouchActionListener {
        void onTouchDown(MotionEvent ev);

        void onTouchMove(MotionEvent ev);

        void onTouchUp(MotionEvent ev);

        void onTouchCancel(MotionEvent ev);
    }

    /**
     * 空实现，按需重写
     */
    public static class SimpleTouchListener implements OnTouchActionListener {
        @Override
        public void onTouchDown(MotionEvent ev) {
        }

        @Override
        public void onTouchMove(MotionEvent ev) {
        }

        @Override
        public void onTouchUp(MotionEvent ev) {
        }

        @Override
        public void onTouchCancel(MotionEvent ev) {
        }
    }
}
