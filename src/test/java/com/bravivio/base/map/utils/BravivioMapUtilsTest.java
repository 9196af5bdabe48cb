package com.bravivio.base.map.utils;

import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.bravivio.base.map.listener.OnBravivioLocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BravivioMapUtilsTest {

    /**
     * Without a fix (no location permission here) the listener still hears once, so the splash can go on.
     */
    @Test
    public void listenerHearsOnceWithoutAFix() throws Exception {
        final List<AMapLocation> answers = new ArrayList<>();
        new BravivioMapUtils(RuntimeEnvironment.getApplication()).startLocation(new OnBravivioLocationListener() {
            @Override
            public void onLocation(AMapLocation location) {
                answers.add(location);
            }
        });
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(1, answers.size());
    }
}
