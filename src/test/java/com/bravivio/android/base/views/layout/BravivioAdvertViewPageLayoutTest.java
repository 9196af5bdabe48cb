package com.bravivio.android.base.views.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.listener.OnBravivioAdvertListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A12: the banner shows one page per advert from the listener, a tap on a page reaches the
 * listener's click handler, and the pages turn by themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioAdvertViewPageLayoutTest {

    @Test
    public void showsAdvertsReportsClickAndScrolls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravivioAdvertViewPageLayout<String> advertView = new BravivioAdvertViewPageLayout<>(activity);
        activity.setContentView(advertView);
        final List<String> clicked = new ArrayList<>();
        advertView.setOnBravivioAdvertListener(new OnBravivioAdvertListener<String>() {
            @Override
            public void getAdvertData(AdvertCallBack<String> callBack) {
                callBack.loadData(Arrays.asList("春季招聘", "校园招聘", "实习"));
            }

            @Override
            public boolean onRenderAdvertView(final String obj, int position, ImageView imageView) {
                imageView.setTag(obj);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicked.add(obj);
                    }
                });
                return true;
            }
        });
        advertView.setAutoScrollTime(5000);
        advertView.initData();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager viewPager = (ViewPager) advertView.getChildAt(0);
        assertEquals(3, viewPager.getAdapter().getCount());
        assertEquals(0, viewPager.getCurrentItem());
        viewPager.findViewWithTag("春季招聘").performClick();
        assertEquals(Arrays.asList("春季招聘"), clicked);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, viewPager.getCurrentItem());
    }
}
