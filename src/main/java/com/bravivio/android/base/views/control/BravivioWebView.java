/*
 * Wraps the Tencent X5 WebView so that JavaScript, DOM storage and file access are on, a
 * BravivioBaseJavaScript bridge is built, and link clicks and long presses are filtered. Nothing
 * is set up until initView runs. The link and long-press handlers read overUrl, longClick and
 * longText each time an event arrives, so the setters take effect without calling initView again.
 * onScrollChanged turns an attached SwipeRefreshLayout on or off by scroll position and passes
 * every scroll on to the listener.
 */
package com.bravivio.android.base.views.control;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.listener.OnBravivioScrollListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 网页控件（腾讯 X5 内核，没有 X5 内核时为系统 WebView）。使用前调用 initView：打开 JavaScript、
 * 注入桥对象（getBravivioBaseJavaScript），并按 setOverUrl / setLongClick / setLongText 处理链接与长按。
 */
public class BravivioWebView extends WebView {

    /**
     * 网页的标题、进度等回调，BrowserActivity 用它跟随页面标题
     */
    public static class BravivioWebChromeClient extends WebChromeClient {
    }

    /**
     * Null until initView builds it, so getBravivioBaseJavaScript returns null before that call.
     */
    private BravivioBaseJavaScript bravivioBaseJavaScript;
    private OnBravivioScrollListener onBravivioScrollListener;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 点击页面里的链接时打开新的网页界面（false 为在本网页内打开）
     */
    private boolean overUrl = true;

    /**
     * 长按交给网页处理（false 时长按无反应）
     */
    private boolean longClick = true;

    /**
     * 长按文字可以选择文字
     */
    private boolean longText = true;

    public BravivioWebView(Context context) {
        super(context);
    }

    public BravivioWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 初始化设置、桥对象和链接、长按的处理
     */
    public void initView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        bravivioBaseJavaScript = new BravivioBaseJavaScript(this);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only http and https links go to AIntent.startBrowser, and returning true keeps
                // this view from loading them. Any other scheme, or any link while overUrl is
                // false, returns false and loads in place.
                if (overUrl && (url.startsWith("http://") || url.startsWith("https://"))) {
                    AIntent.startBrowser(getContext(), url);
                    return true;
                }
                return false;
            }
        });
        setWebChromeClient(new BravivioWebChromeClient());

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // true 表示已处理，网页不再响应这次长按
                if (!longClick) return true;
                // With longText false, the press is consumed when the hit result is null,
                // UNKNOWN_TYPE or EDIT_TEXT_TYPE. A long press on paragraph text is UNKNOWN_TYPE,
                // so true is returned and no selection starts, while links and images return false
                // and reach the page.
                if (!longText) {
                    HitTestResult result = getHitTestResult();
                    return result == null || result.getType() == HitTestResult.UNKNOWN_TYPE || result.getType() == HitTestResult.EDIT_TEXT_TYPE;
                }
                return false;
            }
        });
    }

    public BravivioBaseJavaScript getBravivioBaseJavaScript() {
        return bravivioBaseJavaScript;
    }

    /**
     * 网页所在的界面；不在界面中时为 null
     */
    public Activity getActivity() {
        Context context = getContext();
        // Unwraps base contexts one level at a time until an Activity is found, so a theme wrapper
        // around an Activity still resolves. A context that is not a ContextWrapper ends the loop
        // with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Read at each link click, so a change applies from the next link onward.
     */
    public void setOverUrl(boolean overUrl) {
        this.overUrl = overUrl;
    }

    public void setLongClick(boolean longClick) {
        this.longClick = longClick;
    }

    public void setLongText(boolean longText) {
        this.longText = longText;
    }

    public void setOnBravivioScrollListener(OnBravivioScrollListener onBravivioScrollListener) {
        this.onBravivioScrollListener = onBravivioScrollListener;
    }

    /**
     * 下拉刷新只在网页滚动到顶部时可用
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    /**
     * 网页内容滚动（X5 内核与系统 WebView 都回调到这里）
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (swipeRefreshLayout != null) {
            // getWebScrollY is 0 only at the very top; once the page has scrolled down,
            // pull-to-refresh is off and a downward drag scrolls the page instead.
            swipeRefreshLayout.setEnabled(getWebScrollY() == 0);
        }
        if (onBravivioScrollListener != null) {
            onBravivioScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
