/*
 * Screen test in which the receiver confirms a pending transfer. u1 is the sender and u2 is logged
 * in with a balance of 0. A transfer of 20 is created directly in the backend, and the details
 * screen is opened through AIntent with a listener that records the confirmed entity. The test
 * checks the pending state, clicks confirm, then checks the new title, the hidden button, the
 * entity's forwardState of 1 and the receiver's wallet.
 */
package com.bravivio.base.link.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.listener.OnBravivioForwardMoneyListener;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.R;
import com.bravivio.stub.backend.link.LinkTables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * Transfer details: the receiver confirms and the money is received.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioForwardMoneyDetailsActivityTest {

    private LinkTables tables;

    @Before
    public void setUp() throws Exception {
        tables = LinkScreenTestSupport.start();
        LinkScreenTestSupport.addAccount("u1", 1, "用户1");
        LinkScreenTestSupport.login("u2", 2, 0);
    }

    @After
    public void tearDown() {
        LinkScreenTestSupport.stop();
    }

    @Test
    public void theReceiverConfirmsTheTransfer() {
        // sentTransfer stores a transfer from u1 to u2 in the backend and returns its id, which
        // the details screen is opened with.
        int forwardId = LinkScreenTestSupport.sentTransfer("u1", "u2", 20);
        // The listener fills this list; it stops being empty once the confirm response has been
        // handled.
        final List<BaseEntity> confirmed = new ArrayList<>();
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // the transfer message in the chat is tapped
        AIntent.startForwardMoneyDetails(chat, forwardId, new OnBravivioForwardMoneyListener() {
            @Override
            public void onConfirmForwardMoney(BaseEntity entity) {
                confirmed.add(entity);
            }
        });
        BravivioForwardMoneyDetailsActivity screen = ScreenTestSupport.startedScreen(BravivioForwardMoneyDetailsActivity.class);
        final TextView title = screen.findViewById(R.id.tvTitle);
        // The title is set only after the backend returns the transfer, so the test waits for it
        // to have text.
        waitFor(() -> title.getText().length() > 0);
        assertEquals("待确认收款", title.getText().toString());
        // The amount is shown with one decimal place: 20 gives "¥20.0".
        assertEquals("¥20.0", ((TextView) screen.findViewById(R.id.tvMoney)).getText().toString());
        View confirm = screen.findViewById(R.id.tvConfirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());

        confirm.performClick();
        // The test waits on the listener because it is called once the confirm has finished; the
        // title and button are checked only after that.
        waitFor(() -> !confirmed.isEmpty());
        assertEquals("已收钱", title.getText().toString());
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(1, confirmed.get(0).getInt("forwardState"));
        // 0 + 20 = 20, so the receiver's wallet was credited.
        assertEquals(20D, tables.wallets.get("u2").getDoubleValue("balance"), 0);
        assertEquals("收款成功！", ShadowToast.getTextOfLatestToast());
    }
}
