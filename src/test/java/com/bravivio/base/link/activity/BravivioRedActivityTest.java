/*
 * Screen tests of sending a red packet; u1 is logged in with a balance of 100. open starts the red
 * packet screen from a bare activity with a type, a group size of 5 and conversation g1, and
 * submit fills in a type-1 form and waits for the choose-pay dialog. The tests cover paying by
 * balance behind the pay password (a wrong password first), closing the choose-pay dialog, a
 * nearby packet taking its address from a posted map result, and how a per-share amount is
 * totalled. The stored records are read from the backend tables, and results that reach the chat
 * are caught by an EventBus subscriber.
 */
package com.bravivio.base.link.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.android.base.entity.red.RedEntity;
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

import java.util.ArrayList;
import java.util.List;

import static com.bravivio.android.base.ScreenTestSupport.findByText;
import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.android.base.ScreenTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Send a red packet from a group chat, paid in the choose-pay dialog by balance behind the
 * pay password; a nearby one takes the place picked on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioRedActivityTest {

    private LinkTables tables;
    /**
     * Set by open; each test calls open, directly or through submit, before using it.
     */
    private BravivioRedActivity screen;

    /**
     * Keeps posted Intents and action strings together in arrival order, so a test can check which
     * came first.
     */
    public static class Results {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onEvent(Intent intent) {
            events.add(intent);
        }

        @Subscribe
        public void onEvent(String action) {
            events.add(action);
        }
    }

    @Before
    public void setUp() throws Exception {
        tables = LinkScreenTestSupport.start();
        LinkScreenTestSupport.login("u1", 1, 100);
    }

    /** The chat starts the screen: type 1 from a group of 5, 2 for a nearby red packet */
    private void open(int type) {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putInt(AConstant.BravivioRedActivity.EXTRA_TYPE.name(), type);
        bundle.putInt(AConstant.BravivioRedActivity.EXTRA_USER_COUNT.name(), 5);
        bundle.putString(AConstant.BravivioRedActivity.EXTRA_CONVERSATION_ID.name(), "g1");
        AIntent.startRed(chat, bundle);
        screen = ScreenTestSupport.startedScreen(BravivioRedActivity.class);
    }

    @After
    public void tearDown() {
        LinkScreenTestSupport.stop();
    }

    /** Fills the form: a 拼手气 red packet of 10元 in 3 shares, and submits it */
    private Dialog submit() {
        open(1);
        // The label is built from EXTRA_USER_COUNT, which is 5 here.
        assertEquals("本群共5人", ((TextView) screen.findViewById(R.id.tvRedCount)).getText().toString());
        assertEquals("总金额", ((TextView) screen.findViewById(R.id.tvRedMoney)).getText().toString());
        ((EditText) screen.findViewById(R.id.etRedMoney)).setText("10");
        ((EditText) screen.findViewById(R.id.etRedCount)).setText("3");
        ((EditText) screen.findViewById(R.id.etRedTitle)).setText("周末快乐");
        // For type 1 the shown total is the amount typed in: 10 gives "¥10.0". For type 2 the
        // amount is per share and is multiplied by the count.
        assertEquals("¥10.0", ((TextView) screen.findViewById(R.id.tvRedMoneyShow)).getText().toString());
        // performClick returns true only when the button has a click listener.
        assertTrue(screen.findViewById(R.id.tvSubmit).performClick());
        return waitForDialog("红包支付");
    }

    @Test
    public void paidByBalanceBehindThePayPasswordTheRedPacketIsSent() {
        Results results = new Results();
        // The subscriber is registered before submitting, so both events the screen posts are
        // captured.
        EventBus.getDefault().register(results);
        Dialog choosePay = submit();
        View panel = choosePay.getWindow().getDecorView();
        assertEquals("10.0元", ((TextView) panel.findViewById(R.id.android_base_tvMoney)).getText().toString());
        panel.findViewById(R.id.android_base_llPayBalance).performClick();

        Dialog password = waitForDialog("请输入支付密码");
        View balancePanel = password.getWindow().getDecorView();
        // The password dialog shows the current balance, 100, with one decimal place.
        assertEquals("100.0元", ((TextView) balancePanel.findViewById(R.id.android_base_tvBalance)).getText().toString());
        final EditText field = balancePanel.findViewById(R.id.android_base_payP);
        final TextView error = balancePanel.findViewById(R.id.android_base_tvError);
        // a wrong password is refused by the server: the field is cleared and the reason shown
        field.setText("654321");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("支付密码错误，请重新输入", error.getText().toString());
        // After a refusal the field is cleared and the backend's reason is also shown in a
        // separate dialog.
        assertEquals("", field.getText().toString());
        assertNotNull(waitForDialog("支付密码错误！"));
        // A refused password leaves the balance untouched.
        assertEquals(100D, tables.wallets.get("u1").getDoubleValue("balance"), 0);

        field.setText(LinkScreenTestSupport.PAY_PASSWORD);
        waitFor(() -> screen.isFinishing());
        assertFalse(password.isShowing());
        assertFalse(choosePay.isShowing());
        // 100 − 10 = 90; both dialogs have closed and the screen has finished.
        assertEquals(90D, tables.wallets.get("u1").getDoubleValue("balance"), 0);
        // Only one red packet exists in this test, so the first value is that packet.
        JSONObject red = tables.reds.values().iterator().next();
        assertEquals(10D, red.getDoubleValue("redMoney"), 0);
        assertEquals(3, red.getIntValue("redCount"));
        assertEquals(1, red.getIntValue("redType"));
        assertEquals("周末快乐", red.getString("redTitle"));
        assertEquals("已发送", ShadowToast.getTextOfLatestToast());
        // the chat gets the red packet and the launch extras
        Intent result = (Intent) results.events.get(0);
        // The first event is the result Intent: it carries the stored packet's id and the launch
        // bundle's conversation id.
        assertEquals(red.getIntValue("redId"), ((RedEntity) result.getSerializableExtra(AConstant.BravivioRedActivity.RESULT_DATA.name())).getRedId());
        assertEquals("g1", result.getStringExtra(AConstant.BravivioRedActivity.EXTRA_CONVERSATION_ID.name()));
        // The second event is the send action's name, posted after the Intent.
        assertEquals(AConstant.BravivioRedActivity.ACTION_SEND_RED.name(), results.events.get(1));
    }

    @Test
    public void closingTheChoosePayDialogSendsNothing() {
        Dialog choosePay = submit();
        View panel = choosePay.getWindow().getDecorView();
        // every pay method is on
        for (int id : new int[]{R.id.android_base_llPayWx, R.id.android_base_llPayAli, R.id.android_base_llPayBalance}) {
            assertEquals(View.VISIBLE, panel.findViewById(id).getVisibility());
        }
        assertNotNull(findByText(panel, "红包支付"));
        panel.findViewById(R.id.android_base_imgClose).performClick();
        // Draining pending work lets the close be handled before the dialog and tables are
        // checked.
        LinkScreenTestSupport.idle();

        assertFalse(choosePay.isShowing());
        assertFalse(screen.isFinishing());
        assertTrue(tables.reds.isEmpty());
        // Submitting created an order before any payment; closing the dialog leaves that order
        // unpaid and stores no red packet.
        assertEquals(LinkTables.ORDER_UNPAID, tables.orders.values().iterator().next().getIntValue("orderState"));
    }

    @Test
    public void aNearbyRedPacketTakesThePlacePickedOnTheMap() {
        open(2);
        // the map screen answers the pick with the tag the red packet screen gave it
        Intent picked = new Intent();
        picked.putExtra("EXTRA_DO_ACTION", "SelectRedAddress");
        picked.putExtra(AConstant.BravivioSelectLocationInMap.RESULT_ADDRESS.name(), "人民路1号");
        picked.putExtra(AConstant.BravivioSelectLocationInMap.RESULT_LAT.name(), 30.5);
        picked.putExtra(AConstant.BravivioSelectLocationInMap.RESULT_LNG.name(), 114.3);
        EventBus.getDefault().post(picked);
        // Draining pending work delivers the event and updates the address label before it is
        // read.
        LinkScreenTestSupport.idle();
        assertEquals("人民路1号", ((TextView) screen.findViewById(R.id.tvRedAddress)).getText().toString());
    }

    @Test
    public void aFixedAmountRedPacketTotalsToTheFen() {
        open(2);
        ((EditText) screen.findViewById(R.id.etRedMoney)).setText("0.1");
        ((EditText) screen.findViewById(R.id.etRedCount)).setText("3");
        // For type 2 the amount is per packet: 0.1 × 3 is shown as "¥0.3", without the extra
        // digits that plain double arithmetic produces.
        assertEquals("¥0.3", ((TextView) screen.findViewById(R.id.tvRedMoneyShow)).getText().toString());
    }
}
