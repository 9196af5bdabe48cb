package com.bravivio.base.link;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.R;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.base.link.activity.BaseWXEntryActivity;
import com.bravivio.base.link.server.LRequestHelper;
import com.bravivio.stub.backend.BackendServer;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the link tests share: the module configured as the app configures it against the backend
 * replacement with a logged-in job seeker, a page in the app's browser screen, and the WeChat and QQ apps' parts.
 */
public class LinkTestSupport extends ScreenTestSupport {

    /** The logged-in job seeker */
    public static final String USER_CODE = "U1001";

    /**
     * Configures the module as WPApplication does, against the server, with USER_CODE logged in.
     */
    public static void configure(BackendServer server) {
        JSONObject user = new JSONObject();
        user.put("userId", 1001);
        user.put("userCode", USER_CODE);
        user.put("userName", "张三");
        server.getStore().accounts.put(USER_CODE, user);
        OKHttpUtils.addFinalParams("userId", 1001);
        OKHttpUtils.addFinalParams("userCode", USER_CODE);
        LRequestHelper.checkWxAuthorUrl = server.getBaseUrl() + "wx/user/author";
        LRequestHelper.checkAliAuthorUrl = server.getBaseUrl() + "ali/user/author";
        LConfig.initConfig(RuntimeEnvironment.getApplication(), server.getBaseUrl(), "WX_APP_ID_PLACEHOLDER", "QQ_APP_ID_PLACEHOLDER");
    }

    /**
     * Stops the server and logs the job seeker out of the requests' params.
     */
    public static void close(BackendServer server) {
        server.stop();
        OKHttpUtils.removeFinalParams("userId");
        OKHttpUtils.removeFinalParams("userCode");
    }

    /**
     * A page of the app's browser screen, as AIntent.startBrowser opens it; its JS bridge answers in it.
     */
    public static ShadowWebView openPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BravivioBrowserActivity.class)
                .putExtra(BravivioBrowserActivity.EXTRA_URL, "http://127.0.0.1/page.html");
        BravivioBrowserActivity activity = Robolectric.buildActivity(BravivioBrowserActivity.class, intent).setup().get();
        BravivioWebView webView = activity.findViewById(R.id.android_base_webView);
        return shadowOf((WebView) webView.getView());
    }

    /**
     * The page calls a bridge method: window.BravivioJavaScript.call(method, params, callBack).
     */
    public static void call(ShadowWebView page, String method, String params, String callBack) {
        ((BravivioBaseJavaScript) page.getJavascriptInterface("BravivioJavaScript")).call(method, params, callBack);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the QQ app (absent here): installed, its screens answer the QQ SDK's requests; it answers
     * the request a screen started through that screen's onActivityResult.
     */
    public static class QQApp {

        public static void install() {
            ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            ComponentName screen = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.OpenScreen");
            packageManager.addActivityIfNotPresent(screen);
            IntentFilter filter = new IntentFilter(Tencent.ACTION_LOGIN);
            filter.addAction(Tencent.ACTION_SHARE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(screen, filter);
        }

        /** The answer (JSON) to the request the screen started, done */
        public static void answer(Activity screen, String response) {
            // the screen's own start, if it was started for a result, is not QQ's request
            final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
            waitFor(() -> {
                request[0] = shadowOf(screen).getNextStartedActivityForResult();
                return request[0] != null && (Tencent.ACTION_LOGIN.equals(request[0].intent.getAction())
                        || Tencent.ACTION_SHARE.equals(request[0].intent.getAction()));
            });
            shadowOf(screen).receiveResult(request[0].intent, Activity.RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE, response));
        }
    }

    /**
     * Plays the WeChat app (absent here): records the requests the app sends through the real SDK
     * object, and answers as WeChat does, by starting the app's entry activity with the answer.
     */
    public static class WeChatApp {

        public final List<BaseReq> requests = new ArrayList<>();

        /**
         * Stands between the module and the SDK object LConfig.initConfig made.
         */
        public static WeChatApp install() {
            final WeChatApp weChat = new WeChatApp();
            final IWXAPI sdk = LConfig.mWxApi;
            LConfig.mWxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendReq")) {
                    weChat.requests.add((BaseReq) args[0]);
                }
                return method.invoke(sdk, args);
            });
            return weChat;
        }

        /**
         * WeChat starts the entry activity (包名.wxapi.WXEntryActivity / WXPayEntryActivity, both a
         * BaseWXEntryActivity) with the answer in the SDK's Bundle form and the message header WeChat
         * signs; the SDK's handleIntent checks the header.
         */
        public static BaseWXEntryActivity answer(BaseResp resp) {
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            String content = "weixin://sendresp?appid=" + LConfig.WX_APP_ID;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseWXEntryActivity.class)
                    .putExtras(bundle)
                    .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                    .putExtra("_mmessage_content", content)
                    .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                    .putExtra("_mmessage_appPackage", "com.tencent.mm")
                    // the checksum WeChat puts on a message, computed with the SDK's own helper
                    .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
            return Robolectric.buildActivity(BaseWXEntryActivity.class, intent).create().get();
        }
    }
}
