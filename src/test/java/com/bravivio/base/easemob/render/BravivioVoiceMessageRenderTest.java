/*
 * Plays a received voice message on the chat screen and checks the unheard dot, the progress bar,
 * the player's release and the message's listening flag. setUp writes a small clip file, registers
 * a 2000 ms duration for it with ShadowMediaPlayer and sends the clip from U2 to U1. It then logs
 * in as U1 and opens the chat with U2, so each test starts with one unheard voice row. Time moves
 * only when a test idles the main looper, which is how playback reaches its end or a stop takes
 * effect.
 */
package com.bravivio.base.easemob.render;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.utils.MediaUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.activity.BravivioChatActivity;
import com.bravivio.base.easemob.activity.ChatScreenTestSupport;
import com.hyphenate.chat.EMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U1;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U2;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.lastMessage;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.messageCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A received voice message plays on tap (its unheard dot goes, the chat screen shows the
 * progress), ends by itself, and a second tap or 关闭 stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioVoiceMessageRenderTest {

    /**
     * Owns login, opening the chat and closing it; tearDown closes it after every test.
     */
    private ChatScreenTestSupport chat;

    private BravivioChatActivity activity;

    /**
     * Id of the voice message in U1's conversation; its ARecord holds the listening flag the tests
     * read.
     */
    private String voiceId;

    @Before
    public void setUp() throws Exception {
        chat = new ChatScreenTestSupport();
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.amr");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Writes only an AMR header, because the play length comes from the registered media
            // info, not from the bytes.
            out.write("#!AMR\n".getBytes("UTF-8"));
        }
        // what Android's player finds in the clip: 2 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Sending as U2 makes the message outgoing there and received on U1's side.
        chat.login(U2);
        // the peer's chat list sends a recorded clip this way
        EMMessage voice = EMMessage.createVoiceSendMessage(clip.getPath(), 2, U1);
        voice.setAttribute("action", "voice");
        EMessage.doSendMessage(voice, false);
        // Waits until the message is counted in the U1 conversation before switching users.
        waitFor(() -> messageCount(U1) == 1);
        chat.login(U1);
        // Read after logging in as U1, so it is the last message of U1's conversation with U2.
        voiceId = lastMessage(U2).getMsgId();
        activity = chat.openChat(false, U2);
    }

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void tappedVoicePlaysWithProgressUntilItEnds() throws Exception {
        // Before playing, the unheard dot shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.android_base_red).getVisibility());

        activity.findViewById(R.id.android_base_flVoice).performClick();
        // Runs posted main-looper work so play has started before isPlaying is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MediaUtils.getMediaPlayer().isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.android_base_red).getVisibility());
        waitFor(() -> activity.findViewById(R.id.flSeekBar).getVisibility() == View.VISIBLE);

        // 2100 ms is 100 ms past the 2000 ms clip, so completion fires; the player is then null
        // and listening reads false, with true as the default so a missing value fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNull(MediaUtils.getMediaPlayer());
        assertFalse(ARecord.get(voiceId).getBoolean("listening", true));
    }

    /** A second tap, or 关闭 on the progress bar, ends the play as its own end does */
    @Test
    public void secondTapOrCloseStops() {
        View voice = activity.findViewById(R.id.android_base_flVoice);
        voice.performClick();
        waitFor(() -> activity.findViewById(R.id.flSeekBar).getVisibility() == View.VISIBLE);
        // A second tap on the playing row stops it.
        voice.performClick();
        assertStopped();

        voice.performClick();
        waitFor(() -> activity.findViewById(R.id.flSeekBar).getVisibility() == View.VISIBLE);
        // After restarting play, 关闭 on the progress bar stops it the other way.
        activity.findViewById(R.id.tvCloseVoiceSeek).performClick();
        assertStopped();
    }

    /** The playing row is reused for another voice: the playing one's animation stays off it */
    @Test
    public void rowReusedForAnotherVoiceIsNotAnimated() throws Exception {
        activity.findViewById(R.id.android_base_flVoice).performClick();
        ViewGroup container = activity.findViewById(R.id.android_base_chatContainer);
        View row = container.getChildAt(0);
        // A second received voice message is rendered into the row the first is playing in,
        // passing the last index of EConfig's render list and the row as the view to reuse.
        EMMessage other = EMMessage.createVoiceSendMessage(new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.amr").getPath(), 5, U1);
        other.setDirection(EMMessage.Direct.RECEIVE);
        other.setAttribute("action", "voice");
        BravivioBaseMessageRender.doRender(activity, EConfig.getMessageRenders().size() - 1, other, null, null, null, null, row);

        ImageView icon = row.findViewById(R.id.android_base_imgVoice);
        // The icon's resource id now; if it is the same after 300 ms, no animation frame replaced
        // it.
        int frame = shadowOf(icon.getDrawable()).getCreatedFromResId();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(frame, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private void assertStopped() {
        // One second of main-looper time lets the stop finish before the player, the flag and the
        // bar are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(MediaUtils.getMediaPlayer());
        assertFalse(ARecord.get(voiceId).getBoolean("listening", true));
        assertEquals(View.GONE, activity.findViewById(R.id.flSeekBar).getVisibility());
    }
}
