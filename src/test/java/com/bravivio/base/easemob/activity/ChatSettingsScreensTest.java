/*
 * Drives the notification, do-not-disturb and chat settings screens through Robolectric as a user
 * would. Each choice is checked both on screen and in the value BaseAppUtils caches under the
 * screen's key. setUp starts the backend and chat with every function on, creates two accounts and
 * logs U1 in, and tearDown undoes it. Time choices go through pickTime, which works the screen's
 * own time dialog, and alerts are answered through confirm from ContactGroupTestSupport.
 */
package com.bravivio.base.easemob.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.bravivio.base.easemob.activity.ContactGroupTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Notification settings, do-not-disturb period, chat settings — as the user sets them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsScreensTest {

    @Before
    public void setUp() throws Exception {
        // start with no functions turns every chat function on (the 全部功能 entry), and it resets the
        // default EventBus so subscribers from earlier tests are gone.
        start();
        account("U1", "张三");
        account("U2", "李四");
        // login adds U1 as a request parameter sent with every backend call and logs it in to the
        // chat, so the screens act as U1.
        login("U1");
    }

    @After
    public void tearDown() {
        // stop finishes every screen, clears the intent listener and the userCode parameter, logs
        // the chat user out and stops the backend.
        stop();
    }

    @Test
    public void notificationsTurnedOffStayOffAndHideTheirOptions() {
        // Notifications start switched on when nothing has been cached for them.
        BravivioMessageNoticeSetActivity settings = open(BravivioMessageNoticeSetActivity.class);
        Switch notice = settings.findViewById(R.id.android_base_stNotice);
        assertTrue(notice.isChecked());
        // One tap turns them off: the options container hides, and the cache stores the string
        // "false", not a boolean.
        notice.performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.android_base_llNoticeContainer).getVisibility());
        assertEquals("false", BaseAppUtils.getCacheValue(BravivioMessageNoticeSetActivity.KEY_NOTIFY));

        // A newly built screen can know the choice only from the cache, so this checks that it
        // persists; vibrate stays checked because turning notifications off leaves its own setting
        // alone.
        settings = open(BravivioMessageNoticeSetActivity.class);
        assertFalse(((Switch) settings.findViewById(R.id.android_base_stNotice)).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.android_base_llNoticeContainer).getVisibility());
        assertTrue(((Switch) settings.findViewById(R.id.android_base_stVibrate)).isChecked());
    }

    @Test
    public void silencePeriodRejectsAnEndBeforeTheStart() {
        BravivioMessageSilenceActivity silence = open(BravivioMessageSilenceActivity.class);
        // Tapping the switch turns the silence period on, showing the time rows and caching
        // "true".
        silence.findViewById(R.id.android_base_stNotice).performClick();
        assertEquals(View.VISIBLE, silence.findViewById(R.id.android_base_llTimeContainer).getVisibility());
        assertEquals("true", BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE));

        // Picking 22:00 shows as 22时00分 and caches a start time, kept here to check later that the
        // rejected end left it unchanged.
        pickTime(silence.findViewById(R.id.android_base_llStartTime), 22);
        assertEquals("22时00分", ((TextView) silence.findViewById(R.id.android_base_tvStartTime)).getText().toString());
        String start = BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE_START_TIME);

        TextView stop = silence.findViewById(R.id.android_base_tvStopTime);
        // The stop label's text before any pick, compared with its text after the rejected pick.
        String unset = stop.getText().toString();
        // 07:00 comes before the 22:00 start, so the screen raises an alert instead of saving, and
        // confirm taps its 确定.
        pickTime(silence.findViewById(R.id.android_base_llStopTime), 7);
        confirm("结束时间必须开始时间！", null);
        assertEquals(unset, stop.getText().toString());
        // Nothing was stored for the stop time, so the default "0" comes back.
        assertEquals("0", BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE_STOP_TIME, "0"));
        // the rejected end is not kept: the picker opens again at the old end
        silence.findViewById(R.id.android_base_llStopTime).performClick();
        TimePicker picker = ShadowDialog.getLatestDialog().findViewById(com.bravivio.android.base.R.id.android_base_timePicker);
        // With the stop time still 0, the picker opens at the hour of epoch time 0 in the default
        // time zone, e.g. "00" under UTC or "08" under UTC+8.
        assertEquals(new SimpleDateFormat("HH").format(new Date(0)), String.format("%02d", picker.getCurrentHour()));
        assertEquals(start, BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE_START_TIME));
    }

    /**
     * Clicks the row to open its time dialog, sets the hour with minute 0 and presses the positive
     * button, then idles so the screen handles the choice before the caller asserts.
     */
    private static void pickTime(View row, int hour) {
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(com.bravivio.android.base.R.id.android_base_timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void chatSettingsKeepSwitchesClearEveryChatAndTakeTheAlbumBackground() {
        // A sent message gives the U2 conversation something for clear-all to remove; waitFor
        // holds until the send listener installed by start records it.
        EMessage.sendTextMessage(EMMessage.ChatType.Chat, "U2", "你好", null);
        waitFor(() -> !sent.isEmpty());
        BravivioMessageChatSetActivity settings = open(BravivioMessageChatSetActivity.class);
        // Enter-to-send starts off, so one tap caches "true".
        settings.findViewById(R.id.android_base_stReturnSend).performClick();
        assertEquals("true", BaseAppUtils.getCacheValue(BravivioMessageChatSetActivity.KEY_RETURN_SEND));

        settings.findViewById(R.id.android_base_llClearAll).performClick();
        confirm("将清空所有个人和群的聊天记录", null);
        assertEquals("清空成功！", ShadowToast.getTextOfLatestToast());
        // Reading up to 20 messages back from the database shows the records were removed from
        // storage, not just from a list on screen.
        assertTrue(EMClient.getInstance().chatManager().getConversation("U2").loadMoreMsgFromDB(null, 20).isEmpty());

        // the album's pick, asked for with the "SetChatBg" tag, reaches this screen
        EventBus.getDefault().post(new Intent().putExtra("EXTRA_DO_ACTION", "SetChatBg")
                .putExtra(AConstant.BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH.name(), "/sdcard/bg.jpg"));
        // Lets the screen handle the posted Intent before the cached background path is read.
        idle();
        assertEquals("/sdcard/bg.jpg", BaseAppUtils.getCacheValue(BravivioMessageChatSetActivity.KEY_CHAT_BG));
    }
}
