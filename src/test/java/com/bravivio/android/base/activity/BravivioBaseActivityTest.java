/*
 * Starts the activity against a local stub backend, puts a newer release in the stub's store and
 * runs checkAppVersion. The test waits for the update dialog, checks its text, then taps the
 * positive button and expects a view Intent for the release's download URL. The stub server is
 * started before each test and stopped after it, and the static version URL is cleared so no later
 * test inherits it.
 */
package com.bravivio.android.base.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BravivioBaseActivityTest {

    /**
     * Stub backend, fresh for each test; its store holds the release data the version check reads
     * back.
     */
    private BackendServer server;

    @Before
    public void setUp() throws IOException {
        server = new BackendServer().start();
    }

    @After
    public void tearDown() {
        // checkVersionUrl is static, so clearing it keeps this test's server address out of other
        // tests.
        BaseRequest.checkVersionUrl = null;
        server.stop();
    }

    @Test
    public void checkAppVersionOffersTheNewerRelease() throws InterruptedException {
        BravivioBaseActivity activity = Robolectric.buildActivity(BravivioBaseActivity.class).setup().get();
        JSONObject release = new JSONObject();
        release.put("versionName", "2.0.0");
        release.put("versionCode", 200);
        release.put("downloadUrl", server.getBaseUrl() + "files/wp-2.0.0.apk");
        release.put("updateInfo", "修复问题");
        // Releases are keyed by package name, so the entry must use the activity's own package.
        server.getStore().appVersions.put(activity.getPackageName(), release);
        // as WPApplication sets it
        BaseRequest.checkVersionUrl = server.getBaseUrl() + "appshare/version?pkg=" + activity.getPackageName();

        activity.checkAppVersion();
        Dialog dialog = null;
        // The dialog is not expected right after the call: up to 200 rounds of 25 ms (about 5 s)
        // are polled, and the main looper is idled in each round so posted work can show the
        // dialog.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is the failure text, so a failed run shows what the dialog actually said.
        assertTrue(message, message.contains("2.0.0") && message.contains("修复问题"));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so it is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.getBaseUrl() + "files/wp-2.0.0.apk", download.getDataString());
    }
}
