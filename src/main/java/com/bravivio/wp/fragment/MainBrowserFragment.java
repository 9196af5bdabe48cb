/*
 * Hosts one web page whose URL, title and first-load flag come from the fragment arguments, inside
 * a pull-to-refresh layout under a title bar that fades in as the page scrolls. The first load
 * goes through BaseFragment's lazy path, where requestData loads the plain URL. Later reloads go
 * through reload, which appends a timestamp parameter so that each request uses a distinct URL.
 * Pull-to-refresh, a "LoginSuccess" string event and restarting after a load all reload the page.
 */
package com.bravivio.wp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.listener.OnBravivioScrollListener;
import com.bravivio.android.base.utils.SelfStrUtils;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.wp.R;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.server.WebJavaScript;

import org.greenrobot.eventbus.Subscribe;

public class MainBrowserFragment extends BaseFragment implements OnBravivioScrollListener {
    private BravivioWebView webView;
    private SwipeRefreshLayout refreshLayout;
    private BravivioTabBarLayout tabBarLayout;
    private String url;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments the url stays null.
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        refreshLayout = getView(R.id.refreshLayout);
        webView = getView(R.id.webView);
        webView.initView();
        webView.getBravivioBaseJavaScript().addTargetClass(WebJavaScript.class);
        webView.setOverUrl(false);
        webView.setLongClick(false);
        webView.setLongText(false);
        webView.setSwipeRefreshLayout(refreshLayout);
        webView.setOnBravivioScrollListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ServerRequest.getHtmlRoot().startsWith("http://")) {
                    reload();
                } else {
                    BravivioBaseJavaScript.postWebViewEvent("Refresh");
                }
                // Posting defers hiding the spinner until after this callback has returned.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        });
        // This direct load does not set isDataLoaded, so BaseFragment's lazy path still calls
        // requestData when the page first starts visible.
        if (getArguments() != null && getArguments().getBoolean("firstLoad")) {
            webView.loadUrl(url);
        }
        tabBarLayout = getView(R.id.bravivioTabBar);
        String title = SelfStrUtils.defaultValue(getArguments().getString("title"), "首页");
        tabBarLayout.setTitle(title);
        tabBarLayout.setAlphaTitle(true);
        // The bar starts fully transparent, and onScrollChanged raises its alpha.
        tabBarLayout.setBackgroundAlpha(0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_browser, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("STAG", "onDestroy：" + webView.getUrl());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("STAG", "onDestroyView：" + webView.getUrl());
    }

    @Subscribe
    public void onEventByAction(String action) {
        // Strings posted on the bus reach every subscriber; only "LoginSuccess", in any letter
        // case, triggers a reload here.
        if (action.equalsIgnoreCase("LoginSuccess")) {
            reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWebViewDrawable();
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Alpha is the scroll offset times 1.2, capped at 255. A scroll of 100 gives 120, and any
        // scroll of 213 or more gives 255.
        tabBarLayout.setBackgroundAlpha((int) Math.min(webView.getWebScrollY() * 1.2, 255));
    }

    @Override
    public void onStart() {
        // Read before super.onStart, which loads a visible page the first time. isDataLoaded is
        // cleared only by onDestroyView, so a restart after onStop reloads the page.
        boolean loadedBefore = isDataLoaded;
        super.onStart();
        if (loadedBefore) {
            Log.d("STAG", "重新进入APP：刷新网页！");
            reload();
        }
    }

    private void refreshWebViewDrawable() {
        if (webView != null) {
            webView.refreshDrawableState();
            webView.postInvalidate();
        }
    }

    @Override
    public void requestData() {
        webView.loadUrl(url);
    }

    public void reload() {
        // A URL that already has a query gets "&t=", any other gets "?t=". For example, "a?x=1"
        // becomes "a?x=1&t=" plus the current milliseconds.
        if (url.contains("?")) {
            webView.loadUrl(url + "&t=" + System.currentTimeMillis());
        } else {
            webView.loadUrl(url + "?t=" + System.currentTimeMillis());
        }
    }
}
