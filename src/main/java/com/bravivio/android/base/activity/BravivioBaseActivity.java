/*
 * Every screen inherits a fixed lifecycle: onCreate records the activity in ExitApplication and
 * registers it on EventBus, finish and onDestroy undo both, and onDestroy also dismisses any
 * progress dialog. After each setContentView, onContentChanged looks for the toolbar and makes it
 * the action bar, while onTitleChanged keeps the current and previous titles for resetTitle.
 * Results from other screens arrive as EventBus Intents: onEventIntent filters them by isEvent and
 * the EXTRA_DO_ACTION tag, and getActionName gives the tag a screen should put on the results it
 * sends. checkAppVersion asks the server for the latest version and offers the download link.
 */
package com.bravivio.android.base.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bravivio.android.base.R;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.content.BravivioIntent;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有界面的基类：提示框、进度框、标题栏、EventBus 事件、版本检查。
 * 布局中包含 android_base_view_toolbar（id android_base_toolbar）时，它就是界面的标题栏（ActionBar）。
 * 界面注册在 EventBus 上（子类的 @Subscribe 方法也因此生效）；isEvent 为 true 时，其他界面发出的
 * Intent 事件交给 onDefaultEvent(EXTRA_DO_ACTION, intent)。
 */
public class BravivioBaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * 结果事件（EventBus 上的 Intent）中标记来源的 extra
     */
    private static final String EXTRA_DO_ACTION = "EXTRA_DO_ACTION";

    protected Context context;
    /**
     * Created with the activity, so it posts to the looper of the thread that builds the screen.
     */
    protected Handler handler = new Handler();

    /**
     * 为 true 时接收其他界面发出的 Intent 事件（onDefaultEvent）
     */
    protected boolean isEvent = false;

    /**
     * 返回前是否先检查界面状态（由子类使用）
     */
    protected boolean isCheckBack = false;

    protected Toolbar toolbar;
    protected TextView tvTitleView;
    protected Menu optionMenu;

    private ProgressDialog progressDialog;

    /**
     * 当前标题与它之前的标题（resetTitle 恢复）
     */
    private CharSequence currentTitle;
    private CharSequence lastTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        ExitApplication.addActivity(this);
        // EventBus refuses to register a class that has no @Subscribe method; onEventIntent gives
        // every subclass one, so registering here works for all screens.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed before the window goes away, so the dialog does not outlive its activity.
        hideProgress();
        ExitApplication.removeActivity(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void finish() {
        // Removed already at finish, ahead of onDestroy, so ExitApplication stops listing the
        // closing screen at once.
        ExitApplication.removeActivity(this);
        super.finish();
    }

    /**
     * 释放界面持有的资源，由子类实现并调用
     */
    public void destroy() {
    }

    /**
     * 布局设置后：找到布局里的标题栏
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Toolbar bar = findViewById(R.id.android_base_toolbar);
        // onContentChanged runs after every setContentView. The same toolbar is not set up twice,
        // and a layout without one leaves toolbar unchanged.
        if (bar == null || bar == toolbar) return;
        toolbar = bar;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation arrow behaves exactly like the back key, so a subclass that
                // overrides onBackPressed covers both.
                onBackPressed();
            }
        });
        // The toolbar's own title view, created when the window title was set on it
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first TextView child is taken; if the toolbar has none yet, tvTitleView keeps
            // its earlier value, which is null on a first layout.
            if (toolbar.getChildAt(i) instanceof TextView) {
                tvTitleView = (TextView) toolbar.getChildAt(i);
                break;
            }
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Only a different title shifts the pair. Setting "A" then "B" gives last "A" and current
        // "B"; setting "B" again changes nothing, and resetTitle then restores "A".
        if (!TextUtils.equals(title, currentTitle)) {
            lastTitle = currentTitle;
            currentTitle = title;
        }
        // Color 0 means none was given, so the toolbar keeps its text color.
        if (toolbar != null && color != 0) {
            toolbar.setTitleTextColor(color);
        }
    }

    /**
     * 恢复上一个标题（如搜索框关闭后）
     */
    public void resetTitle() {
        // Null until a second distinct title has been set, so calling this earlier does nothing.
        if (lastTitle != null) {
            setTitle(lastTitle);
        }
    }

    /**
     * 调用方给出的标题（extra "EXTRA_TITLE"），没有时为 defaultTitle
     */
    public String getExtraTitle(String defaultTitle) {
        String title = getIntent().getStringExtra("EXTRA_TITLE");
        // A missing extra and an empty string both fall back to defaultTitle.
        return StringUtils.isEmpty(title) ? defaultTitle : title;
    }

    /**
     * 标题栏返回按钮的颜色
     */
    public void setNavigationIconColor(int color) {
        if (toolbar != null && toolbar.getNavigationIcon() != null) {
            // Replaces the icon with a tinted copy; with no toolbar or no icon the call does
            // nothing.
            toolbar.setNavigationIcon(ImageUtils.tintDrawable(toolbar.getNavigationIcon(), ColorStateList.valueOf(color)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before the hook runs, so subclasses can use optionMenu inside
        // onOptionsMenuInitDone.
        optionMenu = menu;
        onOptionsMenuInitDone();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 菜单已创建，optionMenu 可用
     */
    public void onOptionsMenuInitDone() {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * EventBus 上的 Intent 事件，isEvent 为 true 时交给 onDefaultEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventIntent(Intent intent) {
        // Runs on the main thread for every Intent posted to EventBus, in every open screen. An
        // Intent without the tag, or a screen with isEvent false, drops it.
        String action = intent.getStringExtra(EXTRA_DO_ACTION);
        if (isEvent && action != null) {
            onDefaultEvent(action, intent);
        }
    }

    /**
     * 其他界面发出的结果
     *
     * @param action 结果的来源：调用方给的 EXTRA_DO_ACTION，或结果界面的类名
     */
    public void onDefaultEvent(String action, Intent intent) {
    }

    /**
     * 本界面发出结果时使用的来源：调用方给的 EXTRA_DO_ACTION，没有时为本界面的类名
     */
    public String getActionName() {
        String action = getIntent().getStringExtra(EXTRA_DO_ACTION);
        // A tag given by the caller wins, so results are routed under the name the caller chose.
        return StringUtils.isEmpty(action) ? getClass().getSimpleName() : action;
    }

    public <T extends View> T getView(int id) {
        return findViewById(id);
    }

    public Context getContext() {
        return context;
    }

    public String getApplicationName() {
        return BaseAppUtils.getApplicationName(this);
    }

    public int findColor(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    public void displayImage(ImageView imageView, String url) {
        ImageUtils.displayImage(imageView, url);
    }

    public BravivioIntent getActivity(Class<? extends Activity> activity) {
        return BravivioIntent.newInstance(this).getActivity(activity);
    }

    public void alert(String msg) {
        DialogUtils.alert(this, "系统提醒", msg);
    }

    public void alert(String title, String msg) {
        DialogUtils.alert(this, title, msg);
    }

    /**
     * 提示框，点击“确定”后执行 onOk
     */
    public void alert(String msg, Runnable onOk) {
        alert("系统提醒", msg, onOk);
    }

    public void alert(String title, String msg, final Runnable onOk) {
        DialogUtils.alert(this, title, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onOk is run without a null check, so it must not be null.
                onOk.run();
            }
        });
    }

    public void toast(CharSequence msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 进度框，再次调用时替换前一个；用 hideProgress 关闭
     */
    public Dialog showProgress(String msg) {
        // Closing the previous dialog first keeps at most one dialog referenced by progressDialog.
        hideProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so hideProgress can be called any number of
        // times.
        progressDialog = null;
    }

    /**
     * 内容延伸到状态栏下，状态栏透明
     *
     * @param black 状态栏文字为深色
     * @return 是否为全屏布局（SDK 21 以上）
     */
    public boolean fullScreen(boolean black) {
        // LAYOUT_FULLSCREEN draws the content under the status bar, and LAYOUT_STABLE keeps the
        // insets from changing when the bars hide.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // Dark status-bar text exists only from SDK 23; below that, black is ignored.
        if (black && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(option);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Reports whether the status bar could be made transparent, which needs SDK 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 检查新版本，有新版本时提示下载
     */
    public void checkAppVersion() {
        checkAppVersion(false);
    }

    /**
     * 检查新版本：向 BaseRequest.checkVersionUrl 请求最新版本（versionName、versionCode、downloadUrl、
     * updateInfo），比本 APP 新时提示下载
     *
     * @param showNoUpdate 没有新版本（或检查失败）时也提示
     */
    public void checkAppVersion(final boolean showNoUpdate) {
        // With no URL configured nothing is requested, and no message is shown even when
        // showNoUpdate is true.
        if (StringUtils.isEmpty(BaseRequest.checkVersionUrl)) return;
        OKHttpUtils.getInstance().post(BaseRequest.checkVersionUrl, new HashMap<String, Object>(), new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, Map<String, Object> version) {
                super.onCallBackEntity(success, message, version);
                // The reply can arrive after the screen has started closing, and a dialog shown
                // then would attach to a closing window.
                if (isFinishing()) return;
                // Only a strictly higher code prompts: a server code of 12 against an installed 11
                // offers the download, while 11 against 11 does not.
                if (success && version != null && NumberUtils.formatToLong(version.get("versionCode")) > getVersionCode()) {
                    final String downloadUrl = String.valueOf(version.get("downloadUrl"));
                    String info = "最新版本：" + version.get("versionName");
                    if (version.get("updateInfo") != null) {
                        info += "\n" + version.get("updateInfo");
                    }
                    DialogUtils.confirm(context, "发现新版本", info, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The download URL is opened with ACTION_VIEW, leaving it to whichever
                            // app handles that URI.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                        }
                    });
                } else if (showNoUpdate) {
                    // A successful check with no newer version reports that the app is up to date;
                    // a failed one shows the server's message.
                    alert(success ? "当前已是最新版本！" : message);
                }
            }
        });
    }

    private long getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 0, so any positive server code then counts as newer.
            return 0;
        }
    }
}
