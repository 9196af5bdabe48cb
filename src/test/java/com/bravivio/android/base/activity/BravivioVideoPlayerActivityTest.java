/*
 * Starts the video player with no extras and checks that it shows an alert and finishes only once
 * the alert is confirmed.
 */
package com.bravivio.android.base.activity;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BravivioVideoPlayerActivityTest {

    @Test
    public void emptyUrlAlertsAndFinishes() {
        // No Intent extras are given, so the player has an empty video URL.
        BravivioVideoPlayerActivity activity = Robolectric.buildActivity(BravivioVideoPlayerActivity.class).setup().get();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("视频无效！", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Nothing finishes until the user confirms the alert.
        assertFalse(activity.isFinishing());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effect is posted, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
