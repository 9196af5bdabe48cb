/*
 * Starts a BackendServer and initialises LConfig with its base URL, then checks that
 * LRequestHelper's pay URLs and its Ali and WeChat login requests all reach that server. Results
 * from both callbacks go into one list, and ScreenTestSupport.waitFor polls until each has
 * arrived.
 */
package com.bravivio.base.link;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.base.link.entity.WXUserEntity;
import com.bravivio.base.link.server.LRequestHelper;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.link.LinkTables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The module configured as WPApplication configures it.
 */
@RunWith(RobolectricTestRunner.class)
public class LConfigTest {

    private BackendServer server;

    @Before
    public void setUp() throws IOException {
        server = new BackendServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configuresTheModuleAndEveryRequestGoesToTheServer() throws Exception {
        String mainUrl = server.getBaseUrl();
        // getBaseUrl ends in a slash, since the asserts append paths straight to it. The substring
        // drops that slash, and the expected URLs show initConfig restores it.
        LConfig.initConfig(RuntimeEnvironment.getApplication(), mainUrl.substring(0, mainUrl.length() - 1), "WX_APP_ID_PLACEHOLDER", "QQ_APP_ID_PLACEHOLDER");

        // the addresses built before the main URL was known point at the server
        assertEquals(mainUrl + "mobile/pay/doWxPay", LRequestHelper.doWxPayUrl);
        assertEquals(mainUrl + "mobile/pay/doAliPay", LRequestHelper.doAliPayUrl);
        // Shared by both callbacks, so the Ali answer is at index 0 and the WeChat answer at index
        // 1.
        final List<String> answers = new ArrayList<>();
        LRequestHelper.doAliLogin(new SimpleHttpCallBack<String>() {
            @Override
            public void onCallBackEntity(boolean success, String message, String authInfo) {
                answers.add(success + ":" + authInfo);
            }
        });
        ScreenTestSupport.waitFor(() -> !answers.isEmpty());
        // The answer must report success and carry auth info with this method parameter; the whole
        // string is the failure message.
        assertTrue(answers.get(0), answers.get(0).startsWith("true:") && answers.get(0).contains("method=alipay.open.auth.sdk.code.get"));

        // and so does the WeChat login check
        JSONObject weChatUser = new JSONObject();
        weChatUser.put("openid", "oWX1001");
        // Seeds the server so the code CODE-1 resolves to this WeChat user when checked.
        server.getStore().module(LinkTables.class).wxAuthCodes.put("CODE-1", weChatUser);
        LRequestHelper.checkWxAuthor("CODE-1", new SimpleHttpCallBack<WXUserEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, WXUserEntity user) {
                // A failure records its message, so the assertion below shows why the check
                // failed.
                answers.add(success ? user.getOpenid() : message);
            }
        });
        ScreenTestSupport.waitFor(() -> answers.size() == 2);
        assertEquals("oWX1001", answers.get(1));
    }
}
