// Stand-in for FlycoRoundView's RoundViewDelegate (com.flyco.roundview), which no registry serves; only the members the app calls.
package com.flyco.roundview;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Draws the background of a round view.
 */
public class RoundViewDelegate {

    private final View view;

    public RoundViewDelegate(View view) {
        this.view = view;
    }

    /**
     * Fills the view's background with the colour, keeping the corners of a shape background
     */
    public void setBackgroundColor(int color) {
        Drawable current = view.getBackground();
        GradientDrawable background = current instanceof GradientDrawable ? (GradientDrawable) current.mutate() : new GradientDrawable();
        background.setColor(color);
        view.setBackground(background);
    }
}
