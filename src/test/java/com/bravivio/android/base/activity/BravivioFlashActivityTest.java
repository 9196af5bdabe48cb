/*
 * Checks that the flash screen shows the permission tip page in a dialog on first launch. Tapping
 * OK closes the dialog and stores a flag under the tip URL, and a second launch then shows no
 * dialog. The tip URL is a static setting that is cleared after each test.
 */
package com.bravivio.android.base.activity;

import android.app.Dialog;
import android.webkit.WebView;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.R;
import com.bravivio.android.base.views.control.BravivioWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BravivioFlashActivityTest {

    /**
     * Loopback address, so loading the page reaches no outside host.
     */
    private static final String TIP_URL = "http://127.0.0.1/firstTip.html";

    @After
    public void tearDown() {
        // Static setting, cleared so other tests start with no tip page.
        AConfig.setRequestPermissionsTipHtml(null);
    }

    @Test
    public void permissionTipShownOnFirstLaunchOnly() {
        // as WPApplication sets it
        AConfig.setRequestPermissionsTipHtml(TIP_URL);
        Robolectric.buildActivity(BravivioFlashActivity.class).setup();

        // The tip dialog must already be showing once setup() returns.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        BravivioWebView webView = tip.findViewById(R.id.android_base_bravivioWebView);
        assertEquals(TIP_URL, shadowOf((WebView) webView.getView()).getLastLoadedUrl());

        tip.findViewById(R.id.android_base_btnOk).performClick();
        assertFalse(tip.isShowing());
        // A default of true means the read is false only if a false value was stored under the tip
        // URL.
        assertFalse(ARecord.get().getBoolean(TIP_URL, true));

        // the next launch goes straight on
        ShadowDialog.reset();
        Robolectric.buildActivity(BravivioFlashActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
