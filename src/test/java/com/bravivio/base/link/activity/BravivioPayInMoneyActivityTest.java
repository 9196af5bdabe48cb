/*
 * Screen tests of topping up the balance. Before each test, u1 is logged in with a balance of 10,
 * the stub WeChat app is installed, and the top-up screen is started by its action name with 50
 * typed in. payByWeChat picks WeChat, submits, and returns the last pay request WeChat received.
 * One test leaves both Alipay and WeChat unpaid and checks that the balance and both orders are
 * unchanged. The other marks the order paid in the backend tables, answers OK from WeChat, and
 * checks the success dialog and the new balance.
 */
package com.bravivio.base.link.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.LinkTestSupport.WeChatApp;
import com.bravivio.base.link.R;
import com.bravivio.stub.backend.link.LinkTables;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.android.base.ScreenTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;

/**
 * Top up the balance; WeChat pay and Alipay pay, which answer unpaid here.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioPayInMoneyActivityTest {

    private LinkTables tables;
    /**
     * The installed stub WeChat app keeps the requests it is sent, which payByWeChat reads.
     */
    private WeChatApp weChat;
    private BravivioPayInMoneyActivity screen;

    @Before
    public void setUp() throws Exception {
        tables = LinkScreenTestSupport.start();
        weChat = WeChatApp.install();
        LinkScreenTestSupport.login("u1", 1, 10);
        Activity wallet = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent("BravivioPayInMoneyActivity");
        intent.putExtra(AConstant.BravivioPayInMoneyActivity.EXTRA_SELECT_INDEX.name(), 0);
        // The screen is started through an action Intent rather than by its class, and then picked
        // up as the started screen.
        BaseAppUtils.startActionIntent(wallet, intent);
        screen = ScreenTestSupport.startedScreen(BravivioPayInMoneyActivity.class);
        ((EditText) screen.findViewById(R.id.android_base_etMoney)).setText("50");
    }

    @After
    public void tearDown() {
        LinkScreenTestSupport.stop();
    }

    /** Top-up by WeChat: the request WeChat gets */
    private PayReq payByWeChat() {
        screen.findViewById(R.id.android_base_llPayWx).performClick();
        screen.findViewById(R.id.tvSubmit).performClick();
        // The request reaches WeChat asynchronously, after the order is created on the backend.
        waitFor(() -> !weChat.requests.isEmpty());
        // The last request is the one just sent, since earlier attempts in the same test can also
        // have reached WeChat.
        return (PayReq) weChat.requests.get(weChat.requests.size() - 1);
    }

    @Test
    public void unpaidByAlipayOrWeChatTheBalanceStays() {
        // Alipay without its app: not paid
        screen.findViewById(R.id.tvSubmit).performClick();
        waitFor(() -> "已取消支付！".equals(ShadowToast.getTextOfLatestToast()));

        // WeChat's user leaves the pay sheet
        ShadowToast.reset();
        PayResp resp = new PayResp();
        // The prepayId is copied from the request, so the answer matches the order that was just
        // created.
        resp.prepayId = payByWeChat().prepayId;
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WeChatApp.answer(resp);
        waitFor(() -> "已取消支付！".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(10D, tables.wallets.get("u1").getDoubleValue("balance"), 0);
        // Each attempt created one order, so there are two, and each one must still be unpaid.
        assertEquals(2, tables.orders.size());
        for (com.alibaba.fastjson.JSONObject order : tables.orders.values()) {
            assertEquals(LinkTables.ORDER_UNPAID, order.getIntValue("orderState"));
        }
    }

    @Test
    public void paidByWeChatTheBalanceIsToppedUp() {
        PayReq req = payByWeChat();
        // WeChat Pay tells the server the order is paid (written into its tables here), and WeChat tells the app
        synchronized (tables) {
            com.alibaba.fastjson.JSONObject order = tables.orders.values().iterator().next();
            order.put("orderState", LinkTables.ORDER_PAID);
            order.put("payType", LinkTables.PAY_WX);
        }
        PayResp resp = new PayResp();
        resp.prepayId = req.prepayId;
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        WeChatApp.answer(resp);

        // button1 is the dialog's positive button; pressing it should finish the screen.
        waitForDialog("充值成功！").findViewById(android.R.id.button1).performClick();
        LinkScreenTestSupport.idle();
        assertEquals(true, screen.isFinishing());
        // 10 + 50 = 60, so the top-up was credited once.
        assertEquals(60D, tables.wallets.get("u1").getDoubleValue("balance"), 0);
    }
}
