/*
 * Drives the long-press menu of the one-to-one chat screen between U1 and U2. setUp logs in as U2
 * to send two texts to U1 and then logs back in as U1, so U1's conversation with U2 starts with
 * the received messages 你好 and 明天面试. Each test opens that chat and acts through the menu. It then
 * checks the clipboard, the backend's collections, the Intent AIntent sent, or the messages stored
 * for the conversation.
 */
package com.bravivio.base.easemob.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.stub.backend.chat.ChatTables;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U1;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U2;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.findText;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.lastMessage;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.layout;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.longPressMenu;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.messageCount;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.tapInLatestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A long press on a message offers copy, collect, forward, delete, recall and multi-select;
 * each acts on the message as the chat screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageActionsTest {

    /**
     * Built fresh in setUp and closed in tearDown, so each test has its own server and its own
     * screens.
     */
    private ChatScreenTestSupport chat;

    @Before
    public void setUp() throws Exception {
        chat = new ChatScreenTestSupport();
        chat.login(U2);
        chat.sendText(U1, "你好");
        chat.sendText(U1, "明天面试");
        // Logging back in as U1 makes the texts U2 sent appear as received messages in U1's chat.
        chat.login(U1);
    }

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void copyCollectForwardAndDeleteAMessage() throws Exception {
        BravivioChatActivity activity = chat.openChat(false, U2);
        View bubble = findText(activity.chatListView, "你好");

        // Copy puts the bubble's text on the system clipboard as the first item of the primary
        // clip.
        longPressMenu(bubble, "复制");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("你好", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A collect is stored by the server, so the test polls the collections table. The single
        // entry names U2 as its target, and its data holds the text.
        longPressMenu(bubble, "收藏");
        final ChatTables tables = chat.server.getStore().module(ChatTables.class);
        waitFor(() -> tables.collections.size() == 1);
        ChatTables.Collection collection = tables.collections.values().iterator().next();
        assertEquals(U2, collection.targetUserCode);
        assertTrue(collection.data, collection.data.contains("你好"));

        // Forward starts the forward screen through AIntent and carries the message itself as a
        // Parcelable extra.
        longPressMenu(bubble, "转发消息");
        Intent forward = chat.lastStarted("BravivioForwardActivity");
        EMMessage forwarded = forward.getParcelableExtra(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name());
        assertEquals("你好", ((EMTextMessageBody) forwarded.getBody()).getMessage());

        // Delete removes the message from the local conversation, which leaves 明天面试 as the only
        // message.
        longPressMenu(bubble, "删除");
        layout(activity);
        assertEquals(1, messageCount(U2));
        assertNull(findText(activity.chatListView, "你好"));
    }

    @Test
    public void recalledMessageTellsThePeerAndCanBeEditedAgain() throws Exception {
        BravivioChatActivity activity = chat.openChat(false, U2);
        EditText input = activity.findViewById(R.id.etContent);
        // The text is sent as typed. After setUp's two messages, the conversation holds three.
        input.setText("{\"day\":\"周五\"}");
        activity.findViewById(R.id.android_base_tvSend).performClick();
        waitFor(() -> messageCount(U2) == 3);
        layout(activity);

        // Recall replaces the bubble with a local tip, and the newest message then carries the
        // CHAT_ACTION_CALL_BACK action attribute. The tip's clickable span puts the recalled text
        // back into the input box.
        longPressMenu(findText(activity.chatListView, "{\"day\":\"周五\"}"), "撤回消息");
        waitFor(() -> "CHAT_ACTION_CALL_BACK".equals(lastMessage(U2).getStringAttribute("action", "")));
        layout(activity);
        assertNull(findText(activity.chatListView, "{\"day\":\"周五\"}"));
        TextView tip = (TextView) findText(activity.chatListView, "你撤回了一条消息 重新编辑");
        ClickableSpan edit = ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class)[0];
        edit.onClick(tip);
        assertEquals("{\"day\":\"周五\"}", input.getText().toString());

        // Seen as U2, the newest message from U1 is the recall notice, whose tipContent is the
        // text the peer sees.
        chat.login(U2);
        EMMessage notice = lastMessage(U1);
        assertEquals("CHAT_ACTION_CALL_BACK", notice.getStringAttribute("action", ""));
        assertEquals("对方撤回了一条消息", notice.getStringAttribute("tipContent", ""));
    }

    @Test
    public void moreSelectsMessagesAndDeletesThem() throws Exception {
        BravivioChatActivity activity = chat.openChat(false, U2);
        // 更多 turns on multi-select. Each bound row is then tapped, and the delete in the dialog
        // removes every selected message.
        longPressMenu(findText(activity.chatListView, "你好"), "更多");
        layout(activity);
        ViewGroup rows = activity.chatListView.getRecyclerView().getSuperRecyclerView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A down and an up at the same point, 10 ms apart, make a tap that reaches the row's
            // own touch handling.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        tapInLatestDialog("删除");

        assertEquals(0, messageCount(U2));
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
    }
}
