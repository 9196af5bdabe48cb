/*
 * Opens a single chat from U1 to U2 in setUp, with the actions panel shown, and then taps the
 * panel's action buttons. For actions that start another screen, the test reads that screen's
 * Intent for the extras it needs. Where the screen returns a result, the test posts an Intent with
 * the matching EXTRA_DO_ACTION tag on the default EventBus. The chat then sends a message whose
 * "action" attribute names the kind. Rendering is checked by drawing message rows directly with
 * BravivioBaseMessageRender, then redrawing one row for another message, as happens when a list
 * row is reused.
 */
package com.bravivio.base.easemob.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.stub.backend.link.LinkTables;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U1;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U2;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.findText;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.lastMessage;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.messageCount;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.openActions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The chat screen's red packet, user card, transfer, call and collection actions start their
 * screens with what those screens read, and the red packet, card and transfer they hand back go
 * out as messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {

    private ChatScreenTestSupport chat;

    /**
     * Opened in setUp for each test, with the actions panel already shown by openActions.
     */
    private BravivioChatActivity activity;

    @Before
    public void setUp() throws Exception {
        chat = new ChatScreenTestSupport();
        chat.login(U1);
        activity = chat.openChat(false, U2);
        openActions(activity);
    }

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void redPacketCardAndTransferGoOutAsMessages() throws Exception {
        activity.findViewById(R.id.android_base_action_red).performClick();
        Intent red = chat.lastStarted("BravivioRedActivity");
        assertEquals(U2, red.getStringExtra(AConstant.BravivioRedActivity.EXTRA_CONVERSATION_ID.name()));
        // The -1 default makes a missing type extra fail instead of passing as 0.
        assertEquals(0, red.getIntExtra(AConstant.BravivioRedActivity.EXTRA_TYPE.name(), -1));
        RedEntity redEntity = new RedEntity();
        redEntity.setRedId(7);
        redEntity.setRedTitle("恭喜发财");
        // each screen posts its result with its tag, as the link and contact screens do
        Intent redResult = new Intent();
        redResult.putExtra("EXTRA_DO_ACTION", "BravivioRedActivity");
        redResult.putExtra(AConstant.BravivioRedActivity.RESULT_DATA.name(), redEntity);
        EventBus.getDefault().post(redResult);
        // Each posted result becomes one sent message, so counts 1, 2 and 3 follow the three
        // actions in order.
        waitFor(() -> messageCount(U2) == 1);
        assertEquals("CHAT_ACTION_RED", lastMessage(U2).getStringAttribute("action", ""));

        activity.findViewById(R.id.android_base_action_user_card).performClick();
        Intent contacts = chat.lastStarted("BravivioSelectContactActivity");
        assertTrue(contacts.getBooleanExtra(AConstant.BravivioSelectContactActivity.EXTRA_SINGLE_CHECK.name(), false));
        Intent card = new Intent();
        // The card result echoes the tag the chat put on the contact screen's Intent, where the
        // red-packet result used the fixed screen name.
        card.putExtra("EXTRA_DO_ACTION", contacts.getStringExtra("EXTRA_DO_ACTION"));
        // Code, name and head of the one picked contact, as parallel single-element arrays.
        card.putExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE.name(), new String[]{"U3"});
        card.putExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_NAME.name(), new String[]{"王五"});
        card.putExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_HEAD.name(), new String[]{""});
        EventBus.getDefault().post(card);
        waitFor(() -> messageCount(U2) == 2);
        EMMessage cardMessage = lastMessage(U2);
        assertEquals("CHAT_ACTION_USER_CARD", cardMessage.getStringAttribute("action", ""));
        // The card message's body must include the picked contact's name.
        assertTrue(((EMTextMessageBody) cardMessage.getBody()).getMessage().contains("王五"));

        activity.findViewById(R.id.android_base_action_forward_money).performClick();
        Intent transfer = chat.lastStarted("BravivioForwardMoneyActivity");
        assertEquals(U2, transfer.getStringExtra(AConstant.BravivioForwardMoneyActivity.EXTRA_USER_CODE.name()));
        Intent transferResult = new Intent();
        transferResult.putExtra("EXTRA_DO_ACTION", transfer.getStringExtra("EXTRA_DO_ACTION"));
        // The transfer result arrives as a JSON string, unlike the red packet's entity object.
        transferResult.putExtra(AConstant.BravivioForwardMoneyActivity.RESULT_FORWARD.name(), "{\"forwardId\":3,\"forwardMoney\":8.8,\"forwardDetails\":\"午饭\"}");
        EventBus.getDefault().post(transferResult);
        waitFor(() -> messageCount(U2) == 3);
        assertEquals("CHAT_ACTION_FORWARD_MONEY", lastMessage(U2).getStringAttribute("action", ""));

        // Logged in as U2, all three messages must be in the conversation with U1.
        chat.login(U2);
        assertEquals(3, messageCount(U1));
    }

    /**
     * Builds an outgoing text to U2, tagged with an action, whose body carries that action's JSON
     * data.
     */
    private static EMMessage message(String action, String body) {
        EMMessage message = EMMessage.createTxtSendMessage(body, U2);
        message.setAttribute("action", action);
        return message;
    }

    /** The chat list draws a row again, for another message, when the row is reused */
    private void drawAgain(View row, EMMessage message) {
        // Passes the existing row and the index of the last registered render, with null for the
        // other inputs.
        BravivioBaseMessageRender.doRender(activity, EConfig.getMessageRenders().size() - 1, message, null, null, null, null, row);
    }

    @Test
    public void rowDrawnAgainForAnotherRedPacketOrTransferShowsThatOnesState() throws Exception {
        // The two-argument doRender returns a newly drawn row for the message.
        View red = BravivioBaseMessageRender.doRender(activity, message("CHAT_ACTION_RED", "{\"redId\":1,\"redType\":2,\"redTitle\":\"口令\"}"), null);
        TextView redState = red.findViewById(R.id.android_base_tvRedState);
        // The first packet shows a state label; redrawing the row for the second packet must clear
        // it to empty rather than keep the old label.
        assertEquals("口令红包", redState.getText().toString());
        drawAgain(red, message("CHAT_ACTION_RED", "{\"redId\":2,\"redType\":1,\"redTitle\":\"恭喜发财\"}"));
        assertEquals("", redState.getText().toString());

        // a transfer the server has as received; its row is reused at once for an expired one
        JSONObject received = new JSONObject();
        received.put("forwardState", 1);
        // Only transfer 5 has server-side state; transfer 6 has none there and carries its state
        // on the message itself.
        chat.server.getStore().module(LinkTables.class).transfers.put(5, received);
        View transfer = BravivioBaseMessageRender.doRender(activity, message("CHAT_ACTION_FORWARD_MONEY", "{\"forwardId\":5,\"forwardMoney\":8.8,\"forwardDetails\":\"午饭\"}"), null);
        EMMessage expired = message("CHAT_ACTION_FORWARD_MONEY", "{\"forwardId\":6,\"forwardMoney\":6.6,\"forwardDetails\":\"车费\"}");
        expired.setAttribute("forwardState", 2);
        expired.setAttribute("forwardStateStr", "已过期");
        drawAgain(transfer, expired);
        // A 500 ms wait lets any server lookup for transfer 5 come back; the row must still show
        // transfer 6's state string joined to its details.
        final long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals("已过期-车费", ((TextView) transfer.findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void callAndCollectionStartTheirScreens() throws Exception {
        activity.findViewById(R.id.android_base_action_call).performClick();
        // The call action opens a dialog menu; its voice entry is found by its text and its
        // clickable ancestor is clicked.
        Dialog menu = ShadowDialog.getLatestDialog();
        View voice = findText(menu.getWindow().getDecorView(), "语音聊天");
        while (!voice.isClickable()) {
            voice = (View) voice.getParent();
        }
        voice.performClick();
        // Waits until the voice-call Intent is the newest one recorded, since it is not started
        // synchronously by the click.
        waitFor(() -> "BravivioCallVoiceActivity".equals(chat.started.get(chat.started.size() - 1).getAction()));
        Intent call = chat.lastStarted("BravivioCallVoiceActivity");
        assertEquals(U2, call.getStringExtra("EXTRA_USER_CODE"));
        // The nickname extra holds the peer's display name, not its code.
        assertEquals("李四", call.getStringExtra("EXTRA_USER_NICK_NAME"));

        activity.findViewById(R.id.android_base_action_collection).performClick();
        Intent collection = chat.lastStarted("BravivioCollectionActivity");
        assertEquals(U2, collection.getStringExtra(AConstant.BravivioCollectionActivity.EXTRA_CONVERSATION_ID.name()));
    }
}
