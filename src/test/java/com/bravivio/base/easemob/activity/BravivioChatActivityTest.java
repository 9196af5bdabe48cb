/*
 * Exercises BravivioChatActivity through ChatScreenTestSupport, which each test creates fresh and
 * closes afterwards. The support class supplies two users, logs either one in, sends as them,
 * opens a chat and records each started Intent. Most tests log in as one user and open a single or
 * group chat. They then act on the screen's views, or post an Intent with an EXTRA_DO_ACTION tag
 * on the default EventBus, as the screens it talks to do. Finally they check the list, the input
 * box, or what the other user holds after the login is switched. Deliveries are awaited with
 * waitFor on message counts or cached flags, and timed UI behaviour is driven by idling the main
 * looper.
 */
package com.bravivio.base.easemob.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatMenuEntity;
import com.bravivio.base.easemob.entity.EFaceEntity;
import com.bravivio.base.easemob.views.control.BravivioFaceView;
import com.bravivio.base.easemob.views.layout.BravivioChatEditLayout;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U1;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U2;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.findText;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.layout;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.messageCount;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Open a chat and read its history; send text, @mention and faces — through the chat screen
 * as AIntent opens it, between two users on the IM and backend replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioChatActivityTest {

    /**
     * The test's only handle to the IM and backend replacements and the login state; it is
     * released in tearDown.
     */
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
        // U2's two messages are still unread for U1 before the chat opens, and opening it must
        // bring the count to 0.
        assertEquals(2, EMClient.getInstance().chatManager().getConversation(U2).getUnreadMsgCount());

        BravivioChatActivity activity = chat.openChat(false, U2);
        layout(activity);

        // The title shows the peer's display name rather than the code U2.
        assertEquals("李四", activity.getTitle().toString());
        List<String> texts = texts(activity.chatListView);
        // containsAll is used because the list may hold rows besides these texts; the failure
        // message shows what was found.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("你好", "在吗")));
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(U2).getUnreadMsgCount());
    }

    /** A received "#WEB" text links only the addresses it shows, and is redrawn in its own view */
    @Test
    public void webTextLinksWhatItShowsAndIsRedrawnInPlace() throws Exception {
        chat.login(U2);
        // The link text shown differs from the link's href; the asserts below check which one a
        // click opens.
        chat.sendText(U1, "#WEB<b>工资单</b> <a href=\"http://pay.example/\">http://bank.example/</a>");
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(false, U2);

        // The markup is rendered, so the row holds only the visible text.
        TextView text = (TextView) findText(activity.chatListView, "工资单 http://bank.example/");
        // The number of started Intents before the clicks is the baseline for the count check
        // below.
        int started = chat.started.size();
        // Each clickable span must open the address shown in the text. Together with started + 1
        // below, this means the clicks started exactly one screen in all.
        for (ClickableSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(text);
            assertEquals("http://bank.example/", chat.lastStarted("BravivioBrowserActivity").getStringExtra(BravivioBrowserActivity.EXTRA_URL));
        }
        assertEquals(started + 1, chat.started.size());

        // Forces a full rebind; assertSame then requires the same TextView to be reused rather
        // than a new one inflated.
        activity.chatListView.getRecyclerView().notifyDataChanged();
        layout(activity);
        assertSame(text, findText(activity.chatListView, "工资单 http://bank.example/"));
    }

    /**
     * Left, the chat stops listening to the proximity sensor until it is back; closed, its kept
     * list no longer calls it.
     */
    @Test
    public void leftChatLetsGoOfTheSensorAndItsKeptList() throws Exception {
        // A proximity sensor is added to the shadow sensor manager before the chat starts, so the
        // activity has one to register for.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        chat.login(U1);
        AIntent.startSingleChat(RuntimeEnvironment.getApplication(), U2);
        // The activity is built from the Intent that AIntent started, so it reads the same extras
        // as a real launch.
        ActivityController<BravivioChatActivity> controller = Robolectric.buildActivity(BravivioChatActivity.class, chat.lastStarted("BravivioChatActivity")).setup();
        BravivioChatActivity activity = controller.get();
        // Waits for the target to load before the sensor checks.
        waitFor(() -> activity.chatListView.getTargetEntity() != null);
        assertTrue(shadowOf(sensors).hasListener(activity));

        // Pausing must drop the sensor listener and resuming must register it again.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity));
        // After the full close the list kept in ChatListViewMap under U2 is still there, but its
        // chat listener must be cleared.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(activity));
        assertNull(BravivioChatActivity.ChatListViewMap.get(U2).getOnBravivioChatListener());
    }

    /** The peer types while the chat still has no target (here: one the server doesn't know) */
    @Test
    public void typingBeforeTheTargetIsKnownEndsQuietly() throws Exception {
        chat.login(U1);
        AIntent.startSingleChat(RuntimeEnvironment.getApplication(), "U9");
        ActivityController<BravivioChatActivity> controller = Robolectric.buildActivity(BravivioChatActivity.class, chat.lastStarted("BravivioChatActivity")).setup();
        BravivioChatActivity activity = controller.get();
        // An editing event for U9, posted as the chat receives it, changes the title
        // synchronously, before any idling.
        EventBus.getDefault().post(new Intent().putExtra("EXTRA_DO_ACTION", "U9@CHAT_ACTION_EDITING_你"));
        assertEquals("对方正在输入中…", activity.getTitle().toString());

        // Runs any main-looper work queued within 1.6 s, such as the end of the typing notice;
        // this must finish without failing while the target is still null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(activity.chatListView.getTargetEntity());
        // closed, so that its face panel hears no later test's events
        controller.pause().stop().destroy();
    }

    @Test
    public void sentTextShowsAtOnceAndReachesThePeer() throws Exception {
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(false, U2);
        EditText input = activity.findViewById(R.id.etContent);
        input.setText("下午见");
        activity.findViewById(R.id.android_base_tvSend).performClick();
        layout(activity);

        // These checks come before any wait, so the row must appear and the input must clear
        // synchronously on send.
        assertTrue(texts(activity.chatListView).contains("下午见"));
        assertEquals("", input.getText().toString());
        waitFor(() -> messageCount(U2) == 1);

        chat.login(U2);
        // After switching to U2, the newest message with U1 must be the received copy, with
        // RECEIVE direction.
        EMMessage received = EMClient.getInstance().chatManager().getConversation(U1).loadMoreMsgFromDB(null, 1).get(0);
        assertEquals("下午见", ((EMTextMessageBody) received.getBody()).getMessage());
        assertEquals(EMMessage.Direct.RECEIVE, received.direct());
    }

    @Test
    public void mentionPicksAMemberAndAlertsThem() throws Exception {
        // Creates a group holding both users; the returned id is used as the conversation id.
        String group = chat.group("项目组", U1, U2);
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(true, group);
        EditText input = activity.findViewById(R.id.etContent);
        // A lone "@" typed in a group chat starts the member picker for this group.
        input.setText("@");

        Intent pick = chat.lastStarted("BravivioChatGroupUsersActivity");
        assertEquals(group, pick.getStringExtra(AConstant.BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE.name()));
        // the member picker's result, as it posts it
        Intent result = new Intent();
        result.putExtra("EXTRA_DO_ACTION", "BravivioChatGroupUsersActivity");
        // Names and codes arrive as parallel arrays, here with one picked member.
        result.putExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_NAME.name(), new String[]{"李四"});
        result.putExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_CODE.name(), new String[]{U2});
        EventBus.getDefault().post(result);
        // The "@" typed earlier becomes "@" plus the picked name and a trailing space.
        assertEquals("@李四 ", input.getText().toString());

        activity.findViewById(R.id.android_base_tvSend).performClick();
        waitFor(() -> messageCount(group) == 1);
        chat.login(U2);
        // On U2's side, the alert flag for this group must become the cached string "true".
        waitFor(() -> Boolean.parseBoolean(BaseAppUtils.getCacheValue("CHAT_ACTION_ALERT" + group, "false")));
    }

    /** A face group stored as the app stores its faces, one face in it */
    private static void addFaces(String faceCode) {
        EFaceEntity faces = new EFaceEntity();
        faces.setFaceCode(faceCode);
        // Marked small, so a click on its face inserts a [face:url] token into the input, as the
        // face tests check.
        faces.setSmallFace(true);
        faces.setColumnCount(7);
        faces.setRowCount(3);
        faces.getFaceItems().add("file:///android_asset/collect/collect_head.png");
        // Stored through BravivioFaceView; the reattached-editor test relies on an open face panel
        // picking up groups added later.
        BravivioFaceView.addFace(RuntimeEnvironment.getApplication(), faces);
    }

    @Test
    public void historyBehindAPageOfOtherNicknameMessagesStillShows() throws Exception {
        chat.login(U2);
        chat.sendText(U1, "早上好");
        Map<String, Object> nick = new HashMap<>();
        nick.put("nick", 1);
        // The one plain message is followed by 20 that carry the nick attribute, and all 21 are
        // awaited before the user is switched.
        for (int i = 0; i < 20; i++) {
            EMessage.sendTextMessage(EMMessage.ChatType.Chat, U1, "匿名" + i, nick);
        }
        waitFor(() -> messageCount(U1) == 21);
        chat.login(U1);

        BravivioChatActivity activity = chat.openChat(false, U2);
        layout(activity);
        assertTrue(texts(activity.chatListView).contains("早上好"));
    }

    @Test
    public void mentionDeletedWithBackspaceAlertsNoOne() throws Exception {
        String group = chat.group("项目组", U1, U2);
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(true, group);
        EditText input = activity.findViewById(R.id.etContent);
        // a long-press on 李四's head, as the chat list posts it
        EventBus.getDefault().post(new Intent().putExtra("EXTRA_DO_ACTION", "CHAT_ACTION_ALERT").putExtra("name", "李四").putExtra("code", U2));
        // Puts the caret right after the inserted mention, so one backspace removes the whole
        // mention and leaves only its trailing space.
        input.setSelection("@李四".length());
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(" ", input.getText().toString());

        // Two messages are sent, so the wait on a count of 2 covers both before U2's alert flag is
        // read.
        input.getText().append("好的");
        activity.findViewById(R.id.android_base_tvSend).performClick();
        input.setText("再见");
        activity.findViewById(R.id.android_base_tvSend).performClick();
        waitFor(() -> messageCount(group) == 2);
        chat.login(U2);
        // The default "false" applies when nothing is cached; the flag must not have been set.
        assertFalse(Boolean.parseBoolean(BaseAppUtils.getCacheValue("CHAT_ACTION_ALERT" + group, "false")));
    }

    @Test
    public void hiddenMenuActionStaysHiddenWhenMenusCome() throws Exception {
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(false, U2);
        BravivioChatEditLayout edit = activity.findViewById(R.id.android_base_chatEdit);
        EChatMenuEntity menu = new EChatMenuEntity();
        menu.setMenuName("职位");
        menu.setMenuUrl("http://127.0.0.1/job.html");
        // The hide flag is set before the menus arrive; setChatMenus must not show the menu bar,
        // and the text input stays shown.
        edit.setHideMenuAction(true);
        edit.setChatMenus(Collections.singletonList(menu));
        assertEquals(View.GONE, activity.findViewById(R.id.android_base_llChatMenu).getVisibility());
        assertTrue(activity.findViewById(R.id.etContent).isShown());
    }

    @Test
    public void editorAttachedAgainKeepsItsInputFacesAndEvents() throws Exception {
        addFaces("Default");
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(false, U2);
        BravivioChatEditLayout edit = activity.findViewById(R.id.android_base_chatEdit);
        EditText input = activity.findViewById(R.id.etContent);
        input.setText("草稿");
        // Removing the editor and adding it back at the same index runs its detach and attach
        // paths without creating a new one.
        ViewGroup parent = (ViewGroup) edit.getParent();
        int index = parent.indexOfChild(edit);
        parent.removeView(edit);
        parent.addView(edit, index);
        layout(activity);

        assertSame(input, activity.findViewById(R.id.etContent));
        assertEquals("草稿", input.getText().toString());
        // An EventBus action after the reattach must still reach the editor, so its subscription
        // has to survive the detach.
        EventBus.getDefault().post(new Intent().putExtra("EXTRA_DO_ACTION", "CHAT_ACTION_SET_INPUT").putExtra("content", "重新编辑"));
        assertEquals("重新编辑", input.getText().toString());
        ViewPager pages = activity.findViewById(R.id.android_base_viewPager);
        // With one face group the adapter counts 1, and a group added while the editor is attached
        // must raise it to 2.
        assertEquals(1, pages.getAdapter().getCount());
        addFaces("More");
        assertEquals(2, pages.getAdapter().getCount());
    }

    @Test
    public void removingTheLastCollectedFaceKeepsTheOtherFaces() throws Exception {
        addFaces("Default");
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(false, U2);
        activity.findViewById(R.id.android_base_imgFace).performClick();
        // collected from an image, as its "添加为表情" does, then removed from its page by "移除表情"
        BravivioFaceView.addCollectFaceItem(activity, "/sdcard/face.png");
        BravivioFaceView.removeCollectFaceItem(activity, "file:///sdcard/face.png");
        layout(activity);

        ViewPager pages = activity.findViewById(R.id.android_base_viewPager);
        // Only the Default group remains, and its face still inserts its token.
        assertEquals(1, pages.getAdapter().getCount());
        pages.findViewById(R.id.android_base_imgFace).performClick();
        EditText input = activity.findViewById(R.id.etContent);
        assertEquals("[face:file:///android_asset/collect/collect_head.png]", input.getText().toString());
    }

    @Test
    public void heldDeleteStopsWhenItsTouchIsCancelled() throws Exception {
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(false, U2);
        EditText input = activity.findViewById(R.id.etContent);
        input.setText("一二三四五");
        // The caret sits at the end of the five characters, so each delete step removes the last
        // one.
        input.setSelection(5);
        activity.findViewById(R.id.android_base_imgFace).performClick();
        layout(activity);
        View delete = activity.findViewById(R.id.android_base_imgDel);
        // A long press starts repeated deleting, and the idle lets one step run.
        delete.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled touch, not a lift, must stop the repeating; a further second of looper time
        // then removes nothing more.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("一二三四", input.getText().toString());
    }

    @Test
    public void smallFaceGoesIntoTheTextAndIsSent() throws Exception {
        addFaces("Default");
        chat.login(U1);
        BravivioChatActivity activity = chat.openChat(false, U2);

        activity.findViewById(R.id.android_base_imgFace).performClick();
        layout(activity);
        BravivioFaceView faceView = activity.findViewById(R.id.android_base_bravivioFaceView);
        // Face images share the id of the face toggle button, so the lookup is scoped to the face
        // panel.
        ImageView face = faceView.findViewById(R.id.android_base_imgFace);
        face.performClick();
        EditText input = activity.findViewById(R.id.etContent);
        assertEquals("[face:file:///android_asset/collect/collect_head.png]", input.getText().toString());

        activity.findViewById(R.id.android_base_tvSend).performClick();
        waitFor(() -> messageCount(U2) == 1);
        // The sent message keeps the token as plain text in its body.
        EMMessage sent = EMClient.getInstance().chatManager().getConversation(U2).loadMoreMsgFromDB(null, 1).get(0);
        assertEquals("[face:file:///android_asset/collect/collect_head.png]", ((EMTextMessageBody) sent.getBody()).getMessage());
    }
}
