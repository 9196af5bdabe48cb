/*
 * Screen test of a balance-paid money transfer. The backend knows u2 by the name 用户2, and u1 is
 * logged in with a balance of 100. The test opens the transfer screen from a bare activity with an
 * EXTRA_DO_ACTION extra, fills in the amount and note, and pays through the choose-pay dialog and
 * then the password dialog. It then checks the stub backend's tables and the Intent that the
 * screen posts on EventBus.
 */
package com.bravivio.base.link.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.R;
import com.bravivio.stub.backend.link.LinkTables;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
 * Transfer money to a chat partner, paid by balance.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioForwardMoneyActivityTest {

    /**
     * In-memory backend tables returned by start; the test reads them directly to check wallets
     * and transfers.
     */
    private LinkTables tables;

    /**
     * EventBus subscriber that keeps only the latest posted Intent, so each later post overwrites
     * the one before it.
     */
    public static class Results {
        Intent result;

        @Subscribe
        public void onEvent(Intent intent) {
            result = intent;
        }
    }

    @Before
    public void setUp() throws Exception {
        tables = LinkScreenTestSupport.start();
        LinkScreenTestSupport.addAccount("u2", 2, "用户2");
        // The third argument is the starting balance: 100, which becomes 80 after the transfer of
        // 20.
        LinkScreenTestSupport.login("u1", 1, 100);
    }

    @After
    public void tearDown() {
        LinkScreenTestSupport.stop();
    }

    @Test
    public void transfersThePaidAmountToTheChatPartner() {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_DO_ACTION", "ForwardMoney");
        AIntent.startForwardMoney(chat, "u2", bundle);
        final BravivioForwardMoneyActivity screen = ScreenTestSupport.startedScreen(BravivioForwardMoneyActivity.class);
        final TextView name = screen.findViewById(R.id.android_base_tvUserName);
        // The partner's name arrives from the backend asynchronously, so the test waits until the
        // label has text.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("用户2", name.getText().toString());

        ((EditText) screen.findViewById(R.id.android_base_etMoney)).setText("20");
        ((EditText) screen.findViewById(R.id.android_base_etContent)).setText("房租");
        screen.findViewById(R.id.tvSubmit).performClick();
        // The choose-pay dialog is titled with the recipient's name, so it can be found by that
        // text.
        Dialog choosePay = waitForDialog("转账给用户2");
        choosePay.getWindow().getDecorView().findViewById(R.id.android_base_llPayBalance).performClick();
        Dialog password = waitForDialog("请输入支付密码");
        Results results = new Results();
        // The subscriber is registered just before the password is typed, so the Intent it
        // captures is the one produced by this payment.
        EventBus.getDefault().register(results);
        ((EditText) password.getWindow().getDecorView().findViewById(R.id.android_base_payP)).setText(LinkScreenTestSupport.PAY_PASSWORD);
        // Typing the password alone starts the payment, with no confirm click; the screen
        // finishing marks the end of the whole flow.
        waitFor(() -> screen.isFinishing());

        // 100 − 20 = 80, so the balance was charged exactly once.
        assertEquals(80D, tables.wallets.get("u1").getDoubleValue("balance"), 0);
        // This test creates only one transfer, so the first value is that transfer.
        JSONObject transfer = tables.transfers.values().iterator().next();
        assertEquals("u2", transfer.getString("targetUserCode"));
        assertEquals(20D, transfer.getDoubleValue("forwardMoney"), 0);
        assertEquals("房租", transfer.getString("forwardDetails"));
        // the chat gets the transfer to send, with its launch extras
        JSONObject forward = JSON.parseObject(results.result.getStringExtra(BravivioForwardMoneyActivity.RESULT_FORWARD));
        // A matching forwardId ties the posted result to the transfer that was stored.
        assertEquals(transfer.getIntValue("forwardId"), forward.getIntValue("forwardId"));
        // The launch bundle's EXTRA_DO_ACTION comes back unchanged on the result Intent.
        assertEquals("ForwardMoney", results.result.getStringExtra("EXTRA_DO_ACTION"));
        assertEquals("操作成功！", ShadowToast.getTextOfLatestToast());
    }
}
