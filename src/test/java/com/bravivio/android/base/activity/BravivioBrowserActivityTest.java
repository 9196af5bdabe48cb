/*
 * Starts the browser activity with a URL extra and checks that its web view loaded that URL with
 * the JavaScript bridge attached under the name the pages call.
 */
package com.bravivio.android.base.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.bravivio.android.base.R;
import com.bravivio.android.base.views.control.BravivioWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BravivioBrowserActivityTest {

    @Test
    public void loadsTheUrlItWasStartedWith() {
        // the extras AIntent.startBrowser sends
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BravivioBrowserActivity.class)
                .putExtra(BravivioBrowserActivity.EXTRA_URL, "http://127.0.0.1/job.html?id=3");
        // setup() runs the lifecycle through resume, so loading happens before the assertions.
        BravivioBrowserActivity activity = Robolectric.buildActivity(BravivioBrowserActivity.class, intent).setup().get();

        BravivioWebView webView = activity.findViewById(R.id.android_base_webView);
        // The underlying system WebView's shadow records the last URL loaded into it.
        assertEquals("http://127.0.0.1/job.html?id=3", shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        // A page reaches the bridge by this name, so a missing interface would break every page
        // call.
        assertTrue(shadowOf((WebView) webView.getView()).getJavascriptInterface("BravivioJavaScript") != null);
    }
}
