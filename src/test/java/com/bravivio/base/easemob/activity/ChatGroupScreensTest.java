/*
 * Drives the group screens through Robolectric as a user would. setUp puts three accounts and two
 * friendships on the backend replacement. Each test then opens a screen, taps views and menu
 * items, and checks both what the screen shows and the rows the backend tables hold. A screen
 * started by a tap is picked up with startedScreen, and returnResult hands its result back so that
 * a picker's answer reaches the screen that asked for it. Server answers arrive asynchronously, so
 * checks that depend on one poll with waitFor or waitForText instead of asserting at once.
 */
package com.bravivio.base.easemob.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.activity.image.BravivioAlbumActivity;
import com.bravivio.android.base.activity.image.BravivioCropImageActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.listener.OnBravivioDataListListener;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.BravivioEGroupListView;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.bravivio.base.easemob.activity.ContactGroupTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Group list, create group, pick friends, group details, group members, admins, mute list,
 * notice editor — each as its user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupScreensTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the same point: U1 is logged in, and U2 and U3 are friends shown
        // under the mark names 老李 and 老王. Those are the names the tests search the screens for.
        start();
        account("U1", "张三");
        account("U2", "李四");
        account("U3", "王五");
        login("U1");
        befriend("U2", "老李");
        befriend("U3", "老王");
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test, even a failed one, so the next setUp begins again from
        // start().
        stop();
    }

    @Test
    public void groupCreatedFromTheTaggedListWithPickedMembersOpensItsChat() throws Exception {
        // The EXTRA_TAG on the list's Intent decides what the new group is stored under; the test
        // ends by checking that the group's tag is 工作.
        Intent list = new Intent(RuntimeEnvironment.getApplication(), BravivioChatGroupActivity.class)
                .putExtra(AConstant.BravivioChatGroupActivity.EXTRA_TAG.name(), "工作");
        BravivioChatGroupActivity groups = open(BravivioChatGroupActivity.class, list);
        // The add menu item on the list starts the create screen, and startedScreen gives back
        // that started activity so the test can drive it.
        shadowOf(groups).clickMenuItem(R.id.android_base_add);
        BravivioChatGroupCreateActivity create = startedScreen(BravivioChatGroupCreateActivity.class);

        // members: the friend picker, answered to the screen that asked
        create.findViewById(R.id.android_base_llusers).performClick();
        // Tapping the users row opened the friend picker. waitForText polls until the picker's
        // list has loaded 老李, U2's mark name.
        BravivioSelectContactActivity picker = startedScreen(BravivioSelectContactActivity.class);
        waitForText(picker, "老李");
        clickText(picker.getWindow().getDecorView(), "老李");
        // The ok item finishes the picker with its result. Robolectric does not deliver that
        // result by itself, so returnResult passes it to the create screen, which then shows the
        // picked mark name.
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        assertTrue(picker.isFinishing());
        returnResult(create, picker);
        assertEquals("老李", ((TextView) create.findViewById(R.id.android_base_tvCheckUser)).getText().toString());

        // head: the album's pick goes to the crop screen, whose result becomes the head
        create.findViewById(R.id.android_base_llhead).performClick();
        // The head row starts the album first; the album and the crop screen answer by EventBus
        // Intents, not by activity results.
        assertEquals(BravivioAlbumActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        // Three bytes are enough for the head file, since the test only follows its path through
        // the album and the crop screen.
        File head = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(head)) {
            out.write(new byte[]{1, 2, 3});
        }
        // EXTRA_DO_ACTION names the screen that is answering. The album's answer makes the create
        // screen start the crop screen with the same path, and the crop screen's answer then sets
        // the head.
        EventBus.getDefault().post(new Intent().putExtra("EXTRA_DO_ACTION", "BravivioAlbumActivity")
                .putExtra(BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH, head.getAbsolutePath()));
        assertEquals(head.getAbsolutePath(), shadowOf(create).getNextStartedActivity().getStringExtra(BravivioCropImageActivity.EXTRA_IMAGE_PATH));
        EventBus.getDefault().post(new Intent().putExtra("EXTRA_DO_ACTION", "BravivioCropImageActivity")
                .putExtra(BravivioCropImageActivity.RESULT_IMAGE_PATH, head.getAbsolutePath()));

        ((EditText) create.findViewById(R.id.android_base_etName)).setText("周末爬山");
        ((EditText) create.findViewById(R.id.android_base_etDetails)).setText("每周六早上八点");
        // Ok sends the create request. The screen finishes and shows its toast only after the
        // server answers, hence the wait.
        create.findViewById(R.id.android_base_ok).performClick();
        waitFor(create::isFinishing);
        assertEquals("群组创建成功！", ShadowToast.getTextOfLatestToast());

        // the list heard of the new group; tapping it opens the group chat
        waitForText(groups, "周末爬山");
        // The list learned of the new group without being reopened. Tapping its row starts the
        // chat through AIntent, so the chat's Intent is the newest one in starts rather than a
        // started activity.
        clickText(groups.getWindow().getDecorView(), "周末爬山");
        Intent chat = starts.get(starts.size() - 1);
        assertEquals("BravivioChatActivity", chat.getAction());
        String code = chat.getStringExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name());
        // Chat type 1 is expected for a group chat. The conversation id is the group's code, which
        // looks up the backend row: its tag comes from the list's extra, and its members are the
        // creator U1 and the picked U2.
        assertEquals(1, chat.getIntExtra(AConstant.BravivioChatActivity.EXTRA_CHAT_TYPE.name(), -1));
        assertEquals("工作", tables().groups.get(code).tag);
        assertEquals("[U1, U2]", tables().groups.get(code).members.keySet().toString());
    }

    /** Group list with a listener that gives the group rows its own layout and draws them */
    @Test
    public void groupRowsInTheListenersOwnLayoutAreDrawnByIt() throws Exception {
        // The group is put on the backend before the list opens, so the list's first load finds
        // it.
        group("周末爬山", "U2");
        BravivioChatGroupActivity groups = open(BravivioChatGroupActivity.class);
        BravivioEGroupListView list = groups.findViewById(R.id.android_base_bravivioGroupView);
        // The listener chooses the row layout in getItemViewLayout and fills it in onRenderView.
        // The 群： prefix in the checked text shows that the row was drawn by the listener and not
        // by the list's own rendering.
        list.setOnBravivioDataListListener(new OnBravivioDataListListener<EChatGroupEntity>() {
            @Override
            public boolean onRenderView(EChatGroupEntity group, int index, int viewType, BravivioViewHolder holder) {
                holder.setTextView(com.bravivio.android.base.R.id.android_base_tvInfo, "群：" + group.getCgroupName());
                return true;
            }

            @Override
            public int getItemViewLayout(EChatGroupEntity group, int index, int viewType) {
                return com.bravivio.android.base.R.layout.android_base_item_bottom_info;
            }
        });
        // The list is reloaded from page 1 after the listener is set, so that its rows are bound
        // through the listener.
        list.getRecyclerView().loadData(1);
        waitForText(groups, "群：周末爬山");
    }

    @Test
    public void ownerAddsAFriendFromTheDetailsAndTheFriendIsToldOfTheGroup() throws Exception {
        // The title shows the member count in full-width brackets, and 2 means U1 and U2. The
        // button text 解散本群 (dissolve the group) is what the owner is expected to see, where a
        // member sees 删除并退出.
        String code = group("周末爬山", "U2");
        BravivioChatGroupInfoActivity info = openGroupScreen(BravivioChatGroupInfoActivity.class, code);
        waitFor(() -> "周末爬山（2）".contentEquals(info.getTitle()));
        assertEquals("解散本群", ((TextView) info.findViewById(R.id.android_base_delete)).getText().toString());

        // The add cell opens the friend picker for this group. 老李 (U2) is already a member and is
        // left out, so 老王 is the one to pick.
        info.findViewById(R.id.android_base_add_flItem).performClick();
        BravivioSelectContactActivity picker = startedScreen(BravivioSelectContactActivity.class);
        waitForText(picker, "老王");
        assertNull("members are not offered", findByText(picker.getWindow().getDecorView(), "老李"));
        clickText(picker.getWindow().getDecorView(), "老王");
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        // The count reaches 3 once the server has added U3.
        waitFor(() -> "周末爬山（3）".contentEquals(info.getTitle()));

        // the join notice goes to the friend, one to one
        waitFor(() -> !sent.isEmpty());
        // The join notice is a command message sent one to one to the new member, not to the group
        // conversation.
        EMMessage notice = sent.get(0);
        assertEquals("CHAT_JOIN_GROUP", ((EMCmdMessageBody) notice.getBody()).action());
        assertEquals(EMMessage.ChatType.Chat, notice.getChatType());
        final List<EMMessage> told = new ArrayList<>();
        // The listener is registered while U1 is still logged in. The assertion right after
        // login("U3") expects the command to have arrived during that login, and its groupId
        // attribute names the group the friend was added to.
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
                told.addAll(messages);
            }
        });
        login("U3");
        assertEquals(1, told.size());
        assertEquals(code, told.get(0).getStringAttribute("groupId", null));
    }

    @Test
    public void memberSeesNoManagementAndReadsTheNoticeOnly() throws Exception {
        String code = group("周末爬山", "U2");
        // U2 logs in after the group is made, so the screens open for a plain member.
        login("U2");
        BravivioChatGroupInfoActivity info = openGroupScreen(BravivioChatGroupInfoActivity.class, code);
        waitFor(() -> "周末爬山（2）".contentEquals(info.getTitle()));
        // For a member, the admins, mute and mute-all rows are hidden. The remove cell is not in
        // the grid at all while the add cell stays, and the bottom button reads leave rather than
        // dissolve.
        for (int id : new int[]{R.id.android_base_llAdmins, R.id.android_base_llMute, R.id.android_base_llAllMute}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        assertNull("no remove cell", info.findViewById(R.id.android_base_del_flItem));
        assertNotNull(info.findViewById(R.id.android_base_add_flItem));
        assertEquals("删除并退出", ((TextView) info.findViewById(R.id.android_base_delete)).getText().toString());

        // For a member, the details row opens the text editor read-only: the notice text shows,
        // and both the edit box and the confirm bar are gone.
        info.findViewById(R.id.android_base_llDetails).performClick();
        BravivioTextEditorActivity notice = startedScreen(BravivioTextEditorActivity.class);
        assertEquals("查看群公告", notice.getTitle().toString());
        assertEquals("周末爬山的介绍", ((TextView) notice.findViewById(R.id.android_base_tvContent)).getText().toString());
        assertEquals(View.GONE, notice.findViewById(R.id.android_base_etContent).getVisibility());
        assertEquals(View.GONE, notice.findViewById(R.id.android_base_confirm_container).getVisibility());
    }

    @Test
    public void ownerPublishesTheNoticeFromTheEditor() throws Exception {
        String code = group("周末爬山", "U2");
        BravivioChatGroupInfoActivity info = openGroupScreen(BravivioChatGroupInfoActivity.class, code);
        waitFor(() -> "周末爬山（2）".contentEquals(info.getTitle()));
        info.findViewById(R.id.android_base_llDetails).performClick();
        BravivioTextEditorActivity editor = startedScreen(BravivioTextEditorActivity.class);
        // For the owner the same editor is titled for publishing, and the edit box is usable.
        assertEquals("发布群公告", editor.getTitle().toString());
        ((EditText) editor.findViewById(R.id.android_base_etContent)).setText("改到九点集合");
        // Confirm finishes the editor at once. Saving the details and sending the group message
        // happen afterwards, so the wait covers both the stored details and the sent list.
        editor.findViewById(R.id.android_base_confirm).performClick();
        assertTrue(editor.isFinishing());

        waitFor(() -> "改到九点集合".equals(tables().groups.get(code).details) && !sent.isEmpty());
        assertEquals("改到九点集合", ((TextView) info.findViewById(R.id.android_base_tvDetails)).getText().toString());
        // The notice also goes to the group as a text message, addressed to the group's code and
        // prefixed by 群公告： and a blank line.
        assertEquals("群公告：\n\n改到九点集合", ((EMTextMessageBody) sent.get(0).getBody()).getMessage());
        assertEquals(code, sent.get(0).getTo());
    }

    @Test
    public void memberPickedInTheMemberListBecomesAdminAndIsRemovedAgain() throws Exception {
        // The group holds U1, U2 and U3 with no admins yet, as the count of 0 shows.
        String code = group("周末爬山", "U2", "U3");
        BravivioChatGroupInfoActivity info = openGroupScreen(BravivioChatGroupInfoActivity.class, code);
        waitFor(() -> "周末爬山（3）".contentEquals(info.getTitle()));
        info.findViewById(R.id.android_base_llAdmins).performClick();
        BravivioChatGroupAdminsActivity admins = startedScreen(BravivioChatGroupAdminsActivity.class);
        waitFor(() -> "群管理员（0）".contentEquals(admins.getTitle()));

        // The add item opens the member list in picking mode, titled 选择成员.
        shadowOf(admins).clickMenuItem(R.id.android_base_add);
        BravivioChatGroupUsersActivity members = startedScreen(BravivioChatGroupUsersActivity.class);
        assertEquals("选择成员", members.getTitle().toString());
        waitForText(members, "老王");
        // the owner can't be picked
        clickText(members.getWindow().getDecorView(), "张三（群主）");
        clickText(members.getWindow().getDecorView(), "老王");
        shadowOf(members).clickMenuItem(R.id.android_base_ok);
        // Only U3 comes back in RESULT_USER_CODE, even though the owner's row was tapped first, so
        // the owner's tap selected nothing.
        assertArrayEquals(new String[]{"U3"}, shadowOf(members).getResultIntent().getStringArrayExtra(BravivioChatGroupUsersActivity.RESULT_USER_CODE));
        // The member list's result is handed to the admins screen, which sends the add-admin
        // request. On the backend, role 1 marks an admin and role 0 a plain member.
        returnResult(admins, members);
        waitFor(() -> "群管理员（1）".contentEquals(admins.getTitle()));
        assertEquals(1, tables().groups.get(code).members.get("U3").role);

        waitForText(admins, "老王");
        // A long press on an admin row opens a dialog whose 移除管理员 item removes the admin, which
        // brings the role back to 0.
        longClickText(admins.getWindow().getDecorView(), "老王");
        clickText(waitForDialog("移除管理员").getWindow().getDecorView(), "移除管理员");
        waitFor(() -> "群管理员（0）".contentEquals(admins.getTitle()));
        assertEquals(0, tables().groups.get(code).members.get("U3").role);
    }

    @Test
    public void mutedMemberIsUnmutedFromTheMuteList() throws Exception {
        String code = group("周末爬山", "U2");
        final boolean[] muted = new boolean[1];
        // The mute is set through ERequestHelper directly rather than through a screen. The
        // callback's flag lets the test wait for the server before it opens the mute list.
        ERequestHelper.addMute(code, new String[]{"U2"}, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String message, Object data) {
                super.onCallBack(success, message, data);
                muted[0] = success;
            }
        });
        waitFor(() -> muted[0]);
        BravivioChatGroupMuteActivity mute = openGroupScreen(BravivioChatGroupMuteActivity.class, code);
        waitFor(() -> "群禁言（1）".contentEquals(mute.getTitle()));
        waitForText(mute, "老李");
        // A long press and then 取消禁言 lift the mute: the title count drops to 0 and the backend
        // row's mute flag clears.
        longClickText(mute.getWindow().getDecorView(), "老李");
        clickText(waitForDialog("取消禁言").getWindow().getDecorView(), "取消禁言");
        waitFor(() -> "群禁言（0）".contentEquals(mute.getTitle()));
        assertFalse(tables().groups.get(code).members.get("U2").mute);
        // opening the search shows the whole list, now without 老李
        mute.searchUser("");
        // The empty search is followed by a layout pass, which binds the rows before the check
        // looks for 老李.
        ChatScreenTestSupport.layout(mute);
        assertNull(findByText(mute.getWindow().getDecorView(), "老李"));
    }

    @Test
    public void adminsRemovedOneAfterAnotherStayRemoved() throws Exception {
        String code = group("周末爬山", "U2", "U3");
        final boolean[] added = new boolean[1];
        // U2 and U3 are both made admins through ERequestHelper before the screen opens.
        ERequestHelper.addAdmin(code, new String[]{"U2", "U3"}, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String message, Object data) {
                super.onCallBack(success, message, data);
                added[0] = success;
            }
        });
        waitFor(() -> added[0]);
        BravivioChatGroupAdminsActivity admins = openGroupScreen(BravivioChatGroupAdminsActivity.class, code);
        waitFor(() -> "群管理员（2）".contentEquals(admins.getTitle()));
        waitForText(admins, "老王");
        // The two admins are removed one after the other, and each removal waits for the count to
        // drop before the next starts. The empty search afterwards checks that neither row comes
        // back.
        longClickText(admins.getWindow().getDecorView(), "老李");
        clickText(waitForDialog("移除管理员").getWindow().getDecorView(), "移除管理员");
        waitFor(() -> "群管理员（1）".contentEquals(admins.getTitle()));
        longClickText(admins.getWindow().getDecorView(), "老王");
        clickText(waitForDialog("移除管理员").getWindow().getDecorView(), "移除管理员");
        waitFor(() -> "群管理员（0）".contentEquals(admins.getTitle()));
        assertEquals(0, tables().groups.get(code).members.get("U3").role);

        // opening the search shows the whole list, now empty
        admins.searchUser("");
        ChatScreenTestSupport.layout(admins);
        assertNull(findByText(admins.getWindow().getDecorView(), "老李"));
        assertNull(findByText(admins.getWindow().getDecorView(), "老王"));
    }

    @Test
    public void memberFriendWithoutAMarkNameShowsByName() throws Exception {
        // U4 is a friend whose mark name is empty, so the member grid is expected to show the
        // account name 赵六 instead.
        account("U4", "赵六");
        befriend("U4", "");
        String code = group("周末爬山", "U4");
        BravivioChatGroupInfoActivity info = openGroupScreen(BravivioChatGroupInfoActivity.class, code);
        waitFor(() -> "周末爬山（2）".contentEquals(info.getTitle()));
        assertNotNull(findByText(info.getWindow().getDecorView(), "赵六"));
    }
}
