package com.bravivio.android.base.views.layout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The max-size layout takes what its parent gives until a limit is set, then clamps to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioMaxSizeFrameLayoutTest {

    @Test
    public void clampsToMaxHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravivioMaxSizeFrameLayout layout = new BravivioMaxSizeFrameLayout(activity);
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);

        // Created in code: no limit yet.
        layout.measure(width, height);
        assertEquals(400, layout.getMeasuredWidth());
        assertEquals(800, layout.getMeasuredHeight());

        layout.setMaxHeight(300);
        layout.measure(width, height);
        assertEquals(400, layout.getMeasuredWidth());
        assertEquals(300, layout.getMeasuredHeight());
        assertEquals(300, layout.getRealHeight());
    }
}
