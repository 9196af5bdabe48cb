/*
 * Opens U1's chat with U2 through ChatScreenTestSupport, switches the input to voice, and drives
 * BravivioRecordVoiceLayout with synthetic touches at the centre of its first child. Robolectric's
 * ShadowMediaRecorder records nothing, so the tests read the output path the layout set on its
 * recorder and write or create that file themselves. Outcomes are checked through the chat's
 * stored messages, the latest toast and whether the clip file exists. DeniedRecorder is applied
 * only where @Config names it.
 */
package com.bravivio.base.easemob.views.layout;

import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;

import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.activity.BravivioChatActivity;
import com.bravivio.base.easemob.activity.ChatScreenTestSupport;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U1;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U2;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.lastMessage;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.layout;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.messageCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Holding the talk button records, releasing after a second sends the clip; a shorter
 * hold sends nothing. Android's recorder writes the clip to the file the layout gave it; here the
 * test writes it there.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioRecordVoiceLayoutTest {

    /** A recorder that cannot start, as when the microphone is denied */
    @Implements(MediaRecorder.class)
    public static class DeniedRecorder extends ShadowMediaRecorder {
        /**
         * Replaces the shadow's start so recording fails the moment the layout tries to begin it.
         */
        @Override
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    private ChatScreenTestSupport chat;

    private BravivioChatActivity activity;

    private BravivioRecordVoiceLayout recordVoice;

    @Before
    public void setUp() throws Exception {
        chat = new ChatScreenTestSupport();
        chat.login(U1);
        activity = chat.openChat(false, U2);
        // Tapping the voice icon shows the record layout; laying out afterwards gives the talk
        // button a size, which the touch coordinates need.
        activity.findViewById(R.id.android_base_imgVoice).performClick();
        layout(activity);
        recordVoice = activity.findViewById(R.id.android_base_bravivioRecordVoice);
    }

    @After
    public void tearDown() {
        chat.close();
    }

    private void touch(int action) {
        View button = recordVoice.getChildAt(0);
        // Arguments are downTime 0, eventTime 0, the action, the button centre (x, y) and
        // metaState 0, so the touch lands on the talk button.
        recordVoice.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, button.getWidth() / 2f, button.getHeight() / 2f, 0));
    }

    @Test
    public void heldTalkButtonSendsTheClip() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // The recorder's output path is already set right after ACTION_DOWN, so recording begins
        // on press.
        String clip = shadowOf(recordVoice.recorder).getOutputPath();
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Writes the AMR header so the clip is a real, non-empty file for the message body.
            out.write("#!AMR\n".getBytes("UTF-8"));
        }
        // 1100 ms holds past one second, which is why a length of at least 1 is expected.
        Thread.sleep(1100);
        touch(MotionEvent.ACTION_UP);

        waitFor(() -> messageCount(U2) == 1);
        EMMessage sent = lastMessage(U2);
        assertEquals(EMMessage.Type.VOICE, sent.getType());
        // The message points at the same local file, and the file is kept after sending.
        assertEquals(clip, ((EMVoiceMessageBody) sent.getBody()).getLocalUrl());
        assertTrue(((EMVoiceMessageBody) sent.getBody()).getLength() >= 1);
        assertTrue("the sent clip is kept", new File(clip).exists());
    }

    @Test
    public void shortHoldSendsNothing() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        File clip = new File(shadowOf(recordVoice.recorder).getOutputPath());
        // The file is created so its removal after the short hold can be observed.
        assertTrue(clip.createNewFile());
        touch(MotionEvent.ACTION_UP);

        assertEquals("录音时间太短了！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, messageCount(U2));
        assertFalse("the clip is deleted", clip.exists());
    }

    @Test
    @Config(shadows = DeniedRecorder.class)
    public void recordingThatCannotStartLeavesTheChatUsable() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        layout(activity);

        // After a failed start and release, the chat list's mask view is not clickable, so it does
        // not cover the chat.
        assertFalse(BravivioChatActivity.ChatListViewMap.get(U2).getMaskView().isClickable());
    }
}
