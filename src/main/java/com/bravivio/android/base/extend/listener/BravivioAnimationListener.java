package com.bravivio.android.base.extend.listener;

import android.view.animation.Animation;

/**
 * Animation listener with empty methods; override only the ones needed.
 */
public class BravivioAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
