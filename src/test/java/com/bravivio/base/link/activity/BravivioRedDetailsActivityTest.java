/*
 * Tests of taking a red packet. u1 is the sender and u2 is logged in with a balance of 0, and
 * sentRed stores a packet of 10 in 2 shares. The first test goes through the chat module: u1 sends
 * a red message to u2, u2 opens that chat and taps it, and the open panel leads to the details
 * screen. It then checks the wallet, the take notice sent back to u1, the header, the list, the
 * record link, and that a second tap opens the details directly. The second test takes a packet
 * with a question through LConfig.takeRed, with a wrong answer and then the right one. tearDown
 * logs the chat user out before stopping the backend.
 */
package com.bravivio.base.link.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.activity.BravivioChatActivity;
import com.bravivio.base.easemob.activity.ChatScreenTestSupport;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.R;
import com.bravivio.stub.backend.link.LinkTables;
import com.hyphenate.chat.EMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.bravivio.android.base.ScreenTestSupport.findByText;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.lastMessage;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.messageCount;
import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.android.base.ScreenTestSupport.waitForDialog;
import static com.bravivio.base.link.LinkScreenTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Open and take a red packet from a chat message (the chat hears of it; one already taken opens
 * its details at once; one with a question only with the answer), its details and the way on to
 * the record.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioRedDetailsActivityTest {

    private LinkTables tables;

    @Before
    public void setUp() throws Exception {
        tables = LinkScreenTestSupport.start();
        LinkScreenTestSupport.addAccount("u1", 1, "用户1");
        LinkScreenTestSupport.login("u2", 2, 0);
    }

    @After
    public void tearDown() {
        // The first test logs a user into the chat module, so logout comes before the backend
        // stops.
        EConfig.eUserLogout();
        LinkScreenTestSupport.stop();
    }

    @Test
    public void takesTheRedPacketThenOpensItsDetailsAndAgainWithoutThePanel() {
        // A packet of 10 in 2 shares; u2 is later credited 5 from it.
        int redId = LinkScreenTestSupport.sentRed("u1", 10, 2);
        // 用户1 sends it into the chat with 用户2, who opens that chat and taps it
        EConfig.initConfig("bravivio#wp", RuntimeEnvironment.getApplication(), LinkScreenTestSupport.server().getBaseUrl(), EConstant.ChatFunctionEnum.全部功能);
        // Logging in as u1 makes the message below go out from the sender.
        EConfig.eUserLogin("u1", "123456", null);
        RedEntity red = new RedEntity();
        red.setRedId(redId);
        red.setRedTitle("恭喜发财，大吉大利");
        EMessage.sendOtherMessage(EMMessage.ChatType.Chat, "u2", "CHAT_ACTION_RED", red, null);
        // The message is sent asynchronously, so the test waits until u2's conversation holds it.
        waitFor(() -> messageCount("u2") == 1);
        // Switching the login to u2 makes the receiver the one who opens the chat.
        EConfig.eUserLogin("u2", "123456", null);
        AIntent.startSingleChat(RuntimeEnvironment.getApplication(), "u1");
        // the module's chat screen (the app's answers the action with a subclass of it)
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BravivioChatActivity chat = Robolectric.buildActivity(BravivioChatActivity.class, started).setup().get();
        // The message list creates its item views only on layout, so each check lays the screen
        // out again until the red message view exists.
        waitFor(() -> {
            ChatScreenTestSupport.layout(chat);
            return chat.findViewById(com.bravivio.base.easemob.R.id.android_base_llRedContainer) != null;
        });
        View message = chat.findViewById(com.bravivio.base.easemob.R.id.android_base_llRedContainer);
        message.findViewById(com.bravivio.base.easemob.R.id.llTop).performClick();
        Dialog panel = waitForDialog("恭喜发财，大吉大利");
        View view = panel.getWindow().getDecorView();
        assertEquals("用户1", ((TextView) view.findViewById(R.id.android_base_tvName)).getText().toString());
        // This packet has no question, so the answer field stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.android_base_etAnswer).getVisibility());
        view.findViewById(R.id.imgRedOpen).performClick();

        BravivioRedDetailsActivity details = waitForScreen(BravivioRedDetailsActivity.class);
        assertFalse(panel.isShowing());
        // 0 + 5 = 5: u2 received one share.
        assertEquals(5D, tables.wallets.get("u2").getDoubleValue("balance"), 0);
        // the chat hears of it: a tip that 用户2 took it goes to 用户1
        waitFor(() -> messageCount("u1") == 2);
        assertEquals("CHAT_ACTION_RED_TAKE", lastMessage("u1").getStringAttribute("action", ""));
        // the header: who sent it, what I got, how far it is taken; then who took it
        View screen = details.getWindow().getDecorView();
        waitFor(() -> findByText(screen, "用户2") != null);
        assertEquals("5.0", ((TextView) screen.findViewById(R.id.android_base_tvTakeMoney)).getText().toString());
        // The header title ends with the number of shares and the total, 2 and 10.0.
        assertTrue(((TextView) screen.findViewById(R.id.android_base_lTitle)).getText().toString().endsWith("/2个红包共10.0元"));
        assertNotNull(findByText(screen, "5.0元"));
        // the foot: the way to my red packet record
        BravivioRecyclerView<?> list = details.findViewById(R.id.recyclerView);
        // The list is scrolled to its last item so its foot, with the record link, is created.
        list.getSuperRecyclerView().scrollToPosition(list.getAdapter().getItemCount() - 1);
        LinkScreenTestSupport.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.android_base_bTitle).getVisibility());
        screen.findViewById(R.id.android_base_tvRedRecord).performClick();
        waitForScreen(BravivioRedRecordActivity.class);

        // taken already: the details open at once
        int dialogs = ShadowDialog.getShownDialogs().size();
        message.findViewById(com.bravivio.base.easemob.R.id.llTop).performClick();
        BravivioRedDetailsActivity again = waitForScreen(BravivioRedDetailsActivity.class);
        // The second opening still passes the packet to the details screen as a RedEntity.
        assertTrue(again.getIntent().getSerializableExtra(com.bravivio.android.base.AConstant.BravivioRedDetailsActivity.EXTRA_DATA.name()) instanceof RedEntity);
        // No second notice went to u1, and the backend still holds only one take.
        assertEquals(2, messageCount("u1"));
        assertEquals(1, tables.redTakes.size());
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            // None of the dialogs shown since the second tap is the open panel.
            assertTrue(findByText(dialog.getWindow().getDecorView(), "恭喜发财") == null);
        }
    }

    @Test
    public void aRedPacketWithAQuestionIsTakenOnlyWithTheAnswerTheServerChecks() {
        int redId = LinkScreenTestSupport.sentRed("u1", 10, 2);
        // The question and answer are stored only in the backend's tables; the check happens on
        // the backend.
        tables.reds.get(redId).put("redQuestion", "公司在哪个城市？");
        tables.reds.get(redId).put("redAnswer", "合肥");
        ExitApplication.addActivity(Robolectric.buildActivity(Activity.class).setup().get());

        LConfig.takeRed(redId, true, false, null);
        Dialog panel = waitForDialog("公司在哪个城市？");
        ((EditText) panel.findViewById(R.id.android_base_etAnswer)).setText("上海");
        panel.findViewById(R.id.imgRedOpen).performClick();
        // The answer 上海 does not match 合肥, so the backend refuses and records no take.
        waitForDialog("回答错误！");
        assertTrue(tables.redTakes.isEmpty());

        // A second call opens a fresh panel with an empty answer field.
        LConfig.takeRed(redId, true, false, null);
        panel = waitForDialog("公司在哪个城市？");
        ((EditText) panel.findViewById(R.id.android_base_etAnswer)).setText("合肥");
        panel.findViewById(R.id.imgRedOpen).performClick();
        BravivioRedDetailsActivity details = waitForScreen(BravivioRedDetailsActivity.class);
        // 0 + 5 = 5: the right answer credits one share.
        assertEquals(5D, tables.wallets.get("u2").getDoubleValue("balance"), 0);
        // the answer never came to the app
        assertNull(((RedEntity) details.getIntent().getSerializableExtra(AConstant.BravivioRedDetailsActivity.EXTRA_DATA.name())).getRedAnswer());
    }
}
