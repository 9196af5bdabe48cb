/*
 * Shows the web page named by EXTRA_URL inside the swipe-to-close screen. With no URL, the
 * activity finishes at once. The title starts from the configured web title and then follows each
 * non-empty page title. Back steps through the page history before closing the screen, and the web
 * view is destroyed with the activity.
 */
package com.bravivio.android.base.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.R;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.tencent.smtt.sdk.WebView;

import org.apache.commons.lang3.StringUtils;

/**
 * 网页界面：打开 EXTRA_URL，标题先用 AConfig.getWebTitle()，再跟随页面标题；返回键先在网页内后退。
 * AIntent.startBrowser 以本类名作为 action 启动网页界面（APP 可以用自己的界面响应这个 action）。
 */
public class BravivioBrowserActivity extends BravivioBaseSlidingActivity {

    /**
     * 网页地址
     */
    public static final String EXTRA_URL = "EXTRA_URL";

    /**
     * Null when onCreate returned early, which is why onBackPressed and onDestroy check it.
     */
    private BravivioWebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_browser);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (StringUtils.isEmpty(url)) {
            finish();
            // Returning here leaves webView unassigned.
            return;
        }
        if (StringUtils.isNotEmpty(AConfig.getWebTitle())) {
            setTitle(AConfig.getWebTitle());
        }
        webView = getView(R.id.android_base_webView);
        webView.initView();
        webView.setOverUrl(false);
        webView.setWebChromeClient(new BravivioWebView.BravivioWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty titles are ignored, so the configured or previous title stays.
                if (StringUtils.isNotEmpty(title)) {
                    setTitle(title);
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only when the web view has no page history left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the web view's resources once the activity is gone.
        if (webView != null) {
            webView.destroy();
        }
    }
}
