/*
 * Robolectric tests that feed WeChat's answers to the module through a stub WeChat app, against a
 * local stub backend. Before each test, setUp starts a fresh backend, points the link module at it
 * and installs the stub WeChat app; tearDown closes the backend. The first test starts a WeChat
 * authorization twice, answering once with a cancel and once with a refusal, and checks each
 * toast, that the entry screen finishes, and the failure messages the listener collected. The
 * second test answers a payment that was started with no listener.
 */
package com.bravivio.base.link.activity;

import com.bravivio.base.link.LinkTestSupport;
import com.bravivio.base.link.LinkTestSupport.WeChatApp;
import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.base.link.BravivioPayUtils;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.stub.backend.BackendServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * WeChat's cancel and refusal answers, as they reach a waiting WeChat authorization; its pay answer.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseWXEntryActivityTest {

    /**
     * A new backend is started for each test and closed in tearDown, so no state carries over
     * between tests.
     */
    private BackendServer server;

    @Before
    public void setUp() throws IOException {
        server = new BackendServer().start();
        // This runs after start so the module is configured with a backend that is already
        // running.
        LinkTestSupport.configure(server);
        WeChatApp.install();
    }

    @After
    public void tearDown() {
        LinkTestSupport.close(server);
    }

    @Test
    public void cancelAndRefusalFailTheAuthorizationWithTheirToasts() {
        final List<String> results = new ArrayList<>();
        OnBravivioLoginListener<String> listener = new OnBravivioLoginListener<String>() {
            @Override
            public void onLoginSuccess(String code) {
                results.add("success");
            }

            @Override
            public void onLoginFail(String message) {
                results.add(message);
            }
        };
        // One response object serves both rounds; only its errCode changes between them.
        SendAuth.Resp resp = new SendAuth.Resp();

        // Each answer below reaches the authorization that was started last, so wxAuthor has to be
        // called again before every answer.
        BravivioLoginUtils.wxAuthor(listener);
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(WeChatApp.answer(resp).isFinishing());
        assertEquals("您取消了微信授权！", ShadowToast.getTextOfLatestToast());

        BravivioLoginUtils.wxAuthor(listener);
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        assertTrue(WeChatApp.answer(resp).isFinishing());
        assertEquals("您拒绝了微信授权！", ShadowToast.getTextOfLatestToast());

        // The listener hears different text from the toasts: a cancel gives the general cancel
        // message and a refusal the general failure message, and there is no "success" entry.
        assertEquals("[您取消了微信操作！, 微信授权失败！]", results.toString());
    }

    @Test
    public void aPayAnswerForAPaymentStartedWithoutAListenerEndsQuietly() {
        Map<String, String> order = new HashMap<>();
        order.put("prepayid", "WX-PREPAY-1");
        // A null listener checks that the pay answer is handled when nobody is waiting for it.
        BravivioPayUtils.requestWxPay(order, null);
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The prepayId matches the order's prepayid, so the answer belongs to the payment started
        // above.
        resp.prepayId = "WX-PREPAY-1";

        assertTrue(WeChatApp.answer(resp).isFinishing());
        // Draining pending work runs anything the answer posted, so an error there fails this test
        // and not a later one.
        LinkTestSupport.idle();
    }
}
