/*
 * Exercises the withdrawal screen against the stub backend whose tables
 * LinkScreenTestSupport.start returns, with u1 logged in and holding 100. The first test opens the
 * screen by action intent with select index 2 and fills amount, bank name and card. It confirms
 * with the pay password, then reads the wallet and withdrawal tables directly to check what the
 * server recorded. The second test narrows the enabled functions in LConfig through reflection,
 * checks which payout rows show, and restores every function in a finally block.
 */
package com.bravivio.base.link.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.R;
import com.bravivio.stub.backend.link.LinkTables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Set;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.android.base.ScreenTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Withdraw balance to a bank card behind the pay password.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioTakeMoneyActivityTest {

    /**
     * The backend's tables, read directly to see what the server stored after a withdrawal.
     */
    private LinkTables tables;

    @Before
    public void setUp() throws Exception {
        tables = LinkScreenTestSupport.start();
        // The third argument becomes u1's wallet balance, as the 余额：100.0元 check below shows.
        LinkScreenTestSupport.login("u1", 1, 100);
    }

    @After
    public void tearDown() {
        LinkScreenTestSupport.stop();
    }

    @Test
    public void withdrawsToABankCard() {
        Activity wallet = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent("BravivioTakeMoneyActivity");
        // Index 2 preselects the bank card option: its tick is visible, and the saved withdrawal's
        // takeType reads 2.
        intent.putExtra(AConstant.BravivioTakeMoneyActivity.EXTRA_SELECT_INDEX.name(), 2);
        BaseAppUtils.startActionIntent(wallet, intent);
        final BravivioTakeMoneyActivity screen = ScreenTestSupport.startedScreen(BravivioTakeMoneyActivity.class);
        final TextView balance = screen.findViewById(R.id.android_base_tvBalance);
        // The balance and the info view both load asynchronously, so the test waits for both
        // before checking the tick.
        waitFor(() -> balance.getText().toString().equals("余额：100.0元") && screen.findViewById(R.id.android_base_link_tvInfo).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.android_base_imgChoose_bank).getVisibility());

        ((EditText) screen.findViewById(R.id.android_base_etMoney)).setText("30");
        ((EditText) screen.findViewById(R.id.android_base_etBankName)).setText("工商银行");
        ((EditText) screen.findViewById(R.id.android_base_etBankCard)).setText("6222000011112222");
        screen.findViewById(R.id.tvSubmit).performClick();
        // No confirm button is pressed after this: entering the password text is enough for the
        // next dialog to appear.
        Dialog password = waitForDialog("请输入支付密码");
        ((EditText) password.getWindow().getDecorView().findViewById(R.id.android_base_payP)).setText(LinkScreenTestSupport.PAY_PASSWORD);

        Dialog done = waitForDialog("提现申请已提交，请等待审核！");
        // The password dialog is closed by the time the success dialog shows.
        assertFalse(password.isShowing());
        // 100 − 30 leaves 70 in u1's wallet on the server side.
        assertEquals(70D, tables.wallets.get("u1").getDoubleValue("balance"), 0);
        JSONObject take = tables.takeMoneys.get(0);
        assertEquals(2, take.getIntValue("takeType"));
        assertEquals("6222000011112222", take.getString("bankCard"));
        // button1 is the dialog's positive button; idling afterwards lets the screen finish.
        done.findViewById(android.R.id.button1).performClick();
        LinkScreenTestSupport.idle();
        assertEquals(true, screen.isFinishing());
    }

    @Test
    public void withWeChatOffAlipayIsChosen() throws Exception {
        // The function set is a private static field, so it is reached by reflection and emptied
        // before only Alipay payment and bank card withdrawal are added.
        Field functions = LConfig.class.getDeclaredField("functions");
        functions.setAccessible(true);
        ((Set<?>) functions.get(null)).clear();
        LConfig.addFunction(LConstant.LinkFunctionEnum.支付宝支付, LConstant.LinkFunctionEnum.银行卡提现);
        try {
            Activity wallet = Robolectric.buildActivity(Activity.class).setup().get();
            BaseAppUtils.startActionIntent(wallet, new Intent("BravivioTakeMoneyActivity"));
            BravivioTakeMoneyActivity screen = ScreenTestSupport.startedScreen(BravivioTakeMoneyActivity.class);
            // With WeChat's function off its payout row is hidden and the Alipay tick shows
            // instead.
            assertEquals(View.GONE, screen.findViewById(R.id.android_base_llPayWx).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.android_base_imgChoose_ali).getVisibility());
        } finally {
            // Restores the full set, so later tests in the same run see every function enabled.
            LConfig.addFunction(LConstant.LinkFunctionEnum.全部功能);
        }
    }
}
