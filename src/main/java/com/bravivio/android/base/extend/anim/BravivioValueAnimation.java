package com.bravivio.android.base.extend.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation of a float from a start value to an end value; each frame reports the current value
 * to a ValueChange, which applies it to whatever it animates.
 */
public class BravivioValueAnimation extends Animation {

    /**
     * Receives the value of each frame.
     */
    public interface ValueChange {
        /**
         * @param value            the current value, between the start and the end value
         * @param interpolatedTime the animation's progress, 0 to 1
         */
        void valueChange(float value, float interpolatedTime);
    }

    private float startValue;
    private float endValue;
    private ValueChange valueChange;

    public void setStartValue(float startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(float endValue) {
        this.endValue = endValue;
    }

    public void setValueChange(ValueChange valueChange) {
        this.valueChange = valueChange;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (valueChange != null) {
            valueChange.valueChange(startValue + (endValue - startValue) * interpolatedTime, interpolatedTime);
        }
    }
}
