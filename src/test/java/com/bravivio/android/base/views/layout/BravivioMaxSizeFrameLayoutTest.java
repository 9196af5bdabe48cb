/*
 * Checks that a max-size frame made in code, with no limit set, takes the exact size its parent
 * gives.
 */
package com.bravivio.android.base.views.layout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BravivioMaxSizeFrameLayoutTest {

    /** A frame made in code, with no limit set, measures to what its parent gives it. */
    @Test
    public void codeMadeFrameHasNoLimit() {
        BravivioMaxSizeFrameLayout frame = new BravivioMaxSizeFrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        // With EXACTLY specs of 200×100, any limit that applied would show as a smaller measured
        // size.
        frame.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(200, frame.getMeasuredWidth());
        assertEquals(100, frame.getMeasuredHeight());
    }
}
