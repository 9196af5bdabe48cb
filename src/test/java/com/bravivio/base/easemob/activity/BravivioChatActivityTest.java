package com.bravivio.base.easemob.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EFaceEntity;
import com.bravivio.base.easemob.views.control.BravivioFaceView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U1;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U2;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.layout;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.messageCount;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * E1 open a chat and read its history; E2 send text, @mention and faces — through the chat screen
 * as AIntent opens it, between two users on the IM and backend replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioChatActivityTest {

    private ChatScreenTestSupport chat;

    @Before
    public void setUp() throws Exception {
        chat = new ChatScreenTestSupport();
    }

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void openedChatShowsTheTargetAndItsHistoryAsRead() throws Exception {
        chat.login(U2);
        chat.sendText(U1, "你好");
        chat.sendText(U1, "在吗");
        chat.login(U1);
        assertEquals(2, EMClient.getInstance().chatManager().getConversation(U2).getUnreadMsgCount());

        BravivioChatActivity activity = chat.openChat(false, U2);
        layout(activity);

        assertEquals("李四", activity.getTitle().toString());
        List<String> texts = texts(activity.chatListView);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("你好", "在吗")));
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(U2).getUnreadMsgCount());
    }

    @Test
    public void sentTextShowsAtOnceAndReachesThePeer() throws Exception {
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(false, U2);
        EditText input = activity.findViewById(R.id.etContent);
        input.setText("下午见");
        activity.findViewById(R.id.android_base_tvSend).performClick();
        layout(activity);

        assertTrue(texts(activity.chatListView).contains("下午见"));
        assertEquals("", input.getText().toString());
        waitFor(() -> messageCount(U2) == 1);

        chat.login(U2);
        EMMessage received = EMClient.getInstance().chatManager().getConversation(U1).loadMoreMsgFromDB(null, 1).get(0);
        assertEquals("下午见", ((EMTextMessageBody) received.getBody()).getMessage());
        assertEquals(EMMessage.Direct.RECEIVE, received.direct());
    }

    @Test
    public void mentionPicksAMemberAndAlertsThem() throws Exception {
        String group = chat.group("项目组", U1, U2);
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(true, group);
        EditText input = activity.findViewById(R.id.etContent);
        input.setText("@");

        Intent pick = chat.lastStarted("BravivioChatGroupUsersActivity");
        assertEquals(group, pick.getStringExtra(AConstant.BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE.name()));
        // the member picker's result, as it posts it
        Intent result = new Intent();
        result.putExtra("EXTRA_DO_ACTION", "BravivioChatGroupUsersActivity");
        result.putExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_NAME.name(), new String[]{"李四"});
        result.putExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_CODE.name(), new String[]{U2});
        EventBus.getDefault().post(result);
        assertEquals("@李四 ", input.getText().toString());

        activity.findViewById(R.id.android_base_tvSend).performClick();
        waitFor(() -> messageCount(group) == 1);
        chat.login(U2);
        waitFor(() -> Boolean.parseBoolean(BaseAppUtils.getCacheValue("CHAT_ACTION_ALERT" + group, "false")));
    }

    @Test
    public void smallFaceGoesIntoTheTextAndIsSent() throws Exception {
        EFaceEntity faces = new EFaceEntity();
        faces.setFaceCode("Default");
        faces.setSmallFace(true);
        faces.setColumnCount(7);
        faces.setRowCount(3);
        faces.getFaceItems().add("file:///android_asset/collect/collect_head.png");
        BravivioFaceView.addFace(RuntimeEnvironment.getApplication(), faces);
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(false, U2);

        activity.findViewById(R.id.android_base_imgFace).performClick();
        layout(activity);
        BravivioFaceView faceView = activity.findViewById(R.id.android_base_bravivioFaceView);
        ImageView face = faceView.findViewById(R.id.android_base_imgFace);
        face.performClick();
        EditText input = activity.findViewById(R.id.etContent);
        assertEquals("[face:file:///android_asset/collect/collect_head.png]", input.getText().toString());

        activity.findViewById(R.id.android_base_tvSend).performClick();
        waitFor(() -> messageCount(U2) == 1);
        EMMessage sent = EMClient.getInstance().chatManager().getConversation(U2).loadMoreMsgFromDB(null, 1).get(0);
        assertEquals("[face:file:///android_asset/collect/collect_head.png]", ((EMTextMessageBody) sent.getBody()).getMessage());
    }
}
