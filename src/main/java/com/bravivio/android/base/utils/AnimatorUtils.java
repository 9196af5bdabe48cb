/*
 * Builds ObjectAnimators that tween one float property of a view between two values with a
 * duration and start delay; the named helpers all route through scale with a fixed property name.
 */
package com.bravivio.android.base.utils;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 属性动画工厂：每个方法返回一个尚未启动的 ObjectAnimator，由调用方放进 AnimatorSet
 */
public class AnimatorUtils {

    public static ObjectAnimator alpha(View view, float from, float to, long duration, long delay) {
        return scale(view, "alpha", from, to, duration, delay);
    }

    public static ObjectAnimator scaleX(View view, float from, float to, long duration, long delay) {
        return scale(view, "scaleX", from, to, duration, delay);
    }

    public static ObjectAnimator scaleY(View view, float from, float to, long duration, long delay) {
        return scale(view, "scaleY", from, to, duration, delay);
    }

    public static ObjectAnimator translationY(View view, float from, float to, long duration, long delay) {
        return scale(view, "translationY", from, to, duration, delay);
    }

    /**
     * Animates any float property of the view by name, e.g. "scaleX".
     */
    public static ObjectAnimator scale(View view, String propertyName, float from, float to, long duration, long delay) {
        // ofFloat drives the property through its setter by name, e.g. "alpha" calls setAlpha;
        // alpha(v, 0, 1, 300, 100) fades in over 300 ms, starting 100 ms after start().
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, propertyName, from, to);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        return animator;
    }
}
