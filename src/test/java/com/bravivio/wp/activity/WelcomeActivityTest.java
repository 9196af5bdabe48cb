/*
 * Checks what the welcome screen does with a stored sign-in. After the permission dialog is
 * confirmed, it asks the backend for the stored account and routes by the answer. A recruiter the
 * server still knows is refreshed with the server's data and sent to the recruiter's home. A job
 * seeker the server no longer has is signed out and sent to the role choice.
 */
package com.bravivio.wp.activity;

import com.bravivio.android.base.R;
import com.bravivio.wp.TestWPApplication;
import com.bravivio.wp.WPApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.wp.AppTestSupport.RECRUITER_PHONE;
import static com.bravivio.wp.AppTestSupport.closeAll;
import static com.bravivio.wp.AppTestSupport.launch;
import static com.bravivio.wp.AppTestSupport.nextStarted;
import static com.bravivio.wp.AppTestSupport.signInRecruiter;
import static com.bravivio.wp.AppTestSupport.signInUser;
import static com.bravivio.wp.AppTestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestWPApplication.class)
public class WelcomeActivityTest {

    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * First launch asks for the permissions, then the stored recruiter is refreshed from the
     * server and the recruiter's home opens
     */
    @Test
    public void refreshesStoredRecruiterAndOpensItsHome() {
        String code = signInRecruiter(RECRUITER_PHONE).getRecruiterCode();
        // The company name is changed on the server only after sign-in, so seeing the new name
        // shows the welcome screen refreshed the recruiter.
        store().accounts.get(code).put("companyName", "合肥新示例餐饮有限公司");

        launch(WelcomeActivity.class, null);
        // The permission dialog appears after launch, and its OK button must be tapped before the
        // welcome screen goes on.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.android_base_btnOk).performClick();

        assertEquals(RecruiterMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("合肥新示例餐饮有限公司", WPApplication.getRecruiter().getCompanyName());
    }

    /** A stored job seeker the server no longer knows is signed out and sent to the role choice */
    @Test
    public void unknownStoredUserIsSignedOut() {
        // Signs in, then removes the account from the store, leaving a local sign-in the server
        // cannot find.
        store().accounts.remove(signInUser("13711110000").getUserCode());

        launch(WelcomeActivity.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.android_base_btnOk).performClick();

        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(WPApplication.getUserEntity());
    }
}
