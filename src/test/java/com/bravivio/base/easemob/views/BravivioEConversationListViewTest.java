/*
 * Drives the conversation list against ChatScreenTestSupport's chat backend: messages are sent
 * while logged in as U2, then the test logs in as U1 and shows the list in an Activity of its own.
 * A listener appends every unread total the list reports to unread, so tests check the latest
 * value and wait for changes with waitFor. Rows are found by their display text and climbed to the
 * item layout. layout() runs again after asynchronous updates so new texts are measured and
 * findable. tearDown takes the host through pause, stop and destroy before closing the chat
 * support.
 */
package com.bravivio.base.easemob.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravivio.android.base.AConstant;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.activity.ChatScreenTestSupport;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.listener.OnBravivioConversationListener;
import com.hyphenate.chat.EMChatServer;
import com.hyphenate.chat.EMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U1;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U2;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.findText;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.layout;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.longPressMenu;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A message one user sends shows in the other's conversation list with its unread count, the
 * host hears the unread total as it changes (up with a new message, to 0 after reading the chat), a
 * tap opens the chat, and pinned conversations come first.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioEConversationListViewTest {

    private ChatScreenTestSupport chat;

    /**
     * Null until showList runs, which is why tearDown checks it before shutting the screen down.
     */
    private ActivityController<Activity> host;

    /** Unread totals the host heard */
    private final List<Integer> unread = new ArrayList<>();

    private BravivioEConversationListView list;

    @Before
    public void setUp() throws Exception {
        chat = new ChatScreenTestSupport();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.pause().stop().destroy();
        }
        chat.close();
    }

    /**
     * The list in a screen of its own, as the message tab hosts it.
     */
    private void showList() {
        // setup() takes the activity through create, start and resume, so the list is attached to
        // a running screen.
        host = Robolectric.buildActivity(Activity.class).setup();
        list = new BravivioEConversationListView(host.get());
        list.setOnBravivioConversationListener(new OnBravivioConversationListener() {
            @Override
            public boolean onConversationClick(EConversationEntity conversation) {
                // The tap test below still expects the chat screen to start while this returns
                // false.
                return false;
            }

            @Override
            public void onUnreadChange(int unReadCount) {
                unread.add(unReadCount);
            }
        });
        host.get().setContentView(list);
        layout(host.get());
    }

    /**
     * The row showing this name.
     */
    private View row(String name) {
        // findText gives null when the name is absent, and the loop would then fail, so callers
        // wait for the name first.
        View view = findText(list, name);
        // Climbs from the matching text view through its parents until it reaches the row root
        // with id android_base_llItem.
        while (view.getId() != R.id.android_base_llItem) {
            view = (View) view.getParent();
        }
        return view;
    }

    private int lastUnread() {
        // Returns -1 before any total is reported, so waiting for 0 cannot pass before the list
        // has said anything.
        return unread.isEmpty() ? -1 : unread.get(unread.size() - 1);
    }

    @Test
    public void peersMessageShowsWithUnreadAndOpensTheChat() throws Exception {
        // The message goes from U2 to U1, then U1 logs in, so it counts as unread for the viewer.
        chat.login(U2);
        chat.sendText(U1, "你好，在吗");
        chat.login(U1);
        showList();

        waitFor(() -> findText(list, "李四") != null);
        List<String> row = texts(row("李四"));
        // row.toString() is the failure message, so a failed check shows every text the row held.
        assertTrue(row.toString(), row.contains("[收到] 你好，在吗") && row.contains("1"));
        assertEquals(1, lastUnread());

        // a new message while the list is shown, as the IM server delivers it
        EMMessage next = EMMessage.createTxtSendMessage("下午三点", U1);
        // Built by hand to arrive from U2 while U1 is logged in: addressed to U1, with the text
        // action and the current time. The unread total goes from 1 to 2.
        next.setFrom(U2);
        next.setAttribute("action", "text");
        next.setMsgTime(System.currentTimeMillis());
        EMChatServer.getInstance().sendMessage(next);
        waitFor(() -> lastUnread() == 2);
        // The row's texts changed asynchronously, so it is laid out again before they are read.
        layout(host.get());
        assertTrue(texts(row("李四")).contains("[收到] 下午三点"));

        row("李四").performClick();
        Intent open = chat.lastStarted("BravivioChatActivity");
        // The chat is opened with the peer's id as the conversation id, under the enum constant's
        // name.
        assertEquals(U2, open.getStringExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name()));

        // reading the chat and coming back clears the count
        chat.openChat(false, U2).finish();
        waitFor(() -> lastUnread() == 0);
    }

    @Test
    public void pinnedConversationComesFirstAndMutedIsMarked() throws Exception {
        // The group has members U2 and U1, so U2 can post in it and U1 sees it.
        String group = chat.group("项目组", U2, U1);
        chat.login(U2);
        chat.sendText(U1, "私聊");
        chat.sendText(EMMessage.ChatType.GroupChat, group, "群聊");
        chat.login(U1);
        // The group is muted before the list is shown, so its first rows already carry the mute
        // state.
        EConfig.setConversationMute(group, true);
        showList();
        waitFor(() -> findText(list, "项目组") != null && findText(list, "李四") != null);
        // the latest first
        assertTrue(texts(list).indexOf("项目组") < texts(list).indexOf("李四"));

        longPressMenu(row("李四"), "置顶聊天");
        // Reordering after the pin happens asynchronously, so each poll lays the list out again
        // before comparing positions.
        waitFor(() -> {
            layout(host.get());
            return texts(list).indexOf("李四") < texts(list).indexOf("项目组");
        });
        // Only the muted group shows the mute icon; the pinned private row hides it with GONE.
        assertEquals(View.VISIBLE, row("项目组").findViewById(R.id.android_base_imgMute).getVisibility());
        assertEquals(View.GONE, row("李四").findViewById(R.id.android_base_imgMute).getVisibility());
    }
}
