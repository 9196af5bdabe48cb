/*
 * Screen tests in which another app, simulated by openFromApp, asks the authorization screen for
 * the logged-in user's authorization. The screen checks the asking app with the backend and shows
 * its name; confirming sends an answer back to that app. The first test confirms after the check
 * has finished and reads the answer. The second holds the backend's app check on a latch and
 * confirms while the check is still pending. It asserts that nothing is broadcast, then releases
 * the check and waits for the failure dialog.
 */
package com.bravivio.base.link.activity;

import android.content.Intent;

import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.R;
import com.bravivio.stub.backend.Envelope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import static com.bravivio.android.base.ScreenTestSupport.findByText;
import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.android.base.ScreenTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another app asks for the logged-in user's authorization; confirmed, it hears it.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioOpenAuthorizationActivityTest {

    @Before
    public void setUp() throws Exception {
        LinkScreenTestSupport.start();
        LinkScreenTestSupport.login("u1", 1, 0);
    }

    @After
    public void tearDown() {
        // The authorization listener is static, so it is cleared here so it cannot reach later
        // tests.
        LConfig.setOnBravivioAuthorizationListener(null);
        LinkScreenTestSupport.stop();
    }

    @Test
    public void confirmedAuthorizationGoesToTheApp() {
        Intent ask = LinkScreenTestSupport.openFromApp(LinkScreenTestSupport.server(), BravivioOpenAuthorizationActivity.class);
        BravivioOpenAuthorizationActivity screen = Robolectric.buildActivity(BravivioOpenAuthorizationActivity.class, ask).setup().get();
        // The app's name 示例招聘 comes from the backend, so its appearance shows that the app check
        // has finished.
        waitFor(() -> findByText(screen.getWindow().getDecorView(), "示例招聘") != null);
        screen.findViewById(R.id.android_base_link_tvConfirm).performClick();

        Intent answer = LinkScreenTestSupport.appAnswer();
        assertTrue(answer.getBooleanExtra("success", false));
        assertEquals("login", answer.getStringExtra("type"));
        // The value is the stub backend's authorization for the logged-in user.
        assertEquals("AUTH-OF-USER", answer.getStringExtra("authorization"));
    }

    @Test
    public void confirmedWhileTheServerStillChecksTheAppHandsOutNothing() {
        // the server holds its answer to the app check
        CountDownLatch held = new CountDownLatch(1);
        // The handler blocks the backend's request thread until the latch is released. On
        // interrupt it restores the flag and still answers with the failure.
        LinkScreenTestSupport.server().register("held/checkApp", request -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return Envelope.fail("应用未注册！");
        });
        // Every request URL is sent to the held endpoint. This is set before the screen is built,
        // because the app check starts during setup.
        OKHttpUtils.setOnRequestListener(builder -> builder.url(LinkScreenTestSupport.server().getBaseUrl() + "held/checkApp"));
        Intent ask = LinkScreenTestSupport.openFromApp(LinkScreenTestSupport.server(), BravivioOpenAuthorizationActivity.class);
        BravivioOpenAuthorizationActivity screen = Robolectric.buildActivity(BravivioOpenAuthorizationActivity.class, ask).setup().get();
        // The redirect is removed right after setup, so later requests go to their normal
        // endpoints.
        OKHttpUtils.setOnRequestListener(null);
        screen.findViewById(R.id.android_base_link_tvConfirm).performClick();

        // No broadcast has gone out, so the asking app received nothing while its check was still
        // pending.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // Releasing the latch lets the failure response return, and the screen shows its message
        // as a dialog.
        held.countDown();
        waitForDialog("应用未注册！");
    }
}
