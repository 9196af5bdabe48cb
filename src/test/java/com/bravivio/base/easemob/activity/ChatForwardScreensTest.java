/*
 * Robolectric tests of the collections, forward, share-from-another-app and group or friend picker
 * screens, run as a user would tap through them. setUp creates U1, U2 and U3, logs in as U1, makes
 * U2 (老李) and U3 (老王) U1's friends, and registers the test on EventBus. onEvent keeps the last
 * intent tagged Forward in forwardResult, the result the forward screen posts. Both collect
 * helpers serialise a message the way the chat's 收藏 does and store it through the backend.
 * forwardToOldWang drives a forward screen that has already been started through to sending to 老王.
 * The support list sent collects every chat message sent, so tests count and index into it.
 */
package com.bravivio.base.easemob.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.activity.BravivioOpenShareActivity;
import com.bravivio.stub.backend.chat.TargetHandlers;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.bravivio.base.easemob.activity.ContactGroupTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Collections, forward (also of another app's share), pick groups (with pick friends) — as the
 * user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatForwardScreensTest {

    /**
     * Stays null until a Forward-tagged intent is posted. Tests that read it depend on the forward
     * screen having posted one.
     */
    private Intent forwardResult;

    @Subscribe
    public void onEvent(Intent intent) {
        // Other intents posted on the bus, such as other EXTRA_DO_ACTION tags, are ignored.
        if ("Forward".equals(intent.getStringExtra("EXTRA_DO_ACTION"))) {
            forwardResult = intent;
        }
    }

    /** The forward screen that was started sends its message to the friend 老王, picked as a new chat */
    private BravivioForwardActivity forwardToOldWang() {
        // The path is new chat, then the contact picker, then 老王, then OK, then 发送 in the 发送给
        // dialog. The forward screen is returned so callers can check that it finishes.
        BravivioForwardActivity forward = startedScreen(BravivioForwardActivity.class);
        forward.findViewById(R.id.android_base_new_chat).performClick();
        BravivioSelectContactActivity picker = startedScreen(BravivioSelectContactActivity.class);
        waitForText(picker, "老王");
        clickText(picker.getWindow().getDecorView(), "老王");
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        waitForDialog("发送给").findViewById(R.id.android_base_send).performClick();
        return forward;
    }

    /** The message is collected from the chat with target, as the chat's 收藏 does */
    private static void collect(String target, EMMessage message) {
        // The entity is built from the message's JSON and then given message.ext(). That entity's
        // JSON is what addCollection stores under target.
        EMessageEntity collected = EMessageEntity.objectFromData(JSON.toJSONString(message));
        collected.setExt(message.ext());
        // The one-element array lets the lambda record success. The wait ends only once the
        // backend has stored the collection.
        final boolean[] done = new boolean[1];
        ERequestHelper.addCollection(target, JSON.toJSONString(collected), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String msg, Object data) {
                super.onCallBack(success, msg, data);
                done[0] = success;
            }
        });
        waitFor(() -> done[0]);
    }

    @Before
    public void setUp() throws Exception {
        start();
        account("U1", "张三");
        account("U2", "李四");
        account("U3", "王五");
        login("U1");
        befriend("U2", "老李");
        befriend("U3", "老王");
        // Registering here lets onEvent receive what the forward screen posts during the test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        stop();
    }

    /** The text, sent in the chat with U2, is collected, as the chat's 收藏 does */
    private void collect(String text) {
        // sent.get(0) is this message only when nothing was sent before in the test, so this
        // helper suits a single first collect.
        EMessage.sendTextMessage(EMMessage.ChatType.Chat, "U2", text, null);
        waitFor(() -> !sent.isEmpty());
        collect("U2", sent.get(0));
    }

    @Test
    public void collectedMessageIsForwardedFromTheCollectionsToAPickedFriend() {
        collect("明早八点出发");

        BravivioCollectionActivity collections = open(BravivioCollectionActivity.class);
        waitForText(collections, "明早八点出发");
        collections.findViewById(R.id.android_base_llItem).performClick();
        BravivioForwardActivity forward = forwardToOldWang();

        // Two sends: the collected original and the forward. The forwarded copy goes to U3 and
        // carries the forwarder's code U1 in its forward attribute.
        waitFor(() -> sent.size() == 2);
        assertTrue(forward.isFinishing());
        assertEquals("转发成功！", ShadowToast.getTextOfLatestToast());
        EMMessage forwarded = sent.get(1);
        assertEquals("U3", forwarded.getTo());
        assertEquals("明早八点出发", ((EMTextMessageBody) forwarded.getBody()).getMessage());
        assertEquals("U1", forwarded.getStringAttribute("forward", null));
        assertTrue(forwardResult.getBooleanExtra("Forward", false));
    }

    @Test
    public void collectionsMultiSelectOpensAgainAfterItClosed() {
        collect("明早八点出发");
        BravivioCollectionActivity collections = open(BravivioCollectionActivity.class);
        waitForText(collections, "明早八点出发");
        // Two rounds: 更多 opens multi-select, and 转发 with nothing picked closes the bar. The second
        // round passes only if 更多 opens the bar again, because waitForDialog must find both
        // dialogs each time.
        for (int i = 0; i < 2; i++) {
            longClickText(collections.getWindow().getDecorView(), "明早八点出发");
            clickText(waitForDialog("更多").getWindow().getDecorView(), "更多");
            // an action with nothing picked closes the bar
            clickText(waitForDialog("转发").getWindow().getDecorView(), "转发");
        }
    }

    /** Single-check pick, as the chat's user card opens it: a second pick replaces the first */
    @Test
    public void singleCheckPickerReturnsTheLastPickedFriendOnly() {
        BravivioSelectContactActivity picker = open(BravivioSelectContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BravivioSelectContactActivity.class).putExtra("EXTRA_SINGLE_CHECK", true));
        waitForText(picker, "老王");
        clickText(picker.getWindow().getDecorView(), "老李");
        // The layout pass lets the list redraw its checks before the second tap. The result must
        // then hold only U3, the later pick.
        ChatScreenTestSupport.layout(picker);
        clickText(picker.getWindow().getDecorView(), "老王");
        ChatScreenTestSupport.layout(picker);
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        assertArrayEquals(new String[]{"U3"}, shadowOf(picker).getResultIntent().getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE));
    }

    @Test
    public void groupPickerShowsThePreselectedGroupChecked() throws Exception {
        String code = group("周末爬山", "U2");
        BravivioSelectChatGroupActivity picker = open(BravivioSelectChatGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BravivioSelectChatGroupActivity.class).putExtra(BravivioSelectChatGroupActivity.EXTRA_CHECKED, new String[]{code}));
        waitForText(picker, "周末爬山");
        assertTrue(((CheckBox) picker.findViewById(R.id.android_base_checkBox)).isChecked());
    }

    @Test
    public void collectedFileIsForwardedWithItsSecret() throws Exception {
        // A real file is written so createFileSendMessage has something to point at. The remote
        // URL points at the stub server.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "简历.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4".getBytes("UTF-8"));
        }
        // a file as the chat server hands it out: where it is and the secret to fetch it with
        EMMessage message = EMMessage.createFileSendMessage(file.getPath(), "U2");
        ((EMNormalFileMessageBody) message.getBody()).setRemoteUrl(server().getBaseUrl() + "files/简历.pdf");
        ((EMNormalFileMessageBody) message.getBody()).setSecret("s-42");
        collect("U2", message);

        BravivioCollectionActivity collections = open(BravivioCollectionActivity.class);
        waitForText(collections, "简历.pdf");
        collections.findViewById(R.id.android_base_llItem).performClick();
        forwardToOldWang();

        // The collected message was built but never sent, so the only send is the forward. It must
        // keep the secret s-42.
        waitFor(() -> sent.size() == 1);
        assertEquals("U3", sent.get(0).getTo());
        assertEquals("s-42", ((EMNormalFileMessageBody) sent.get(0).getBody()).getSecret());
    }

    /** Rows scrolled on to other collections before their sender was named show the new sender */
    @Test
    public void lateSenderNameStaysOffRowsScrolledOnToOtherCollections() {
        // Collections 1 to 15 belong to U3 (老王) and 16 to 20 to U2 (老李). With the newest at the
        // top, the first rows on screen are U2's.
        for (int i = 1; i <= 20; i++) {
            String target = i <= 15 ? "U3" : "U2";
            collect(target, EMMessage.createTxtSendMessage("第" + i + "条", target));
        }
        // the server is slow to name U2, whose collections are the newest, at the top
        final CountDownLatch slow = new CountDownLatch(1);
        // TargetHandlers answers as the stub normally does. The registered route holds back only
        // requests whose first code is U2, until the latch is released.
        final TargetHandlers targets = new TargetHandlers(server().getStore(), tables());
        server().register("slow/showTargets", request -> {
            if ("U2".equals(request.param("code[0]"))) {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return targets.showTargets(request);
        });
        String showTargetsUrl = ERequestHelper.showTargetsUrl;
        // The old URL is kept and restored in the finally block, so later tests use the normal
        // route again.
        ERequestHelper.showTargetsUrl = server().getBaseUrl() + "slow/showTargets";
        try {
            BravivioCollectionActivity collections = open(BravivioCollectionActivity.class);
            View list = collections.getWindow().getDecorView();
            waitForText(collections, "第20条");
            BravivioRecyclerView<?> rows = collections.findViewById(R.id.android_base_bravivioRecyclerView);
            // Position 19 is the 20th and last row, 第1条, so the visible rows are now U3's. 老王 can
            // show there while U2's answer is still held.
            rows.getSuperRecyclerView().scrollToPosition(19);
            ChatScreenTestSupport.layout(collections);
            waitForText(collections, "老王");
            assertNull("only U3's collections show", findByText(list, "第16条"));

            // Releasing the latch lets U2's late answer arrive. The fixed 500 ms wait gives it
            // time, and 老李 must still not appear on the rows that now hold U3's collections.
            slow.countDown();
            final long until = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > until);
            assertNull(findByText(list, "老李"));
        } finally {
            ERequestHelper.showTargetsUrl = showTargetsUrl;
        }
    }

    @Test
    public void pickedGroupsAndFriendsComeWithANameAndHeadEach() throws Exception {
        String hiking = group("周末爬山", "U2");
        String running = group("晨跑", "U3");
        // two groups with the same head image, two friends without one
        tables().groups.get(running).image = tables().groups.get(hiking).image;
        server().getStore().accounts.get("U2").remove("userHeadImg");
        server().getStore().accounts.get("U3").remove("userHeadImg");

        BravivioSelectChatGroupActivity groups = open(BravivioSelectChatGroupActivity.class);
        waitForText(groups, "晨跑");
        clickText(groups.getWindow().getDecorView(), "周末爬山");
        clickText(groups.getWindow().getDecorView(), "晨跑");
        shadowOf(groups).clickMenuItem(R.id.android_base_ok);
        Intent picked = shadowOf(groups).getResultIntent();
        // Names are looked up by each code's index, because the result arrays must line up with
        // the codes while their order is not fixed.
        List<String> codes = Arrays.asList(picked.getStringArrayExtra(BravivioSelectChatGroupActivity.RESULT_CHECKED_GROUP_CODE));
        String[] names = picked.getStringArrayExtra(BravivioSelectChatGroupActivity.RESULT_CHECKED_GROUP_NAME);
        assertEquals("周末爬山", names[codes.indexOf(hiking)]);
        assertEquals("晨跑", names[codes.indexOf(running)]);
        assertEquals(2, picked.getStringArrayExtra(BravivioSelectChatGroupActivity.RESULT_CHECKED_GROUP_HEAD).length);

        BravivioSelectContactActivity friends = open(BravivioSelectContactActivity.class);
        waitForText(friends, "老王");
        clickText(friends.getWindow().getDecorView(), "老李");
        clickText(friends.getWindow().getDecorView(), "老王");
        shadowOf(friends).clickMenuItem(R.id.android_base_ok);
        picked = shadowOf(friends).getResultIntent();
        codes = Arrays.asList(picked.getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE));
        names = picked.getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_NAME);
        assertEquals("老李", names[codes.indexOf("U2")]);
        assertEquals("老王", names[codes.indexOf("U3")]);
        assertEquals(2, picked.getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_HEAD).length);
    }

    @Test
    public void severalMessagesGoToAPickedGroupWithANote() throws Exception {
        String code = group("周末爬山", "U2");
        ArrayList<EMMessage> messages = new ArrayList<>();
        for (String text : new String[]{"第一条", "第二条"}) {
            // The messages are addressed to NONE and carry the action attribute text. The forward
            // screen sends them to the picked group instead.
            EMMessage message = EMMessage.createTxtSendMessage(text, "NONE");
            message.setAttribute("action", "text");
            messages.add(message);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(BravivioForwardActivity.EXTRA_MULTI_MESSAGE, messages);
        BravivioForwardActivity forward = open(BravivioForwardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BravivioForwardActivity.class).putExtras(bundle));

        forward.findViewById(R.id.android_base_new_chat_group).performClick();
        BravivioSelectChatGroupActivity picker = startedScreen(BravivioSelectChatGroupActivity.class);
        waitForText(picker, "周末爬山");
        clickText(picker.getWindow().getDecorView(), "周末爬山");
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        // The panel counts the messages, 共2条消息, and its note field adds a third text.
        Dialog panel = waitForDialog("共2条消息");
        ((EditText) panel.findViewById(R.id.android_base_etTip)).setText("大家看看");
        panel.findViewById(R.id.android_base_send).performClick();

        // Three sends, the two messages and the note, all go to the group as GroupChat.
        // containsAll leaves their order open, and the group's conversation stores all three.
        waitFor(() -> sent.size() == 3);
        assertFalse("the panel closes", panel.isShowing());
        assertTrue(forward.isFinishing());
        List<String> texts = new ArrayList<>();
        for (EMMessage message : sent) {
            assertEquals(code, message.getTo());
            assertEquals(EMMessage.ChatType.GroupChat, message.getChatType());
            texts.add(((EMTextMessageBody) message.getBody()).getMessage());
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("第一条", "第二条", "大家看看")));
        assertEquals(3, EMClient.getInstance().chatManager().getConversation(code).loadMoreMsgFromDB(null, 20).size());
    }

    /** A text another app shares goes to a picked friend, and that app hears so */
    @Test
    public void anotherAppsShareGoesToAPickedFriend() {
        // The placeholder app ids are enough here, and the listener this sets up is cleared at the
        // end so later tests do not see it.
        LConfig.initConfig(RuntimeEnvironment.getApplication(), server().getBaseUrl(), "WX_APP_ID_PLACEHOLDER", "QQ_APP_ID_PLACEHOLDER");
        HashMap<String, String> share = new HashMap<>();
        share.put("type", "text");
        share.put("content", "周六招聘会");
        Intent intent = LinkScreenTestSupport.openFromApp(server(), BravivioOpenShareActivity.class).putExtra("share", share);
        ActivityController<BravivioOpenShareActivity> openShare = Robolectric.buildActivity(BravivioOpenShareActivity.class, intent).setup();
        // The wait ends when the share screen has started the forward screen. The pause and resume
        // after it must neither check again nor share again.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // the user comes back to it from another app: it neither checks nor shares again
        openShare.pause().resume();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        forwardToOldWang();

        waitFor(() -> sent.size() == 1);
        assertEquals("U3", sent.get(0).getTo());
        assertEquals("周六招聘会", ((EMTextMessageBody) sent.get(0).getBody()).getMessage());
        // The calling app hears success with 用户分享成功！, and after the forward nothing further is
        // started.
        Intent answer = LinkScreenTestSupport.appAnswer();
        assertTrue(answer.getBooleanExtra("success", false));
        assertEquals("用户分享成功！", answer.getStringExtra("message"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        LConfig.setOnBravivioAuthorizationListener(null);
    }

    /** Another app's share without its data, or of no type, starts nothing */
    @Test
    public void anotherAppsShareWithoutItsDataStartsNothing() {
        LConfig.initConfig(RuntimeEnvironment.getApplication(), server().getBaseUrl(), "WX_APP_ID_PLACEHOLDER", "QQ_APP_ID_PLACEHOLDER");
        Intent intent = LinkScreenTestSupport.openFromApp(server(), BravivioOpenShareActivity.class).putExtra("from", "jobs");
        // The first intent has no share and the second has a share without a type. Each screen is
        // waited on until 示例招聘 shows, and neither starts an activity.
        waitForText(Robolectric.buildActivity(BravivioOpenShareActivity.class, intent).setup().get(), "示例招聘");
        HashMap<String, String> share = new HashMap<>();
        share.put("content", "周六招聘会");
        waitForText(Robolectric.buildActivity(BravivioOpenShareActivity.class, intent.putExtra("share", share)).setup().get(), "示例招聘");

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        LConfig.setOnBravivioAuthorizationListener(null);
    }

    @Test
    public void forwardWithoutAMessageSaysSoAndCloses() {
        BravivioForwardActivity forward = open(BravivioForwardActivity.class);
        // With neither extra, the screen shows a dialog that names both extras and then closes.
        // The default true in the check means the posted Forward flag must really be false, and
        // forwardResult must have been posted.
        confirm("参数EXTRA_MESSAGE或EXTRA_MULTI_MESSAGE", null);
        assertTrue(forward.isFinishing());
        assertFalse(forwardResult.getBooleanExtra("Forward", true));
    }
}
