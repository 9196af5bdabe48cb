package com.bravivio.base.link.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.base.link.LinkTestSupport;
import com.bravivio.base.link.LinkTestSupport.WeChatApp;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.link.LinkTables;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The link bridge methods as a page of the app calls them: WeChat login / auth code, Alipay auth,
 * share a URL, pay from a page.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkWebJavaScriptTest {

    private BackendServer server;
    private LinkTables tables;
    private WeChatApp weChat;
    /**
     * The page the bridge answers into; its last evaluated script is the tests' only view of each
     * answer.
     */
    private ShadowWebView page;

    @Before
    public void setUp() throws IOException {
        server = new BackendServer().start();
        tables = server.getStore().module(LinkTables.class);
        LinkTestSupport.configure(server);
        weChat = WeChatApp.install();
        page = LinkTestSupport.openPage();
    }

    @After
    public void tearDown() {
        LinkTestSupport.close(server);
    }

    /** The page's last callback, once it is the given one */
    private String answerOf(final String callBack) throws InterruptedException {
        // Matching on the callback name plus "(" skips an earlier answer to another callback, e.g.
        // an onWxAuthor answer while waiting for onWxCode.
        ScreenTestSupport.waitFor(() -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().startsWith(callBack + "("));
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void weChatLoginIsCheckedByTheServerAndAuthCodeGoesToThePage() throws Exception {
        JSONObject weChatUser = new JSONObject();
        weChatUser.put("openid", "oWX1001");
        weChatUser.put("nickname", "微信张三");
        // Seeds the user the server hands back when the app exchanges CODE-1.
        tables.wxAuthCodes.put("CODE-1", weChatUser);

        LinkTestSupport.call(page, "wxAuthor", "[]", "onWxAuthor");
        SendAuth.Req req = (SendAuth.Req) weChat.requests.get(0);
        // The login request asks WeChat for the user-info scope.
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "CODE-1";
        // The activity that takes WeChat's answer finishes once it has passed the answer on.
        assertTrue(WeChatApp.answer(resp).isFinishing());
        // The regex strips the onWxAuthor(true, prefix and the closing ); so only the user JSON is
        // parsed.
        JSONObject user = JSON.parseObject(answerOf("onWxAuthor").replaceAll("^onWxAuthor\\(true,(.*)\\);$", "$1"));
        assertEquals("oWX1001", user.getString("openid"));
        assertEquals("微信张三", user.getString("nickname"));

        // auth code only: handed to the page unchecked
        LinkTestSupport.call(page, "wxAuthorCode", "[]", "onWxCode");
        // The same response object is reused with a new code; the page gets CODE-2 verbatim, with
        // no server lookup.
        resp.code = "CODE-2";
        WeChatApp.answer(resp);
        assertEquals("onWxCode(true,\"CODE-2\");", answerOf("onWxCode"));
    }

    @Test
    public void alipayAuthWithoutTheAlipayAppComesBackAsNotAuthorized() throws Exception {
        LinkTestSupport.call(page, "aliAuthor", "[]", "onAliAuthor");
        // With no Alipay app present, the page gets false and the cancelled-authorisation message.
        assertEquals("onAliAuthor(false,\"您取消了支付宝授权！\");", answerOf("onAliAuthor"));
    }

    @Test
    public void sharesAUrlToWeChatFriends() throws Exception {
        // the image can't be had: the app icon is the thumb
        LinkTestSupport.call(page, "shareUrl", "[\"招聘会\",\"" + server.getBaseUrl() + "files/none.png\",\"http://127.0.0.1/fair.html\",\"2\",\"本周六\"]", "onShare");
        // The page is answered at once with the shared URL, while the WeChat request arrives later
        // and is waited for.
        assertEquals("onShare(true,\"http://127.0.0.1/fair.html\");", page.getLastEvaluatedJavascript());
        ScreenTestSupport.waitFor(() -> !weChat.requests.isEmpty());
        SendMessageToWX.Req req = (SendMessageToWX.Req) weChat.requests.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("招聘会", req.message.title);
        assertEquals("本周六", req.message.description);
        assertEquals("http://127.0.0.1/fair.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // A non-empty thumbnail is still sent, although the image URL could not be fetched.
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void paysFromAPageThroughWeChatAndAlipay() throws Exception {
        // The third argument sets the amount; the order answered to the page carries orderMoney
        // 30.
        LinkTestSupport.call(page, "wxPay", "[\"VIP\",\"会员\",\"30\",\"{\\\"months\\\":1}\"]", "onWxPay");
        ScreenTestSupport.waitFor(() -> !weChat.requests.isEmpty());
        PayReq req = (PayReq) weChat.requests.get(0);
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The prepay id from the request is echoed back, as a real payment response would carry
        // it.
        resp.prepayId = req.prepayId;
        WeChatApp.answer(resp);
        JSONObject order = JSON.parseObject(answerOf("onWxPay").replaceAll("^onWxPay\\(true,(.*)\\);$", "$1"));
        assertEquals(30D, order.getDoubleValue("orderMoney"), 0);
        // WeChat's answer to the app pays nothing: only WeChat Pay's notification to the server does
        assertEquals(LinkTables.ORDER_UNPAID, tables.orders.get(order.getString("orderCode")).getIntValue("orderState"));

        // Alipay without its app: not paid
        LinkTestSupport.call(page, "aliPay", "[\"VIP\",\"会员\",\"30\",\"\"]", "onAliPay");
        // Without the Alipay app the answer is false, but it still carries a JSON object rather
        // than a message.
        assertTrue(answerOf("onAliPay").startsWith("onAliPay(false,{"));
    }

    @Test
    public void aPaymentThatCannotStartAnswersThePageNotPaid() throws Exception {
        LinkTestSupport.call(page, "aliPay", "[\"VIP\",\"会员\",\"0\",\"\"]", "onAliPay");
        // An amount of 0 is refused before any order is made, with a prompt to enter an amount.
        assertEquals("onAliPay(false,\"请输入金额！\");", answerOf("onAliPay"));

        // the server makes no order for someone it doesn't know
        server.getStore().accounts.remove(LinkTestSupport.USER_CODE);
        LinkTestSupport.call(page, "wxPay", "[\"VIP\",\"会员\",\"30\",\"\"]", "onWxPay");
        // With the account gone the server refuses the order and the page is asked to log in.
        assertEquals("onWxPay(false,\"请先登录！\");", answerOf("onWxPay"));
    }
}
