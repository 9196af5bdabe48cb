/*
 * Exercises the job seeker's home. The open helper signs a seeker in to the backend and the IM
 * client, as the login screen would, or, given null, launches the home signed out. Tests drive
 * tabs by index in the bottom bar, rows by their text, pushes through push and chats through
 * EMChatServer. They then check the next started intent, dialogs, toasts and the login state
 * WPApplication holds.
 */
package com.bravivio.wp.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.views.control.BravivioViewPager;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.wp.R;
import com.bravivio.wp.TestWPApplication;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.entity.UserEntity;
import com.hyphenate.chat.EMChatServer;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.bravivio.wp.AppTestSupport.RECRUITER_PHONE;
import static com.bravivio.wp.AppTestSupport.SEEKER_PHONE;
import static com.bravivio.wp.AppTestSupport.clickRow;
import static com.bravivio.wp.AppTestSupport.closeAll;
import static com.bravivio.wp.AppTestSupport.dialogWith;
import static com.bravivio.wp.AppTestSupport.launch;
import static com.bravivio.wp.AppTestSupport.nextStarted;
import static com.bravivio.wp.AppTestSupport.push;
import static com.bravivio.wp.AppTestSupport.signInUser;
import static com.bravivio.wp.AppTestSupport.store;
import static com.bravivio.wp.AppTestSupport.texts;
import static com.bravivio.wp.AppTestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestWPApplication.class)
public class UserMainActivityTest {

    @After
    public void tearDown() {
        closeAll();
    }

    /** The job seeker signed in as LoginActivity leaves it, chat included, and the home opened */
    private UserMainActivity open(String phone) {
        // A null phone skips both sign-ins, which gives the signed-out home that
        // messageTabNeedsLogin needs. Otherwise the IM login uses the user's code as account name,
        // as the login screen leaves it.
        if (phone != null) {
            UserEntity user = signInUser(phone);
            EConfig.eUserLogin(user.getUserCode(), "YOUR_IM_PASSWORD", null);
        }
        return launch(UserMainActivity.class, null);
    }

    private static View tab(UserMainActivity activity, int index) {
        // Index 0 is 首页, 1 the video tab, 2 消息 and 3 我的, the order homeListsJobsAround checks.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.pageBottomTabLayout)).getChildAt(0)).getChildAt(index);
    }

    /** Four tabs; the home lists the jobs around and opens one */
    @Test
    public void homeListsJobsAround() {
        UserMainActivity activity = open("13733330000");
        assertEquals(Arrays.asList("首页", "蛙视界", "消息", "我的"), texts(activity.findViewById(R.id.pageBottomTabLayout)));
        View page = activity.getWindow().getDecorView();
        viewWithText(page, "4-6K");
        clickRow(page, "餐厅服务员");
        // The job page URL carries targetType=1 and the clicked job's numeric jobId.
        assertTrue(nextStarted().getStringExtra("EXTRA_URL").matches(".*/jobDetail\\.html\\?targetType=1&jobId=\\d+"));
    }

    /** The message tab needs a signed-in job seeker */
    @Test
    public void messageTabNeedsLogin() {
        UserMainActivity activity = open(null);
        // Without a user, the message tab starts the login screen instead of switching pages.
        tab(activity, 2).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The pager stays on page 0 because the tab switch was refused.
        assertEquals(0, ((BravivioViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    /** The video tab shows the videos in a grid and plays the one tapped */
    @Test
    public void videoTabOpensPlayer() {
        UserMainActivity activity = open("13733330001");
        tab(activity, 1).performClick();
        clickRow(activity.getWindow().getDecorView(), "餐厅服务员的一天");
        Intent player = nextStarted();
        assertEquals(UserPlayVideoActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the tapped video as a JSON string in EXTRA_START_JOB, so the title is
        // parsed back out of it.
        assertEquals("餐厅服务员的一天", JSONObject.parseObject(player.getStringExtra(UserPlayVideoActivity.EXTRA_START_JOB)).getString("videoTitle"));
    }

    /** The clock-in reminder opens the clock-in page, and comes again with a push */
    @Test
    public void workReminderOnStartAndOnPush() {
        // The seeded account behind SEEKER_PHONE gets the clock-in reminder as soon as the home
        // opens.
        open(SEEKER_PHONE);
        String reminder = "您今天的兼职“超市收银员”将于18:00开始，请按时打卡！";
        dialogWith(reminder);
        // button1 is the dialog's positive button; it opens the clock-in page and sets the shared
        // web title.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(nextStarted().getStringExtra("EXTRA_URL").endsWith("pages/jobPart.html"));
        assertEquals("打卡", AConfig.getWebTitle());

        // Clearing the shadow's dialogs makes the next dialogWith see only a dialog raised by the
        // push, not the one from start.
        ShadowDialog.reset();
        // An OrderNotice push shows the same reminder again.
        push("{\"action\":\"OrderNotice\"}");
        dialogWith(reminder);
    }

    /** The message tab's badge counts unread notices and chats */
    @Test
    public void messageBadgeCountsNoticesAndChats() {
        UserMainActivity activity = open(SEEKER_PHONE);
        // The badge starts at 2 from the seed's unread notices and chats.
        viewWithText(tab(activity, 2), "2");

        // A text message addressed to the seeker's user code, with the seeded recruiter's code as
        // sender, goes through EMChatServer.sendMessage as if the recruiter had sent it; the badge
        // then rises to 3.
        EMMessage message = EMMessage.createTxtSendMessage("您好，请问还在找工作吗？", WPApplication.getUserEntity().getUserCode());
        message.setFrom(store().accounts.values().stream().filter(a -> RECRUITER_PHONE.equals(a.getString("recruiterPhone")))
                .findFirst().get().getString("recruiterCode"));
        EMChatServer.getInstance().sendMessage(message);
        viewWithText(tab(activity, 2), "3");
    }

    /** The page's switchRole signs the same phone in as a recruiter */
    @Test
    public void switchRoleOpensRecruiterHome() {
        UserMainActivity activity = open("13733330002");
        ((BravivioWebView) activity.findViewById(R.id.webView)).getBravivioBaseJavaScript().call("switchRole", "[]", "");

        // The same phone becomes a recruiter: the recruiter entity replaces the user entity, the
        // IM client is signed in as the recruiter code, and the login type becomes 招聘端.
        assertEquals(RecruiterMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("13733330002", WPApplication.getRecruiter().getRecruiterPhone());
        assertEquals(WPApplication.getRecruiter().getRecruiterCode(), EMClient.getInstance().getCurrentUser());
        assertNull(WPApplication.getUserEntity());
        assertEquals(WPApplication.LoginType.招聘端, WPApplication.getLoginType());
    }

    /** A Logout push signs out (chat too) and returns to the role choice */
    @Test
    public void logoutPushReturnsToStart() {
        UserMainActivity activity = open("13733330003");
        push("{\"action\":\"Logout\"}");

        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(WPApplication.getUserEntity());
        // An empty IM current user shows the chat sign-out happened as well.
        assertTrue(StringUtils.isEmpty(EMClient.getInstance().getCurrentUser()));
        assertTrue(activity.isFinishing());
    }

    /** A CheckVersion push asks the version server and offers the newer version */
    @Test
    public void checkVersionPushOffersUpdate() {
        JSONObject version = new JSONObject();
        version.put("versionName", "2.0");
        version.put("versionCode", 99);
        version.put("downloadUrl", "http://127.0.0.1/wp-2.0.apk");
        // The version table is keyed by package name; versionCode 99 lets the check find a newer
        // version.
        store().appVersions.put("com.bravivio.wp", version);
        open("13733330004");
        // Reset after open, so no dialog shown at start-up can satisfy dialogWith.
        ShadowDialog.reset();

        push("{\"action\":\"CheckVersion\"}");
        // dialogWith returns the dialog's text, which must include the new version's name.
        assertTrue(dialogWith("发现新版本").contains("最新版本：2.0"));
    }

    /** Back twice within 800 ms leaves the app */
    @Test
    public void doubleBackExits() {
        UserMainActivity activity = open("13733330005");
        // The first back only shows the exit toast. The second call comes at once, well inside the
        // 800 ms window, so it finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出招聘", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
