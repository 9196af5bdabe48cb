/*
 * Lays out a letter side bar 540 px tall and drags a touch down its right edge. Each touch y maps
 * to one of 27 letters, and the listener is expected to get a letter only when it differs from the
 * last one.
 */
package com.bravivio.android.base.views.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dragging along the letter side bar reports each newly touched letter once.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioWaveSideBarViewTest {

    @Test
    public void reportsTouchedLetter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built in code with no attributes, so default letters and sizes apply.
        BravivioWaveSideBarView bar = new BravivioWaveSideBarView(activity);
        // 27 letters (A-Z, #) of 20 px each.
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        // Explicit measure and layout set the 540 px height the letter mapping depends on.
        bar.layout(0, 0, 200, 540);
        final List<String> letters = new ArrayList<>();
        bar.setOnTouchLetterChangeListener(new BravivioWaveSideBarView.OnTouchLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {
                letters.add(letter);
            }
        });

        // Left of the letter column the touch is not taken.
        assertFalse(bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // y = 10 → 10/20 = index 0 → "A".
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 195, 10, 0));
        // y = 30 → index 1 → "B".
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 195, 30, 0));
        // y = 35 is still index 1, so no second "B" is reported.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 195, 35, 0));
        // y = 530 → index 26, the last entry "#".
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 195, 530, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 195, 530, 0));

        assertEquals(Arrays.asList("A", "B", "#"), letters);
    }
}
