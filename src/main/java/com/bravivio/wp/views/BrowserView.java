/*
 * Hosts one web page in a full-size web view with WebJavaScript added to its script bridge, and
 * shows itself as a bottom-anchored dialog. Call loadUrl, then showFromBottomNoMask. The view
 * itself becomes the dialog's content, so showing it again while it still sits in an earlier
 * dialog would fail because the view already has a parent.
 */
package com.bravivio.wp.views;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bravivio.android.base.extend.dialog.BravivioDialog;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.wp.R;
import com.bravivio.wp.server.WebJavaScript;

/**
 * 网页面板：一个网页（带 WebJavaScript），从屏幕底部弹出，背后不加遮罩；点击面板外关闭
 */
public class BrowserView extends FrameLayout {

    private final BravivioWebView webView;

    public BrowserView(Context context) {
        super(context);
        webView = new BravivioWebView(context);
        webView.initView();
        webView.getBravivioBaseJavaScript().addTargetClass(WebJavaScript.class);
        webView.setOverUrl(false);
        webView.setLongText(false);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * 从底部弹出，高度为 height（px），宽度为屏幕宽度
     */
    public void showFromBottomNoMask(int height) {
        BravivioDialog dialog = new BravivioDialog(getContext(), R.style.AndroidBaseDialogStyleA);
        dialog.setContentView(this);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // Sizing is applied after setContentView: full width by the given pixel height. For
        // example, 800 gives a full-width 800 px strip that is pinned to the screen's bottom edge.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        window.setGravity(Gravity.BOTTOM);
        // The input-method animation slides the panel up from below, the way a keyboard appears.
        window.setWindowAnimations(android.R.style.Animation_InputMethod);
        dialog.show();
    }
}
