package com.bravivio.base.link;

import android.app.Activity;
import android.os.Looper;

import com.bravivio.base.link.entity.QQUserEntity;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.stub.backend.BackendServer;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * L3: QQ login, on a device without the QQ app.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioLoginUtilsTest {

    private BackendServer server;

    @Before
    public void setUp() throws IOException {
        server = new BackendServer().start();
        LinkTestSupport.configure(server);
    }

    @After
    public void tearDown() {
        LinkTestSupport.close(server);
    }

    @Test
    public void qqLoginWithoutTheQqAppFailsWithAToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> results = new ArrayList<>();
        BravivioLoginUtils.qqLogin(activity, new OnBravivioLoginListener<QQUserEntity>() {
            @Override
            public void onLoginSuccess(QQUserEntity data) {
                results.add("success");
            }

            @Override
            public void onLoginFail(String message) {
                results.add(message);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("QQ授权失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }
}
