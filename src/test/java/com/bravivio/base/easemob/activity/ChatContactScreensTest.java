/*
 * Robolectric tests that drive the contact screens, the profile actions and the one-to-one chat
 * details as a user taps through them, against the stub backend and chat client that the shared
 * support helpers start. Before each test, setUp creates two accounts, U1 (张三) and U2 (李四), and
 * logs in as U1. Tests call login again to see the other side of a request. They open screens
 * directly with open, or pick up the screen a click started with startedScreen. They then poll
 * with waitFor and waitForText until the asynchronous answers have landed. ProfileActivity loads
 * the user named in its intent into userEntity, and profile waits for that load before any action
 * is called on the screen.
 */
package com.bravivio.base.easemob.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.dao.AppCacheHelper;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.BravivioEContactListView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.bravivio.base.easemob.activity.ContactGroupTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile actions, friend request, new friends, contacts, one-to-one chat details, blacklist —
 * each as its user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatContactScreensTest {

    /**
     * The app's profile screen: the user of AIntent.startUserInfo, loaded from the backend.
     */
    public static class ProfileActivity extends BravivioUserInfoActivity {
        /**
         * The user code is read under the enum constant's name(), the same key profile puts it
         * under. The callback stores data into userEntity without looking at success.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            userCode = getIntent().getStringExtra(AConstant.BravivioUserInfoActivity.EXTRA_USER_CODE.name());
            ERequestHelper.showUserInfo(userCode, new SimpleHttpCallBack<EUserEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String message, EUserEntity data) {
                    super.onCallBackEntity(success, message, data);
                    userEntity = data;
                }
            });
        }
    }

    @Before
    public void setUp() throws Exception {
        // start runs before account and login, which go through the backend and chat client it
        // sets up.
        start();
        account("U1", "张三");
        account("U2", "李四");
        login("U1");
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Returns the profile only once userEntity is set, so callers act on a loaded user rather than
     * on an empty screen.
     */
    private ProfileActivity profile(String userCode) {
        ProfileActivity profile = open(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(AConstant.BravivioUserInfoActivity.EXTRA_USER_CODE.name(), userCode));
        waitFor(() -> profile.userEntity != null);
        return profile;
    }

    /** The logged-in user says hello to userCode, so they have a conversation */
    private void chatWith(String userCode) {
        // The conversation must exist before tests check that a delete removes it, or before they
        // pin it through its ext field.
        EMessage.sendTextMessage(EMMessage.ChatType.Chat, userCode, "你好", null);
        waitFor(() -> EMClient.getInstance().chatManager().getConversation(userCode) != null);
    }

    @Test
    public void friendRequestFromAProfileIsAcceptedAndBothListTheFriend() {
        // addContact starts the request screen. The mark name arrives asynchronously as the peer's
        // own name (李四), and the greeting is prefilled with 我是 plus the sender's name. The mark
        // typed here, 小李, is what U1's list shows for U2 at the end.
        profile("U2").addContact();
        BravivioContactAddActivity request = startedScreen(BravivioContactAddActivity.class);
        EditText greeting = request.findViewById(R.id.android_base_etMessage);
        EditText markName = request.findViewById(R.id.android_base_etMarkName);
        waitFor(() -> "李四".equals(markName.getText().toString()));
        assertEquals("我是张三", greeting.getText().toString());
        markName.setText("小李");
        request.findViewById(R.id.android_base_add_contact).performClick();
        confirm("好友申请已发送", null);
        assertTrue(request.isFinishing());

        // Switching to U2 shows the pending request. Accepting it asks for U2's own mark for U1,
        // answered with 老张.
        login("U2");
        BravivioContactNewActivity requests = open(BravivioContactNewActivity.class);
        waitForText(requests, "我是张三");
        clickText(requests.getWindow().getDecorView(), "接受");
        confirm("添加朋友", "老张");
        waitForText(requests, "已添加");

        // Each side's contact list shows the mark its own user gave: 老张 for U2, 小李 for U1.
        BravivioContactActivity contacts = open(BravivioContactActivity.class);
        waitForText(contacts, "共1位好友");
        assertNotNull(findByText(contacts.getWindow().getDecorView(), "老张"));
        login("U1");
        contacts = open(BravivioContactActivity.class);
        waitForText(contacts, "小李");
    }

    @Test
    public void friendAddedAtOnceShowsInTheOpenContactList() {
        // The contact list is opened first and stays open, so its change from 共0位好友 to 共1位好友 shows
        // that an add reaches a list already on screen.
        BravivioContactActivity contacts = open(BravivioContactActivity.class);
        waitForText(contacts, "共0位好友");
        // EXTRA_JUST_CONTACT turns the request into an immediate add, and the button then reads
        // 立即添加 instead of sending a request.
        BravivioContactAddActivity add = open(BravivioContactAddActivity.class, new Intent(RuntimeEnvironment.getApplication(), BravivioContactAddActivity.class)
                .putExtra(BravivioContactAddActivity.EXTRA_USER_CODE, "U2").putExtra(BravivioContactAddActivity.EXTRA_JUST_CONTACT, true));
        TextView button = add.findViewById(R.id.android_base_add_contact);
        assertEquals("立即添加", button.getText().toString());
        waitFor(() -> "李四".contentEquals(((TextView) add.findViewById(R.id.android_base_etMarkName)).getText()));
        button.performClick();
        confirm("添加成功", null);
        waitForText(contacts, "共1位好友");
    }

    @Test
    public void contactListAttachedAgainShowsOneListThatStillRefreshes() {
        BravivioContactActivity contacts = open(BravivioContactActivity.class);
        waitForText(contacts, "共0位好友");
        BravivioEContactListView list = contacts.findViewById(R.id.android_base_bravivioContactView);
        // The list view is detached and attached again. After idle has run the attach work,
        // exactly one child must remain, so re-attaching builds no second list.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        idle();
        assertEquals(1, list.getChildCount());

        // befriend changes the backend only. The posted CHAT_ACTION_REFRESH_CONTACT string is what
        // makes the re-attached list reload and show 共1位好友.
        befriend("U2", "老李");
        EventBus.getDefault().post("CHAT_ACTION_REFRESH_CONTACT");
        waitForText(contacts, "共1位好友");
    }

    @Test
    public void profileOpensTheChatAndDeletesTheFriendWithIt() {
        befriend("U2", "老李");
        chatWith("U2");
        ProfileActivity profile = profile("U2");
        // The starts list records started intents. The last one must be the chat screen's action,
        // with the peer's code as the conversation id.
        profile.sendMessage();
        assertEquals("BravivioChatActivity", starts.get(starts.size() - 1).getAction());
        assertEquals("U2", starts.get(starts.size() - 1).getStringExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name()));

        // The confirm text uses the mark name 老李. The test waits for the friend row to go before
        // the success dialog, and the conversation made by chatWith must be gone as well.
        profile.deleteContact();
        confirm("将联系人老李删除", null);
        waitFor(() -> tables().friend("U1", "U2") == null);
        confirm("删除成功", null);
        assertTrue(profile.isFinishing());
        assertNull(EMClient.getInstance().chatManager().getConversation("U2"));
    }

    @Test
    public void chatDetailsRenameThePeerPinTheChatAndKeepItsBackground() {
        befriend("U2", "老李");
        chatWith("U2");
        AIntent.startChatContact(RuntimeEnvironment.getApplication(), "U2");
        BravivioChatContactDetailsActivity details = startedScreen(BravivioChatContactDetailsActivity.class);
        TextView markName = details.findViewById(R.id.android_base_tvMarkName);
        // The mark row fills in asynchronously from the friend entry that befriend created.
        waitFor(() -> "老李".contentEquals(markName.getText()));

        // the peer as the chat has it: the answer, kept for next time
        List<String> names = new ArrayList<>();
        SimpleHttpCallBack<List<ETargetEntity>> target = new SimpleHttpCallBack<List<ETargetEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<ETargetEntity> data) {
                super.onCallBackEntity(success, message, data);
                names.add(data.get(0).getName());
            }
        };
        ERequestHelper.showTargets(details, "U2", target);
        // Waiting for a non-cached answer makes sure the peer has been stored for next time. After
        // the rename, the first answer, which may come from that store, must already carry 李哥.
        waitFor(() -> names.size() > 0 && !target.isCacheData);

        details.findViewById(R.id.android_base_llMarkName).performClick();
        confirm("设置备注", "李哥");
        waitFor(() -> "李哥".contentEquals(markName.getText()));
        assertEquals("李哥", tables().friend("U1", "U2").markName);
        // what was kept of the peer went with the old name
        names.clear();
        ERequestHelper.showTargets(details, "U2", target);
        waitFor(() -> names.size() > 0);
        assertEquals("李哥", names.get(0));

        // Tapping the pin row checks the switch and writes an ext field starting with TOP onto the
        // conversation.
        details.findViewById(R.id.android_base_llTop).performClick();
        assertTrue(((Switch) details.findViewById(R.id.android_base_switchTop)).isChecked());
        assertTrue(EMClient.getInstance().chatManager().getConversation("U2").getExtField().startsWith("TOP"));

        // the album's pick, asked for with the "SetChatBg" tag, reaches this screen
        EventBus.getDefault().post(new Intent().putExtra("EXTRA_DO_ACTION", "SetChatBg")
                .putExtra(AConstant.BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH.name(), "/sdcard/bg.jpg"));
        // idle delivers the posted intent to the screen's subscriber. The background is cached
        // under the conversation id followed by ChatBg.
        idle();
        assertEquals("/sdcard/bg.jpg", AppCacheHelper.getCache("U2ChatBg").getCacheContent());
    }

    @Test
    public void chatDetailsOfAUserThatFailsToLoadIgnoreTheUserRows() {
        // U9 has no account, so loading fails and the details screen shows 该用户不存在！.
        AIntent.startChatContact(RuntimeEnvironment.getApplication(), "U9");
        BravivioChatContactDetailsActivity details = startedScreen(BravivioChatContactDetailsActivity.class);
        confirm("该用户不存在！", null);

        // With no user loaded, the QR code, head and mark rows must neither start a screen nor
        // close this one.
        for (int row : new int[]{R.id.android_base_llQRCode, R.id.android_base_imgHead, R.id.android_base_llMarkName}) {
            details.findViewById(row).performClick();
            idle();
        }
        assertNull(shadowOf(details).getNextStartedActivity());
        assertFalse(details.isFinishing());
    }

    @Test
    public void blacklistedUserIsTakenOffTheBlacklist() {
        // The one-element array lets the lambda read what the callback set. The wait ends only
        // once the backend has accepted the add.
        final boolean[] added = new boolean[1];
        ERequestHelper.addBlack("U1", "U2", new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String message, Object data) {
                super.onCallBack(success, message, data);
                added[0] = success;
            }
        });
        waitFor(() -> added[0]);
        BravivioBlackActivity black = open(BravivioBlackActivity.class);
        waitForText(black, "李四");
        // A long press on the blacklisted row opens a dialog whose 从黑名单中移出 item sends the removal.
        // Success is shown as a toast, the stub's blacks table empties, and the row leaves the
        // list.
        longClickText(black.getWindow().getDecorView(), "李四");
        clickText(waitForDialog("从黑名单中移出").getWindow().getDecorView(), "从黑名单中移出");
        waitFor(() -> "移出成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tables().blacks.isEmpty());
        assertNull(findByText(black.getWindow().getDecorView(), "李四"));
    }
}
