/*
 * Drives the browser screen under Robolectric. Each test opens the screen from the very intent
 * AIntent.startBrowser sends, then plays the page's part by calling bridge methods or
 * chrome-client callbacks directly. It reads back what the title bar shows and what the shadowed
 * WebView loaded or evaluated. The open helper pulls the sent intent with nextStarted and launches
 * it, so the screen sees only the extras the app itself sets. The page helper unwraps the layout's
 * web view so its shadow can be read.
 */
package com.bravivio.wp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.stub.backend.Store;
import com.bravivio.wp.R;
import com.bravivio.wp.TestWPApplication;
import com.bravivio.wp.server.ServerRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.wp.AppTestSupport.closeAll;
import static com.bravivio.wp.AppTestSupport.launch;
import static com.bravivio.wp.AppTestSupport.nextStarted;
import static com.bravivio.wp.AppTestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestWPApplication.class)
public class BrowserActivityTest {

    @After
    public void tearDown() {
        closeAll();
    }

    /** The page opened as AIntent.startBrowser opens it */
    private BrowserActivity open(String title, String url) {
        // startBrowser only sends the intent from the application context; nothing is created
        // until nextStarted returns that intent and launch builds the activity from it.
        AIntent.startBrowser(RuntimeEnvironment.getApplication(), title, url);
        return launch(BrowserActivity.class, nextStarted());
    }

    private static WebView page(Activity activity) {
        // The layout's webView is a wrapper; getView returns the platform WebView, whose
        // Robolectric shadow records the last loaded URL and the last evaluated script.
        return (WebView) ((BravivioWebView) activity.findViewById(R.id.webView)).getView();
    }

    /** The page's title and the title-bar controls it sets */
    @Test
    public void pageDrivesTitleBar() {
        String url = ServerRequest.jobDetailsUrl(1, 7);
        BrowserActivity activity = open("职位详情", url);
        BravivioTabBarLayout bar = activity.findViewById(R.id.bravivioTabBar);
        assertEquals("职位详情", bar.getTitleView().getText().toString());
        assertEquals(url, shadowOf(page(activity)).getLastLoadedUrl());
        // Calls the chrome client as the WebView would when a page reports a 404 title; the bar
        // then shows the load-failure message instead of the page's title.
        shadowOf(page(activity)).getWebChromeClient().onReceivedTitle(page(activity), "404 Not Found");
        assertEquals("数据加载失败！", bar.getTitleView().getText().toString());

        BravivioWebView webView = activity.findViewById(R.id.webView);
        // Bridge arguments are a JSON array string: the label, the page function to run on a tap,
        // and the value shown in tvMessageNumber. The last argument is the callback name, empty
        // here.
        webView.getBravivioBaseJavaScript().call("setRightButton", "[\"分享\",\"doShare\",\"3\"]", "");
        // The bridge's view changes are only visible after idling the main looper, which runs the
        // work it posted there.
        ShadowLooper.idleMainLooper();
        TextView right = activity.findViewById(R.id.tvRightButton);
        assertEquals("分享", right.getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvMessageNumber)).getText().toString());
        // A tap on the right button makes the page run the named function, which shows up as a
        // javascript: URL loaded into the WebView.
        right.performClick();
        assertEquals("javascript:doShare();", shadowOf(page(activity)).getLastLoadedUrl());

        // setTabButton takes comma-separated tab labels and a handler name; showing the segment
        // tabs hides the title text.
        webView.getBravivioBaseJavaScript().call("setTabButton", "[\"全部,未读\",\"onTab\"]", "");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.segmentTab).getVisibility());
        assertEquals(View.GONE, bar.getTitleView().getVisibility());

        // a page opened without a title shows none of an earlier page's
        AIntent.startBrowser(activity, ServerRequest.searchVideoUrl());
        // nextStarted yields the intent the first browser sent, so this is a separate
        // BrowserActivity instance built from the two-argument startBrowser with no title.
        BravivioTabBarLayout next = launch(BrowserActivity.class, nextStarted()).findViewById(R.id.bravivioTabBar);
        assertEquals("", next.getTitleView().getText().toString());
    }

    /** A file the page asks for is uploaded and handed back to the page */
    @Test
    public void uploadFileForPage() throws Exception {
        BrowserActivity activity = open("上传简历", ServerRequest.getHtmlRoot() + "jobPersonal.html");
        BravivioWebView webView = activity.findViewById(R.id.webView);
        // With onUpload as the callback, the screen does not upload at once; it first starts a
        // content picker for a result.
        webView.getBravivioBaseJavaScript().call("uploadFile", "[\"false\"]", "onUpload");
        ShadowLooper.idleMainLooper();
        // A picker started for a result is read from the activity's shadow rather than from
        // nextStarted.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        File resume = new File(activity.getCacheDir(), "resume.pdf");
        // Real bytes are written to a file in the cache dir and returned as the picker's file:
        // URI, so the upload has content to send.
        Files.write(resume.toPath(), "%PDF-1.4 简历".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(resume)));

        // The upload finishes asynchronously, so the test waits until the page's callback starts
        // with onUpload(true, before checking anything else.
        waitFor(() -> String.valueOf(shadowOf(page(activity)).getLastEvaluatedJavascript()).startsWith("onUpload(true,"));
        assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());
        // Cuts the stored path out of the callback's JSON by keeping the url value from files/ on.
        // For example, a url ending in /files/ab.pdf gives files/ab.pdf, which is the key
        // store().getFile looks up.
        String path = shadowOf(page(activity)).getLastEvaluatedJavascript().replaceAll(".*\"url\":\"[^\"]*/(files/[^\"]+)\".*", "$1");
        Store.StoredFile stored = store().getFile(path);
        // The store keeps the picked file's own name, so resume.pdf comes back.
        assertEquals("resume.pdf", stored.name);
    }
}
