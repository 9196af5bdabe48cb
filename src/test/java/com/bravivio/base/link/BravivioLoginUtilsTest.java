/*
 * Runs BravivioLoginUtils.qqLogin from a LoginScreen against a BackendServer set up by
 * LinkTestSupport, and records each listener outcome as a string in results. LoginScreen passes
 * onActivityResult to Tencent.onActivityResultData with BravivioLoginUtils.loginUiListener, which
 * is how QQ's answer reaches the module. With QQApp installed, its JSON answer comes back as that
 * result and is checked by the server. Without it, the login fails with a toast.
 */
package com.bravivio.base.link;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravivio.base.link.entity.QQUserEntity;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.base.link.LinkTestSupport.QQApp;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.link.LinkTables;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * QQ login through the QQ app, and on a device without it.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioLoginUtilsTest {

    private BackendServer server;

    private final List<String> results = new ArrayList<>();

    /** The host app's login screen: it hands QQ's answer on to the SDK */
    public static class LoginScreen extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Without this hand-off the SDK never sees QQ's result, and neither listener callback
            // fires.
            Tencent.onActivityResultData(requestCode, resultCode, data, BravivioLoginUtils.loginUiListener);
        }
    }

    @Before
    public void setUp() throws IOException {
        server = new BackendServer().start();
        LinkTestSupport.configure(server);
    }

    @After
    public void tearDown() {
        LinkTestSupport.close(server);
    }

    private LoginScreen qqLogin() {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        BravivioLoginUtils.qqLogin(screen, new OnBravivioLoginListener<QQUserEntity>() {
            @Override
            public void onLoginSuccess(QQUserEntity data) {
                results.add("success");
            }

            @Override
            public void onLoginFail(String message) {
                results.add(message);
            }
        });
        // Runs work that qqLogin posted to the main looper, such as the failure toast, before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void qqLoginGivesTheQqUserCheckedByTheServer() {
        QQApp.install();
        LoginScreen screen = qqLogin();
        // The server keeps the QQ user it checked under its openid, which the assertion below
        // reads back.
        QQApp.answer(screen, "{\"openid\":\"QQ-OPENID-1\",\"access_token\":\"QQ-TOKEN-1\",\"expires_in\":\"7776000\",\"nickname\":\"小张\"}");
        waitFor(() -> !results.isEmpty());

        assertEquals("[success]", results.toString());
        assertEquals("小张", server.getStore().module(LinkTables.class).qqUsers.get("QQ-OPENID-1").getString("nickname"));
    }

    @Test
    public void qqLoginWithoutTheQqAppFailsWithAToast() {
        // QQApp is not installed here, so no screen can answer the QQ login request.
        qqLogin();

        assertEquals("QQ授权失败！", ShadowToast.getTextOfLatestToast());
        assertEquals("[QQ授权失败！]", results.toString());
    }
}
