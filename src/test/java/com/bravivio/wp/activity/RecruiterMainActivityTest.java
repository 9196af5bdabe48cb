/*
 * Checks the recruiter's home after signing a recruiter in through signInRecruiter and launching
 * the home directly. Tests wait for content that loads after launch, such as banner pages, job
 * tabs and seeker rows, using waitFor or viewWithText. They then click and check the EXTRA_URL of
 * the browser intent started next, or a toast. Seeker data is edited in store() before open, so
 * the home loads the edited values.
 */
package com.bravivio.wp.activity;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.views.layout.BravivioAdvertViewPageLayout;
import com.bravivio.wp.R;
import com.bravivio.wp.TestWPApplication;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.wp.AppTestSupport.RECRUITER_PHONE;
import static com.bravivio.wp.AppTestSupport.SEEKER_PHONE;
import static com.bravivio.wp.AppTestSupport.clickRow;
import static com.bravivio.wp.AppTestSupport.closeAll;
import static com.bravivio.wp.AppTestSupport.launch;
import static com.bravivio.wp.AppTestSupport.nextStarted;
import static com.bravivio.wp.AppTestSupport.signInRecruiter;
import static com.bravivio.wp.AppTestSupport.store;
import static com.bravivio.wp.AppTestSupport.texts;
import static com.bravivio.wp.AppTestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestWPApplication.class)
public class RecruiterMainActivityTest {

    @After
    public void tearDown() {
        closeAll();
    }

    private RecruiterMainActivity open(String phone) {
        // The phone picks a seeded account; 13933330000 has no bound company, which gives the
        // unbound case.
        signInRecruiter(phone);
        return launch(RecruiterMainActivity.class, null);
    }

    /** Three tabs; the banner and the shortcuts open their pages */
    @Test
    public void homeBannerAndShortcuts() {
        RecruiterMainActivity activity = open(RECRUITER_PHONE);
        // The bottom layout's first child holds one view per tab, so its child count is the tab
        // count.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.pageBottomTabLayout)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals(Arrays.asList("首页", "消息"), texts(tabs).subList(0, 2));

        ViewGroup advertView = activity.findViewById(R.id.advertView);
        // Banner pages come from the server after launch; the inner pager gets children only once
        // they have loaded.
        waitFor(() -> ((ViewGroup) advertView.getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) advertView.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(ServerRequest.getHtmlRoot() + "newsList.html", nextStarted().getStringExtra("EXTRA_URL"));
        // The banner click puts the page title into AConfig's shared web title, not into the
        // intent.
        assertEquals("详情", AConfig.getWebTitle());

        activity.findViewById(R.id.llAdd).performClick();
        assertTrue(nextStarted().getStringExtra("EXTRA_URL").endsWith("pages/recruitIssue.html"));
        activity.findViewById(R.id.llCity).performClick();
        // The city control only shows a toast instead of opening a picker.
        assertEquals("目前仅支持合肥市地区！", ShadowToast.getTextOfLatestToast());
    }

    /** A tab per job name of the recruiter; the wanted jobs list, with each seeker's interests, opens a resume */
    @Test
    public void jobSeekersByWantedJob() {
        JSONObject seeker = store().accounts.values().stream().filter(a -> SEEKER_PHONE.equals(a.getString("userPhone")))
                .findFirst().get();
        // Gives the seeker one more interest than AppUtils has tag colors; with 5 colors, for
        // example, there are six tags. The row then has to draw more tags than there are colors,
        // and the test passes only if it still renders.
        seeker.put("userInterest", String.join(",", Collections.nCopies(AppUtils.getTagColors().length + 1, "篮球")));
        RecruiterMainActivity activity = open(RECRUITER_PHONE);
        View home = activity.getWindow().getDecorView();
        // Finding this job tab first means the tabs have loaded before the full list of labels is
        // compared.
        viewWithText(activity.findViewById(R.id.indexTabLayout), "收银员");
        // 全部 comes first, then one tab per job name of the recruiter.
        assertEquals(Arrays.asList("全部", "服务员", "收银员", "销售"), texts(activity.findViewById(R.id.indexTabLayout)));

        // The seeker's row joins age, work type, wanted job and pay with " | ".
        viewWithText(home, "24岁 | 全职 | 销售 | 6-9K");
        clickRow(home, "李先生");
        int userId = seeker.getIntValue("userId");
        // The resume page is addressed by the seeker's userId read from the store.
        assertTrue(nextStarted().getStringExtra("EXTRA_URL").endsWith("pages/recruitResumeShow.html?userId=" + userId));
    }

    /** Without a bound company the home asks to bind one */
    @Test
    public void unboundRecruiterIsAskedToBindCompany() {
        RecruiterMainActivity activity = open("13933330000");
        // Whether a company is bound is known only after the home's request returns, so the test
        // waits for the bind prompt.
        waitFor(() -> activity.findViewById(R.id.tvBindCompany).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.llDataContainer).getVisibility());
        activity.findViewById(R.id.tvBindCompany).performClick();
        assertTrue(nextStarted().getStringExtra("EXTRA_URL").endsWith("pages/recruitEdit.html"));
    }
}
