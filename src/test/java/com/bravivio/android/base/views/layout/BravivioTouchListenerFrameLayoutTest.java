package com.bravivio.android.base.views.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * E5 / E17: outside multi-select a tap reaches the row's content; in multi-select the row keeps
 * the tap for itself and reports it to its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioTouchListenerFrameLayoutTest {

    @Test
    public void takesTapsOnlyWhileIntercepting() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravivioTouchListenerFrameLayout row = new BravivioTouchListenerFrameLayout(activity);
        Button content = new Button(activity);
        row.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(row);
        final int[] contentClicks = {0};
        final int[] rowTaps = {0};
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentClicks[0]++;
            }
        });
        row.setOnTouchActionListener(new BravivioTouchListenerFrameLayout.SimpleTouchListener() {
            @Override
            public void onTouchUp(MotionEvent ev) {
                rowTaps[0]++;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        tap(row);
        assertEquals(1, contentClicks[0]);
        assertEquals(0, rowTaps[0]);

        row.setIsInterceptTouch(true);
        row.setStillIntercept(true);
        tap(row);
        assertEquals(1, contentClicks[0]);
        assertEquals(1, rowTaps[0]);
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
