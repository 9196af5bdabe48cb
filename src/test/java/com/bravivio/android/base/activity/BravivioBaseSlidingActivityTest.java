/*
 * Checks that a drag starting at the left edge of a sliding activity opens its pane and finishes
 * the activity. A slow finger drag is built from timed touch events. Because Robolectric draws no
 * frames, the pane's settle step is then driven by hand. The edge width is a static setting that
 * is set before the activity starts and reset after each test.
 */
package com.bravivio.android.base.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.views.layout.BravivioSlidingPaneLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BravivioBaseSlidingActivityTest {

    @After
    public void tearDown() {
        // The edge width is static, so it is put back to 0 to keep other tests unaffected.
        AConfig.setSlideMaxTouchX(0);
    }

    @Test
    public void swipeFromLeftEdgeClosesTheScreen() {
        // as WPApplication sets it (50 dp at density 1)
        AConfig.setSlideMaxTouchX(50);
        BravivioBaseSlidingActivity activity = Robolectric.buildActivity(BravivioBaseSlidingActivity.class).setup().get();
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // The sliding pane is expected as the decor view's first child.
        BravivioSlidingPaneLayout slidingPane = (BravivioSlidingPaneLayout) decorView.getChildAt(0);

        int width = slidingPane.getWidth();
        int y = slidingPane.getHeight() / 2;
        long downTime = SystemClock.uptimeMillis();
        // x = 5 lies inside the 50 px edge zone, so the pane can take the drag.
        decorView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Advancing the clock by 10 ms between moves gives the gesture a real duration and
            // speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Move i goes to 5 + 0.1·width·i. With width 480, the 8th move lands at 389.
            decorView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 5 + width * 0.1f * i, y, 0));
        }
        decorView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5 + width * 0.8f, y, 0));
        // The finger is up but the pane has not settled yet, so the activity is not finishing.
        assertFalse(activity.isFinishing());

        // Robolectric draws no frames: run the pane's settle step once per frame, as drawing would
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            slidingPane.computeScroll();
        }
        assertTrue(slidingPane.isOpen());
        assertTrue(activity.isFinishing());
    }
}
