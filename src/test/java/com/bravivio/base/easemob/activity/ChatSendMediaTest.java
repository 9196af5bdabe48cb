/*
 * Sends media from the one-to-one chat screen, with U1 logged in and U2 as the peer. The send
 * tests open the chat, open the + panel, tap an action and check the request it started. They then
 * answer as that picker would, and wait until the message is stored for the conversation. The
 * album and map pickers answer with an EventBus Intent that repeats the request's EXTRA_DO_ACTION.
 * The system file picker answers with an activity result. file and image write the picked files
 * into the cache directory, and one test sorts image messages with the image render directly,
 * without a screen.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.render.BravivioImageMessageRender;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U1;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.U2;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.lastMessage;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.messageCount;
import static com.bravivio.base.easemob.activity.ChatScreenTestSupport.openActions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Images and videos from the album, a place from the map picker and a file from the system
 * picker, each answered the way that picker answers, go out from the chat screen to the peer.
 * (Voice recording: BravivioRecordVoiceLayoutTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSendMediaTest {

    private ChatScreenTestSupport chat;

    @Before
    public void setUp() throws Exception {
        chat = new ChatScreenTestSupport();
        chat.login(U1);
    }

    @After
    public void tearDown() {
        chat.close();
    }

    /**
     * Writes the bytes to a file of that name in the cache directory, replacing any earlier
     * content, and returns the file.
     */
    private static File file(String name, byte[] bytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Unlike file(), this writes a real, decodable PNG of 40 by 30 pixels.
     */
    private static File image(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void albumImageAndVideoAreSent() throws Exception {
        BravivioChatActivity activity = chat.openChat(false, U2);
        openActions(activity);
        activity.findViewById(R.id.android_base_action_album).performClick();
        Intent album = chat.lastStarted("BravivioAlbumActivity");
        // The album is asked to offer videos as well as images.
        assertTrue(album.getBooleanExtra(AConstant.BravivioAlbumActivity.EXTRA_VIDEO.name(), false));

        File image = image("photo.png");
        // The four bytes are not a playable video. Its duration and first frame come from the
        // shadow retriever set up below.
        File video = file("clip.mp4", new byte[]{0, 0, 0, 24});
        // what Android's retriever reports for the picked video
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5200");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        // the album's result, as it posts it
        Intent result = new Intent();
        // The answer carries the request's own EXTRA_DO_ACTION back, as the album's answer does.
        result.putExtra("EXTRA_DO_ACTION", album.getStringExtra("EXTRA_DO_ACTION"));
        result.putExtra(AConstant.BravivioAlbumActivity.RESULT_IMAGES_PATH.name(), new String[]{image.getPath()});
        result.putExtra(AConstant.BravivioAlbumActivity.RESULT_VIDEO_PATH.name(), new String[]{video.getPath()});
        EventBus.getDefault().post(result);

        // One image and one video make two messages. The newest one is the video.
        waitFor(() -> messageCount(U2) == 2);
        assertEquals(2, activity.chatListView.getRecyclerView().getData().size());
        EMMessage sent = lastMessage(U2);
        assertEquals(EMMessage.Type.VIDEO, sent.getType());
        EMVideoMessageBody body = (EMVideoMessageBody) sent.getBody();
        // The retriever reported 5200 ms, and the body holds 5, so the duration is kept in whole
        // seconds.
        assertEquals(5, body.getDuration());
        assertTrue(new File(body.getLocalThumb()).exists());
        // Logging in as U2 checks that both messages reached the peer.
        chat.login(U2);
        assertEquals(2, messageCount(U1));
    }

    /** The viewer pages the chat's images in time order, many sent within the same seconds */
    @Test
    public void imagesOfTheSameSecondsGoInTimeOrder() throws Exception {
        File image = image("photo.png");
        List<EMMessage> images = new ArrayList<>();
        // The fixed seed gives the same 100 times on every run. With only 0, 1000 or 2000 ms to
        // choose from, many messages share a time, so the check allows equal neighbours.
        Random seconds = new Random(1);
        for (int i = 0; i < 100; i++) {
            EMMessage message = EMMessage.createImageSendMessage(image.getPath(), false, U2);
            message.setMsgTime(1000L * seconds.nextInt(3));
            images.add(message);
        }
        // sortMessage orders the list in place, since the loop reads the same list afterwards.
        new BravivioImageMessageRender().sortMessage(images);
        for (int i = 1; i < images.size(); i++) {
            assertTrue(images.get(i - 1).getMsgTime() <= images.get(i).getMsgTime());
        }
    }

    @Test
    public void pickedPlaceIsSentWithItsUploadedMap() throws Exception {
        BravivioChatActivity activity = chat.openChat(false, U2);
        openActions(activity);
        activity.findViewById(R.id.android_base_action_location).performClick();
        Intent picker = chat.lastStarted("BravivioMapSelAddressActivity");

        JSONObject poi = new JSONObject();
        poi.put("latitude", 31.82);
        poi.put("longitude", 117.22);
        poi.put("address", "合肥市政务区");
        // mapShort points to a local map image. The sent message's mapUrl must start with the
        // server's files/ path, which shows the image was uploaded before the message was sent.
        poi.put("mapShort", image("map.png").getPath());
        // the map picker's result, as it posts it
        Intent result = new Intent();
        result.putExtra("EXTRA_DO_ACTION", picker.getStringExtra("EXTRA_DO_ACTION"));
        result.putExtra(AConstant.BravivioSelectLocationInMap.RESULT_POI_ENTITY.name(), poi.toJSONString());
        EventBus.getDefault().post(result);

        waitFor(() -> messageCount(U2) == 1);
        EMMessage sent = lastMessage(U2);
        assertEquals("合肥市政务区", ((EMLocationMessageBody) sent.getBody()).getAddress());
        assertTrue(sent.getStringAttribute("mapUrl", ""), sent.getStringAttribute("mapUrl", "").startsWith(chat.server.getBaseUrl() + "files/"));
    }

    @Test
    public void fileFromTheSystemPickerIsSent() throws Exception {
        BravivioChatActivity activity = chat.openChat(false, U2);
        openActions(activity);
        activity.findViewById(R.id.android_base_action_file).performClick();
        // The file action starts the system ACTION_GET_CONTENT picker for a result, so the answer
        // is fed through receiveResult instead of EventBus.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());

        // The picked file's name, 简历.pdf, is expected to become the file name in the message body.
        File file = file("简历.pdf", "%PDF-1.4".getBytes("UTF-8"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        waitFor(() -> messageCount(U2) == 1);
        EMMessage sent = lastMessage(U2);
        assertEquals(EMMessage.Type.FILE, sent.getType());
        assertEquals("简历.pdf", ((EMNormalFileMessageBody) sent.getBody()).getFileName());
    }
}
