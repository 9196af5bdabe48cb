/*
 * Covers the login screen for both roles. The login type set on WPApplication before launch
 * decides the screen's title and which home opens after sign-in. Tests fill fields by id, tick the
 * agreement box and click, then check the next started intent and the entity WPApplication holds.
 * The SMS case also checks the IM client's current user. The backend tables supply the SMS code
 * and the seeded accounts, and refusals are found as dialogs by their text.
 */
package com.bravivio.wp.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.wp.AppTestSupport;
import com.bravivio.wp.R;
import com.bravivio.wp.TestWPApplication;
import com.bravivio.wp.WPApplication;
import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.wp.AppTestSupport.closeAll;
import static com.bravivio.wp.AppTestSupport.dialogWith;
import static com.bravivio.wp.AppTestSupport.launch;
import static com.bravivio.wp.AppTestSupport.nextStarted;
import static com.bravivio.wp.AppTestSupport.tables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestWPApplication.class)
public class LoginActivityTest {

    @After
    public void tearDown() {
        // Runs after each test, failed ones included, as JUnit calls @After methods regardless of
        // outcome.
        closeAll();
    }

    private LoginActivity open(WPApplication.LoginType loginType) {
        // Set before launch, matching chosenRoleOpensItsLogin, where the type is already set by
        // the start screen when the login intent is launched.
        WPApplication.setLoginType(loginType);
        return launch(LoginActivity.class, null);
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The role chosen on the start screen titles the login screen */
    @Test
    public void chosenRoleOpensItsLogin() {
        StartActivity start = launch(StartActivity.class, null);
        // The second start option sets the 招聘端 login type at once, before the login screen exists;
        // that type then gives the login screen its title.
        start.findViewById(R.id.tvStartB).performClick();

        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(WPApplication.LoginType.招聘端, WPApplication.getLoginType());
        assertEquals("登录企业招聘", launch(LoginActivity.class, login).getTitle().toString());
    }

    /** A new phone registers by SMS code, signs in to the IM and opens the job seeker's home */
    @Test
    public void smsCodeRegistersAndSignsIn() {
        LoginActivity activity = open(WPApplication.LoginType.求职端);
        // Clicked before anything is typed, so the screen is in the code mode that the later
        // tvGetCode and etCode steps use.
        activity.findViewById(R.id.tvLoginModel).performClick();
        type(activity, R.id.etPhone, "13712345678");
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        activity.findViewById(R.id.tvGetCode).performClick();
        // A successful code request turns the button into a resend countdown; once that label
        // shows, the backend's codes table holds the code sent to this phone.
        waitFor(() -> ((TextView) activity.findViewById(R.id.tvGetCode)).getText().toString().startsWith("重新发送（"));

        // The code is read from the backend table rather than written into the test, so whatever
        // code was issued is used.
        type(activity, R.id.etCode, tables().codes.get("13712345678"));
        activity.findViewById(R.id.tvLogin).performClick();

        assertEquals(UserMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("13712345678", WPApplication.getUserEntity().getUserPhone());
        // The new job seeker's user code is the IM account name, so the IM client's current user
        // equals it after sign-in.
        assertEquals(WPApplication.getUserEntity().getUserCode(), EMClient.getInstance().getCurrentUser());
    }

    /** A recruiter signs in by password and gets the recruiter's home */
    @Test
    public void passwordSignsInRecruiter() {
        LoginActivity activity = open(WPApplication.LoginType.招聘端);
        // RECRUITER_PHONE names a seeded account; the company name checked below shows the
        // recruiter entity was filled from the server's answer.
        type(activity, R.id.etPhone, AppTestSupport.RECRUITER_PHONE);
        type(activity, R.id.etPassword, "123456");
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        activity.findViewById(R.id.tvLogin).performClick();

        assertEquals(RecruiterMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("合肥示例餐饮管理有限公司", WPApplication.getRecruiter().getCompanyName());
    }

    /** Refusals: no agreement ticked, then the server's answer to a wrong password */
    @Test
    public void refusedLoginShowsWhy() {
        LoginActivity activity = open(WPApplication.LoginType.求职端);
        type(activity, R.id.etPhone, AppTestSupport.SEEKER_PHONE);
        type(activity, R.id.etPassword, "654321");
        activity.findViewById(R.id.tvLogin).performClick();
        // With the agreement unticked, the login is refused with the agreement dialog.
        dialogWith("请您先阅读并同意《用户协议及隐私政策》！");

        // Dismissed so the first dialog is out of the way before the second attempt raises the
        // server's refusal.
        ShadowDialog.getLatestDialog().dismiss();
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        activity.findViewById(R.id.tvLogin).performClick();
        dialogWith("手机号或密码错误！");
        // A refused login leaves no user entity behind.
        assertNull(WPApplication.getUserEntity());
    }

    /** Reset password and agreement pages; a double tap on the title opens the server setting */
    @Test
    public void pagesAndServerSetting() {
        LoginActivity activity = open(WPApplication.LoginType.招聘端);
        activity.findViewById(R.id.tvResetPwd).performClick();
        // With the 招聘端 type set, the reset page is requested with type=1.
        assertTrue(nextStarted().getStringExtra("EXTRA_URL").endsWith("pages/loginPwd.html?type=1"));

        TextView tvInfo = activity.findViewById(R.id.tvInfo);
        Spanned info = (Spanned) tvInfo.getText();
        // The agreement link is a ClickableSpan inside tvInfo's text. The span covering the first
        // character of 用户协议 is found by that offset, and its onClick is called with the TextView,
        // as a tap on that text would.
        int at = info.toString().indexOf("用户协议");
        info.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(tvInfo);
        assertTrue(nextStarted().getStringExtra("EXTRA_URL").endsWith("pages/protocolUser.html"));

        // Two clicks on the title bar in a row make a double tap, which starts an intent by the
        // action BravivioAppConfigActivity rather than by class.
        activity.findViewById(R.id.bravivioTabBar).performClick();
        activity.findViewById(R.id.bravivioTabBar).performClick();
        assertEquals("BravivioAppConfigActivity", nextStarted().getAction());
    }
}
