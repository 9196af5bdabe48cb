/*
 * Drives the red packet record screen under Robolectric against the environment that
 * LinkScreenTestSupport starts and logs u1 into before each test. The first test seeds one packet
 * sent by u1 and checks the received view. It then switches to the sent view through the overflow
 * popup and opens that packet's row. The second test removes the account so the server counts
 * nothing, then taps the year chooser before any counts arrive.
 */
package com.bravivio.base.link.activity;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static com.bravivio.android.base.ScreenTestSupport.clickText;
import static com.bravivio.android.base.ScreenTestSupport.findByText;
import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.base.link.LinkScreenTestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Red packet record: received first, then sent through the menu; a row opens that red packet.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioRedRecordActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets a freshly started environment; tearDown stops it again.
        LinkScreenTestSupport.start();
        LinkScreenTestSupport.login("u1", 1, 0);
    }

    @After
    public void tearDown() {
        LinkScreenTestSupport.stop();
    }

    @Test
    public void showsReceivedThenSentRedPacketsOfTheYear() {
        // Seeds a packet sent by u1; the later checks show it as one sent packet of 10.0元 split
        // into 2.
        LinkScreenTestSupport.sentRed("u1", 10, 2);
        Activity details = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain host activity is registered with ExitApplication before AIntent starts the
        // record screen from it.
        ExitApplication.addActivity(details);
        AIntent.startRedRecord(details);
        // Picks up the screen the host has just started, so the test can read its views.
        BravivioRedRecordActivity record = ScreenTestSupport.startedScreen(BravivioRedRecordActivity.class);
        final View screen = record.getWindow().getDecorView();
        // The received count arrives asynchronously, so the test waits for its text before reading
        // the title and year views.
        waitFor(() -> findByText(screen, "共收到0个红包") != null);
        assertEquals("用户1共收到", ((TextView) screen.findViewById(R.id.android_base_tvRedTitle)).getText().toString());
        // The year label is the current calendar year followed by 年, so this check follows the
        // test machine's clock.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "年", ((TextView) screen.findViewById(R.id.android_base_tvYear)).getText().toString());

        // The menu item opens a popup window rather than a dialog, so the application shadow is
        // asked for its latest popup.
        shadowOf(record).clickMenuItem(R.id.android_base_more);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickText(menu.getContentView(), "我发出的红包");
        // Switching views reloads the list, so the test waits for the sent row's packet count
        // before checking title and subtitle.
        waitFor(() -> findByText(screen, "2个红包") != null);
        assertEquals("发出的红包", record.getTitle().toString());
        assertEquals("共发出1个红包", ((TextView) screen.findViewById(R.id.android_base_tvRedSubTitle)).getText().toString());
        assertNotNull(findByText(screen, "普通红包"));
        assertNotNull(findByText(screen, "10.0元"));

        // my own red packet: its details
        clickText(screen, "普通红包");
        // Reaching the detail screen is the whole check here; nothing on it is inspected.
        waitForScreen(BravivioRedDetailsActivity.class);
    }

    @Test
    public void theYearChooserWaitsForTheCounts() {
        // the server counts nothing for an account it doesn't know
        LinkScreenTestSupport.server().getStore().accounts.remove("u1");
        Activity details = Robolectric.buildActivity(Activity.class).setup().get();
        ExitApplication.addActivity(details);
        AIntent.startRedRecord(details);
        BravivioRedRecordActivity record = ScreenTestSupport.startedScreen(BravivioRedRecordActivity.class);

        // With the account gone the counts never load; tapping the chooser at that point must
        // leave the screen open.
        record.findViewById(R.id.android_base_chooseYear).performClick();
        assertFalse(record.isFinishing());
    }
}
