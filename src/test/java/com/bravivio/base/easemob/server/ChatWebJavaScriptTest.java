/*
 * Opens the browser screen after EConfig.initConfig and calls its web view's "BravivioJavaScript"
 * bridge as page script would. The test checks both the chat state each call changes and the
 * script the bridge evaluates back into the page. Each call names a method, passes its arguments
 * as a JSON array and names a callback. The bridge answers by evaluating that callback with a
 * success flag and a result. setChatInput is followed through EventBus, where InputSubscriber
 * records what the bridge posts.
 */
package com.bravivio.base.easemob.server;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bravivio.android.base.R;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatWebJavaScriptTest {

    /**
     * Records, in order, every Intent the default EventBus delivers to it while registered.
     */
    public static class InputSubscriber {
        final List<Intent> intents = new ArrayList<>();

        @Subscribe
        public void onEvent(Intent intent) {
            intents.add(intent);
        }
    }

    @Test
    public void pageCallsReachTheChatBridge() {
        // initConfig registers the bridge for every page
        EConfig.initConfig("APP_KEY", RuntimeEnvironment.getApplication(), "http://127.0.0.1/", EConstant.ChatFunctionEnum.全部功能);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BravivioBrowserActivity.class)
                .putExtra(BravivioBrowserActivity.EXTRA_URL, "http://127.0.0.1/chat.html");
        BravivioBrowserActivity activity = Robolectric.buildActivity(BravivioBrowserActivity.class, intent).setup().get();
        BravivioWebView webView = activity.findViewById(R.id.android_base_webView);
        ShadowWebView page = shadowOf((WebView) webView.getView());
        // The object the web view exposes to page script under that name.
        BravivioBaseJavaScript bridge = (BravivioBaseJavaScript) page.getJavascriptInterface("BravivioJavaScript");

        bridge.call("chatConfig", "[\"u2\",\"mute\",\"true\"]", "onSet");
        // Idles the main looper so the callback's evaluation runs before the last evaluated script
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // onSet gets true for success and the conversation id "u2", and the mute has taken effect
        // in EConfig.
        assertEquals("onSet(true,\"u2\");", page.getLastEvaluatedJavascript());
        assertTrue(EConfig.isConversationMute("u2"));
        bridge.call("getChatConfig", "[\"u2\",\"mute\"]", "onGet");
        shadowOf(Looper.getMainLooper()).idle();
        // onGet's second argument is the stored value, true.
        assertEquals("onGet(true,true);", page.getLastEvaluatedJavascript());

        // setChatInput hands the text to the chat input through EventBus
        InputSubscriber input = new InputSubscriber();
        // Registered only around the call and unregistered in finally, because the default bus
        // outlives the test.
        EventBus.getDefault().register(input);
        try {
            bridge.call("setChatInput", "[\"明天面试\"]", "onInput");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(input);
        }
        // The first recorded Intent carries the set-input action and the text under "content".
        assertEquals("CHAT_ACTION_SET_INPUT", input.intents.get(0).getStringExtra("EXTRA_DO_ACTION"));
        assertEquals("明天面试", input.intents.get(0).getStringExtra("content"));
        assertEquals("onInput(true,\"明天面试\");", page.getLastEvaluatedJavascript());
    }
}
