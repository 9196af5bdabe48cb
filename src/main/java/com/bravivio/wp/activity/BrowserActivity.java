/*
 * Hosts a web page in a BravivioWebView and lets the page drive the native toolbar. onCreate reads
 * the target URL from the intent and sets fullscreen, light and back flags from substrings in it.
 * It then wires the toolbar, web view, title handling and keyboard listener, and loads the page.
 * The page reaches setRightButton, setRightMenu, setSearch and setTabButton through the
 * OnWebViewUIListener interface, and each installs handlers that call back into the page with
 * "javascript:" URLs on the same webView. onActivityResult uploads a picked file and answers the
 * pending web response held by the bridge's action.
 */
package com.bravivio.wp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioScrollListener;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.BravivioSoftKeyboardHelper;
import com.bravivio.android.base.views.control.BravivioWaveSideBarView;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.wp.R;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.server.WebJavaScript;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BrowserActivity extends BravivioBaseSlidingActivity implements OnBravivioScrollListener, BravivioBaseJavaScript.OnWebViewUIListener, BravivioWaveSideBarView.OnTouchLetterChangeListener {
    /**
     * Intent extra read as a boolean in onCreate and passed to webView.setOverUrl; it defaults to
     * false when absent.
     */
    public static String EXTRA_OVER_URL = "over_url";


    /**
     * Request code matched in onActivityResult; only SELECT_FILE leads to the upload path there,
     * and SELECT_VIDEO_FILE is not checked in this class.
     */
    public final static int SELECT_FILE = 1009;
    public final static int SELECT_VIDEO_FILE = 1010;

    private BravivioTabBarLayout bravivioTabBarLayout;
    private BravivioWebView webView;
    private FrameLayout flWebContainer;

    private LinearLayout llSearchContainer;
    private EditText etSearch;

    /**
     * Set from "fullscreen=true" in the target URL; when true the toolbar starts transparent and
     * fades in as the page scrolls, and the web container gets no top margin.
     */
    private boolean webViewFullScreen = false;
    private boolean webViewLight = false;
    /**
     * Cleared only by "back=false" in the target URL, which hides and disables the toolbar's
     * navigation view.
     */
    private boolean webViewBack = true;
    private BravivioWaveSideBarView letterView;
    private SegmentTabLayout segmentTab;

    private TextView tvRightButton;
    private ImageView imgRightMenu;
    private TextView tvMessageNumber;


    /**
     * Protected so a subclass can change the layout before onCreate calls setContentView; any
     * replacement must still contain every view id looked up there.
     */
    protected int layoutId = R.layout.activity_browser;

    private String formatUrl(String oldUrl) {
        if (ServerRequest.getHtmlRoot().startsWith("file://")) {
            return ServerRequest.getHtmlRoot() + StringUtils.strip(oldUrl.split("\\?")[0], "/");
        } else {
            return ServerRequest.getHtmlRoot() + StringUtils.strip(oldUrl, "/");
        }
    }

    @Override
    public void destroy() {
        // Any exception from destroying the web view is swallowed so teardown always completes.
        try {
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        // Sends an OnPageExit event to the page before closing; when onCreate finishes early for
        // lack of a URL, webView is still null and the call is skipped.
        if (webView != null) {
            webView.loadUrl("javascript:onEvent('OnPageExit');");
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are processed, and only SELECT_FILE among them; cancelled picks
        // reach the superclass alone.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                Uri uri = data.getData();
                // Resolves the picked content Uri to a filesystem path; an empty result aborts
                // with an alert.
                String path = FileUtils.getPath(context, uri);
                if (StringUtils.isEmpty(path)) {
                    alert("\u6587\u4ef6\u9009\u62e9\u5931\u8d25\uff01\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
                    return;
                } else {
                    // For .mp4 files the duration is read by preparing a MediaPlayer, and more
                    // than 30000 ms aborts the upload: a 31000 ms clip is refused while exactly
                    // 30000 ms passes. If preparing throws IOException the check is skipped and
                    // the upload goes ahead.
                    if (path.toLowerCase().endsWith(".mp4")) {
                        try {
                            MediaPlayer player = new MediaPlayer();
                            player.setDataSource(path);
                            player.prepare();
                            int duration = player.getDuration();
                            player.release();
                            if (duration > 30000) {
                                alert("系统提醒", "视频时长不允许超过30秒！");
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                    // An existing file is posted as the multipart field "file" to the main URL's
                    // "upload" endpoint while a progress dialog is shown.
                    File file = new File(path);
                    if (file.exists()) {
                        showProgress("正在上传中，请稍后……");
                        Map files = new HashMap<>();
                        files.put("file", file);
                        OKHttpUtils.getInstance().post(ServerRequest.getMainUrl() + "upload", files, new SimpleHttpCallBack<BaseEntity>() {
                            @Override
                            public void onCallBackEntity(boolean success, String showMsg, BaseEntity entity) {
                                super.onCallBackEntity(success, showMsg, entity);
                                hideProgress();
                                if (success) {
                                    toast("上传成功！");
                                    // The pending web response receives the uploaded entity and is
                                    // then cleared, so it is answered once; on failure the message
                                    // is shown via AIntent.doAlert and the pending response is
                                    // left in place.
                                    if (webView.getBravivioBaseJavaScript().getAction().getWebResponse() != null) {
                                        webView.getBravivioBaseJavaScript().getAction().getWebResponse().callBack(true, entity);
                                        webView.getBravivioBaseJavaScript().getAction().setWebResponse(null);
                                    }
                                } else {
                                    AIntent.doAlert(showMsg);
                                }
                            }
                        });
                    } else {
                        alert("文件不存在！");
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        String targetUrl = getIntent().getStringExtra(BravivioBrowserActivity.EXTRA_URL);
        // Without a target URL there is nothing to show, so the activity finishes before any view
        // is looked up.
        if (StringUtils.isEmpty(targetUrl)) {
            finish();
            return;
        }
        bravivioTabBarLayout = getView(R.id.bravivioTabBar);
        bravivioTabBarLayout.setTitle(AConfig.getWebTitle());
        flWebContainer = getView(R.id.flWebContainer);
        letterView = getView(R.id.letterView);
        letterView.setOnTouchLetterChangeListener(this);
        // The letter side bar is shown only for URLs containing "chatLinkMan.html"; its touches
        // are forwarded to the page through onLetterChange.
        if (targetUrl.contains("chatLinkMan.html")) {
            letterView.setVisibility(View.VISIBLE);
        } else {
            letterView.setVisibility(View.GONE);
        }

        // Optional toolbar parts start hidden; the page reveals them later through the setters
        // below.
        segmentTab = getView(R.id.segmentTab);
        segmentTab.setVisibility(View.GONE);
        tvRightButton = getView(R.id.tvRightButton);
        tvRightButton.setVisibility(View.GONE);
        tvMessageNumber = getView(R.id.tvMessageNumber);
        tvMessageNumber.setVisibility(View.GONE);
        imgRightMenu = getView(R.id.imgRightMenu);
        ((ViewGroup) imgRightMenu.getParent()).setVisibility(View.GONE);
        llSearchContainer = getView(R.id.llSearchContainer);
        etSearch = getView(R.id.etSearch);
        llSearchContainer.setVisibility(View.GONE);

        // Flags are plain substring tests on the whole URL, so the text matching anywhere in it,
        // including inside another parameter's value, turns the mode on.
        webViewFullScreen = targetUrl.contains("fullscreen=true");
        webViewLight = targetUrl.contains("light=true");

        if (targetUrl.contains("back=false")) {
            webViewBack = false;
        }


        // Runs once the toolbar is initialised; outside fullscreen mode it makes the toolbar
        // opaque and pushes the web container down by the bar height so the page is not covered.
        // It returns early when webView has not been assigned yet.
        bravivioTabBarLayout.setOnInitDone(new Runnable() {
            @Override
            public void run() {
                if (webView == null) return;
                if (!webViewFullScreen) {
                    bravivioTabBarLayout.setBackgroundAlpha(255);
                    ViewUtils.setMargins(flWebContainer, 0, bravivioTabBarLayout.getBarHeight(), 0, 0);
                }
            }
        });
        if (!webViewBack) {
            bravivioTabBarLayout.getNavigationView().setEnabled(false);
            bravivioTabBarLayout.getNavigationView().setVisibility(View.GONE);
        }
        webView = getView(R.id.webView);
        // WebJavaScript is registered with the bridge and this activity is set as its UI listener
        // before the page is loaded, so the page's toolbar calls arrive here.
        webView.initView();
        webView.getBravivioBaseJavaScript().addTargetClass(WebJavaScript.class);
        // Over-URL and long-text modes default to off; over-URL is turned on only when the intent
        // carries EXTRA_OVER_URL as true.
        webView.setOverUrl(false);
        webView.setLongText(false);
        if (getIntent().getExtras() != null) {
            webView.setOverUrl(getIntent().getBooleanExtra(EXTRA_OVER_URL, false));
        }
        webView.getBravivioBaseJavaScript().setOnWebViewUIListener(this);
        webView.loadUrl(targetUrl);
        webView.setWebChromeClient(new BravivioWebView.BravivioWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A literal "null" title falls back to the configured web title, and an empty
                // title leaves the current one. A title containing 404, 500, Error or either of
                // two Chinese error phrases is replaced with a load-failure message.
                if (title.equalsIgnoreCase("null")) {
                    bravivioTabBarLayout.setTitle(AConfig.getWebTitle());
                } else if (StringUtils.isEmpty(title)) {

                } else {
                    bravivioTabBarLayout.setTitle(title);
                    if (title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("找不到网页") || title.contains("网页无法打开")) {
                        bravivioTabBarLayout.setTitle("数据加载失败！");
                    }
                }
            }
        });
        webView.setOnBravivioScrollListener(this);
        // In fullscreen mode the toolbar starts fully transparent, and onScrollChanged raises its
        // alpha.
        if (webViewFullScreen) bravivioTabBarLayout.setBackgroundAlpha(0);

        // Each time the soft keyboard opens, a ScrollToBottom event is posted to the page through
        // handler after a 500 ms delay; closing the keyboard does nothing.
        new BravivioSoftKeyboardHelper(getWindow().getDecorView()).addSoftKeyboardStateListener(new BravivioSoftKeyboardHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                Log.d("STAG", "keyboardHeightInPx:" + keyboardHeightInPx);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BravivioBaseJavaScript.postWebViewEvent("ScrollToBottom");
                    }
                }, 500);
            }

            @Override
            public void onSoftKeyboardClosed() {
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy() runs after the superclass teardown and tolerates a null web view.
        destroy();
    }

    @Override
    public void onLetterChange(String letter) {
        // The touched letter is passed to the page's onLetter function inside a single-quoted
        // string.
        webView.loadUrl("javascript:onLetter('" + letter + "');");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.postInvalidate();
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (webViewFullScreen) {
            // Alpha grows by 0.6 per pixel of vertical web scroll and is capped at 255: 100 px
            // gives 60, and 425 px or more gives 255. Math.abs keeps negative scroll values from
            // producing a negative alpha.
            bravivioTabBarLayout.setBackgroundAlpha((int) Math.min(Math.abs(0.6 * webView.getWebScrollY()), 255));
        }
    }


    @Override
    public void setRightButton(String title, final String checkFunction, String numText) {
        // An empty title leaves the button hidden. A title ending in "@image" is an icon path: the
        // suffix is removed, the rest goes through formatUrl and is shown in the image slot,
        // otherwise the text button is shown. Either way a click calls the page function named by
        // checkFunction with no arguments.
        if (StringUtils.isEmpty(title)) return;
        if (title.endsWith("@image")) { //给定的是图片
            ((ViewGroup) imgRightMenu.getParent()).setVisibility(View.VISIBLE);
            ImageUtils.displayImage(imgRightMenu, formatUrl(title.replace("@image", "")));
            imgRightMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl("javascript:" + checkFunction + "();");
                }
            });
        } else {
            tvRightButton.setVisibility(View.VISIBLE);
            tvRightButton.setText(title);
            tvRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl("javascript:" + checkFunction + "();");
                }
            });
        }
        // The badge shows numText only when NumberUtils.formatToInt yields a positive number;
        // otherwise it is hidden.
        if (NumberUtils.formatToInt(numText) > 0) {
            tvMessageNumber.setVisibility(View.VISIBLE);
            tvMessageNumber.setText(numText);
        } else {
            tvMessageNumber.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRightMenu(String icon, final String menuName, final String imgs, final String clickEvent) {
        // Both icon and menuName are required. Each click builds a fresh popup from the
        // comma-separated names and images, matched by position.
        if (StringUtils.isEmpty(menuName) || StringUtils.isEmpty(icon)) return;
        ((ViewGroup) imgRightMenu.getParent()).setVisibility(View.VISIBLE);
        ImageUtils.displayImage(imgRightMenu, formatUrl(icon));
        imgRightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] menuNames = menuName.split(",");
                String[] menuImgs = imgs.split(",");
                BravivioPopupMenu menu = BravivioPopupMenu.newInstance(context).setLineColor(Color.parseColor("#cccccc")).setMenuWidth(DensityUtils.dip2px(180));
                for (int i = 0; i < menuNames.length; i++) {
                    // A name without a matching image gets no icon: names "A,B,C" with images
                    // "a.png" give only the first item an icon. A click passes menuItem.getIndex()
                    // to the page function clickEvent.
                    menu.addItem(menuNames[i], null, i < menuImgs.length ? formatUrl(menuImgs[i]) : null, new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View view) {
                            webView.loadUrl("javascript:" + clickEvent + "(" + menuItem.getIndex() + ");");
                        }
                    });
                }

                menu.showAnchorRight(v);
            }
        });
    }


    @Override
    public void setSearch(String hint, final String checkFunction) {
        // Search takes the place of the title and the tab segment in the toolbar.
        bravivioTabBarLayout.getTitleView().setVisibility(View.GONE);
        llSearchContainer.setVisibility(View.VISIBLE);
        segmentTab.setVisibility(View.GONE);
        // Only the hint text before the first "@" is shown. A hint ending in "@readonly" makes the
        // field non-editable and turns a tap into a call to checkFunction; otherwise the search
        // key sends the typed keyword to checkFunction.
        etSearch.setHint(hint.split("@")[0]);
        if (hint.endsWith("@readonly")) {
            etSearch.setInputType(InputType.TYPE_NULL);
            etSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl("javascript:" + checkFunction + "();");
                }
            });
        } else {
            etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        ViewUtils.closeKeyboard(etSearch);
                        // escape the text so it stays inside the single-quoted JS string
                        String keyword = etSearch.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
                        webView.loadUrl("javascript:" + checkFunction + "('" + keyword + "');");
                        // Returning true consumes the search action; other editor actions fall
                        // through to default handling.
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void setTabButton(String menuName, final String selectFunction) {
        // At least two comma-separated names are needed, and fewer leave the toolbar unchanged.
        // The segmented tabs then replace title and search, the first tab is selected, and each
        // newly selected position is passed to selectFunction; reselecting the current tab does
        // nothing.
        if (StringUtils.isEmpty(menuName)) return;
        String[] menuNames = menuName.split(",");
        if (menuNames.length < 2) return;
        bravivioTabBarLayout.getTitleView().setVisibility(View.GONE);
        llSearchContainer.setVisibility(View.GONE);
        segmentTab.setVisibility(View.VISIBLE);
        segmentTab.setTabData(menuNames);
        segmentTab.setCurrentTab(0);
        segmentTab.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                webView.loadUrl("javascript:" + selectFunction + "(" + position + ");");
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }

    @Override
    public String getSearchValue() {
        // Always null; this activity keeps no search value of its own.
        return null;
    }
}
