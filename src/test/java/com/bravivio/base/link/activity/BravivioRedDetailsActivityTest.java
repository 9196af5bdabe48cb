package com.bravivio.base.link.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.listener.OnBravivioRedTakeListener;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.R;
import com.bravivio.stub.backend.link.LinkTables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.bravivio.base.link.LinkScreenTestSupport.findByText;
import static com.bravivio.base.link.LinkScreenTestSupport.waitFor;
import static com.bravivio.base.link.LinkScreenTestSupport.waitForDialog;
import static com.bravivio.base.link.LinkScreenTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * L9 open and take a red packet from a chat (one already taken opens its details at once), L10 its
 * details and the way on to the record.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioRedDetailsActivityTest {

    private LinkTables tables;

    public static class TakeListener implements OnBravivioRedTakeListener, Serializable {
        final List<RedEntity> taken = new ArrayList<>();

        @Override
        public void takeSuccess(RedEntity red) {
            taken.add(red);
        }
    }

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
    public void takesTheRedPacketThenOpensItsDetailsAndAgainWithoutThePanel() {
        int redId = LinkScreenTestSupport.sentRed("u1", 10, 2);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        ExitApplication.addActivity(chat);
        TakeListener listener = new TakeListener();

        // the red packet message in the group chat is tapped
        AIntent.startRedInfo(redId, "g1", true, 0, listener);
        Dialog panel = waitForDialog("恭喜发财，大吉大利");
        View view = panel.getWindow().getDecorView();
        assertEquals("用户1", ((TextView) view.findViewById(R.id.android_base_tvName)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.android_base_etAnswer).getVisibility());
        view.findViewById(R.id.imgRedOpen).performClick();

        BravivioRedDetailsActivity details = waitForScreen(BravivioRedDetailsActivity.class);
        assertFalse(panel.isShowing());
        assertEquals(5D, tables.wallets.get("u2").getDoubleValue("balance"), 0);
        assertEquals(redId, listener.taken.get(0).getRedId());
        // the header: who sent it, what I got, how far it is taken; then who took it
        View screen = details.getWindow().getDecorView();
        waitFor(() -> findByText(screen, "用户2") != null);
        assertEquals("5.0", ((TextView) screen.findViewById(R.id.android_base_tvTakeMoney)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.android_base_lTitle)).getText().toString().endsWith("/2个红包共10.0元"));
        assertNotNull(findByText(screen, "5.0元"));
        // the foot: the way to my red packet record
        BravivioRecyclerView<?> list = details.findViewById(R.id.recyclerView);
        list.getSuperRecyclerView().scrollToPosition(list.getAdapter().getItemCount() - 1);
        LinkScreenTestSupport.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.android_base_bTitle).getVisibility());
        screen.findViewById(R.id.android_base_tvRedRecord).performClick();
        waitForScreen(BravivioRedRecordActivity.class);

        // taken already: the details open at once
        int dialogs = ShadowDialog.getShownDialogs().size();
        AIntent.startRedInfo(redId, "g1", true, 0, listener);
        BravivioRedDetailsActivity again = waitForScreen(BravivioRedDetailsActivity.class);
        assertTrue(again.getIntent().getSerializableExtra(com.bravivio.android.base.AConstant.BravivioRedDetailsActivity.EXTRA_DATA.name()) instanceof RedEntity);
        assertEquals(1, listener.taken.size());
        assertEquals(1, tables.redTakes.size());
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertTrue(findByText(dialog.getWindow().getDecorView(), "恭喜发财") == null);
        }
    }
}
