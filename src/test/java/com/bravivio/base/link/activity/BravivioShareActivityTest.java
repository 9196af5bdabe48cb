package com.bravivio.base.link.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareImageEntity;
import com.bravivio.android.base.entity.share.ShareWebEntity;
import com.bravivio.base.link.LinkScreenTestSupport;
import com.bravivio.base.link.LinkTestSupport.QQApp;
import com.bravivio.base.link.LinkTestSupport.WeChatApp;
import com.bravivio.base.link.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.android.base.ScreenTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Share to WeChat and QQ from the share screen: WeChat (absent) gets the request, the QQ app
 * shares and answers done.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioShareActivityTest {

    private WeChatApp weChat;

    @Before
    public void setUp() throws Exception {
        LinkScreenTestSupport.start();
        weChat = WeChatApp.install();
        LinkScreenTestSupport.login("u1", 1, 0);
    }

    @After
    public void tearDown() {
        LinkScreenTestSupport.stop();
    }

    /** The forward screen hands the share on to the share screen */
    private BravivioShareActivity open(ShareEntity share) {
        Activity forward = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        // The extra is keyed by the enum constant's name; the last test shows that leaving it out
        // makes the screen name EXTRA_SHARE_DATA in its dialog.
        bundle.putSerializable(AConstant.BravivioShareActivity.EXTRA_SHARE_DATA.name(), share);
        AIntent.startShare(forward, bundle);
        return ScreenTestSupport.startedScreen(BravivioShareActivity.class);
    }

    @Test
    public void sharesAWebPageToWeChatFriendsAndQQ() {
        ShareWebEntity web = new ShareWebEntity();
        web.setTitle("招聘会");
        web.setContent("本周六");
        web.setWebUrl("http://127.0.0.1/fair.html");
        // the thumb can't be had: the app icon stands in
        web.setThumbUrl(LinkScreenTestSupport.server().getBaseUrl() + "files/none.png");
        BravivioShareActivity screen = open(web);
        // The page title from the entity is shown on the screen before anything is shared.
        assertEquals("招聘会", ((TextView) screen.findViewById(R.id.android_base_webTitle)).getText().toString());

        // Taps the WeChat friends row; the request arrives asynchronously, hence the wait that
        // follows.
        screen.findViewById(R.id.androd_base_llWxUser).performClick();
        waitFor(() -> !weChat.requests.isEmpty());
        SendMessageToWX.Req req = (SendMessageToWX.Req) weChat.requests.get(0);
        // The friends row sends to the session scene, with the content as the message description.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("本周六", req.message.description);
        assertEquals("http://127.0.0.1/fair.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);

        // the QQ app shares it and answers done
        QQApp.install();
        // The QQ row is tapped only after QQApp is installed.
        screen.findViewById(R.id.androd_base_llQQUser).performClick();
        QQApp.answer(screen, "{}");
        // An empty answer is enough for the screen to toast success.
        waitFor(() -> "分享成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharesAnImageToWeChatFavourites() throws Exception {
        // An 8×8 PNG is written to the cache directory so the share points at a real, non-empty
        // file.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "job.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareImageEntity share = new ShareImageEntity();
        share.setImageUrl(image.getAbsolutePath());
        BravivioShareActivity screen = open(share);

        screen.findViewById(R.id.androd_base_llWxCollection).performClick();
        waitFor(() -> !weChat.requests.isEmpty());
        SendMessageToWX.Req req = (SendMessageToWX.Req) weChat.requests.get(0);
        // The WeChat collection row sends to the favourite scene.
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, req.scene);
        // Checks that the path handed to WeChat names a non-empty file, not that it is the same
        // file written above.
        assertTrue(new File(((WXImageObject) req.message.mediaObject).imagePath).length() > 0);
    }

    @Test
    public void withoutTheShareDataItSaysSoAndSharesNothing() {
        // Built directly with no intent extras, so the share data is absent.
        BravivioShareActivity screen = Robolectric.buildActivity(BravivioShareActivity.class).setup().get();
        waitForDialog("参数EXTRA_SHARE_DATA不可为空！");
        screen.findViewById(R.id.androd_base_llWxUser).performClick();
        // After the refusal, tapping the WeChat row still sends nothing.
        assertTrue(weChat.requests.isEmpty());
    }
}
