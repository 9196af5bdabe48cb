package com.bravivio.android.base.views.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A18: the title bar over a page starts transparent with a hidden title, turns opaque as the page
 * scrolls, reports its height once laid out, and its back arrow leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioTabBarLayoutTest {

    @Test
    public void switchesFromTransparentToOpaqueAndGoesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final BravivioTabBarLayout tabBar = new BravivioTabBarLayout(activity);
        activity.setContentView(tabBar);
        tabBar.setTitle("我的");
        tabBar.setAlphaTitle(true);
        tabBar.setBackgroundAlpha(0);
        final int[] barHeight = {0};
        tabBar.setOnInitDone(new Runnable() {
            @Override
            public void run() {
                barHeight[0] = tabBar.getBarHeight();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(barHeight[0] > 0);
        assertEquals("我的", tabBar.getTitleView().getText().toString());
        assertEquals(0, tabBar.getBackground().getAlpha());
        assertEquals(0f, tabBar.getTitleView().getAlpha(), 0.001f);

        tabBar.setBackgroundAlpha(255);
        assertEquals(255, tabBar.getBackground().getAlpha());
        assertEquals(1f, tabBar.getTitleView().getAlpha(), 0.001f);

        tabBar.getNavigationView().performClick();
        assertTrue(activity.isFinishing());
    }
}
