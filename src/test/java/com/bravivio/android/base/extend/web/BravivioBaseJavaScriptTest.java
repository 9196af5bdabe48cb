/*
 * Adds a bridge class to a web view and calls it as a page would: by method name, a JSON array of
 * arguments and a callback name. The test checks that the reply is evaluated as callback(success,
 * value) in the page. An unknown method name gets a failure callback carrying an error text.
 */
package com.bravivio.android.base.extend.web;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.bravivio.android.base.views.control.BravivioWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BravivioBaseJavaScriptTest {

    /**
     * A bridge class as the modules write them: public methods (WebResponse, String...).
     */
    public static class EchoJavaScript extends BravivioBaseJavaScript {
        /**
         * Receives the response object first and then one String taken from the call's argument
         * array.
         */
        public void echo(WebResponse webResponse, String text) {
            // Adds the host activity's simple class name; for a plain Activity this gives
            // "hi@Activity".
            webResponse.callBack(true, text + "@" + webView.getActivity().getClass().getSimpleName());
        }
    }

    @Test
    public void pageCallReachesRegisteredMethodAndAnswerGoesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravivioWebView webView = new BravivioWebView(activity);
        webView.initView();
        webView.getBravivioBaseJavaScript().addTargetClass(EchoJavaScript.class);
        webView.loadUrl("http://127.0.0.1/page.html");

        // Without an X5 core the web view runs on the system WebView, which Robolectric records.
        ShadowWebView page = shadowOf((WebView) webView.getView());
        BravivioBaseJavaScript bridge = (BravivioBaseJavaScript) page.getJavascriptInterface("BravivioJavaScript");
        // Arguments come in as a JSON array string; "[\"hi\"]" supplies the text parameter.
        bridge.call("echo", "[\"hi\"]", "onEcho");
        // The reply is posted to the main looper, so it is idled before reading the evaluated
        // script.
        shadowOf(Looper.getMainLooper()).idle();

        // The reply takes the form callback(success, JSON value), ending in a semicolon.
        assertEquals("onEcho(true,\"hi@Activity\");", page.getLastEvaluatedJavascript());
        // The instance that ran the call has the registered class.
        assertSame(EchoJavaScript.class, webView.getBravivioBaseJavaScript().getAction().getClass());

        // Null arguments and an unknown name still produce a callback, with false and an error
        // text.
        bridge.call("noSuchMethod", null, "onFail");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onFail(false,\"未找到方法：noSuchMethod\");", page.getLastEvaluatedJavascript());
    }
}
