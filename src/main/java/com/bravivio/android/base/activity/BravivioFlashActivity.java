/*
 * Launch-screen activity that, before continuing, may show a non-cancellable consent popup loading
 * the configured tip page in a web view. onCreate shows that popup only when the tip page string
 * is set and the ARecord flag keyed by that same string is still true; otherwise it goes straight
 * to hasPermission. Agreeing closes the popup and runs requestPermissions, which clears the flag
 * and always ends in hasPermission. It also offers status bar and full-screen helpers, and keeps
 * itself in the ExitApplication list so exitApp can close it.
 */
package com.bravivio.android.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.R;
import com.bravivio.android.base.extend.content.BravivioIntent;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.jaeger.library.StatusBarUtil;

import io.reactivex.rxjava3.functions.Consumer;

import org.apache.commons.lang3.StringUtils;

public class BravivioFlashActivity extends AppCompatActivity {

    protected Handler handler = new Handler();
    protected Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration pairs with the removal in finish; without it, exitApp from the cancel
        // dialog would not reach this activity.
        ExitApplication.addActivity(this);

        // Kept for the anonymous listeners and transparentStatusBar; it is null until onCreate
        // runs.
        context = this;

        // The flag defaults to true, so on a fresh install with a tip page configured the popup
        // appears; once hasPermission or requestPermissions stores false, later launches skip it.
        if (StringUtils.isNotEmpty(AConfig.getRequestPermissionsTipHtml()) && ARecord.get().getBoolean(AConfig.getRequestPermissionsTipHtml(), true)) {
            showConfirm();
        } else {
            hasPermission();
        }
    }

    /**
     * The single continuation point after the consent step; here it only stores false under the
     * tip page key so the popup is not shown again.
     */
    public void hasPermission() {
        if (StringUtils.isNotEmpty(AConfig.getRequestPermissionsTipHtml())) {
            ARecord.get().setAttr(AConfig.getRequestPermissionsTipHtml(), false);
        }
    }

    /**
     * The flag is cleared before the request starts, so the popup is not repeated even if the
     * permission dialog is left without an answer.
     */
    protected void requestPermissions() {
        if (StringUtils.isNotEmpty(AConfig.getRequestPermissionsTipHtml())) {
            ARecord.get().setAttr(AConfig.getRequestPermissionsTipHtml(), false);
        }

        com.tbruyelle.rxpermissions3.RxPermissions rxPermissions = new com.tbruyelle.rxpermissions3.RxPermissions(this);

        try {
            // hasPermission runs on error and on every emitted result alike; whether the
            // permissions were granted is not checked.
            rxPermissions.request(BaseAppUtils.getMustPermissions(this)).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Throwable {
                    hasPermission();
                }
            }).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    hasPermission();
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building or subscribing to the request, so startup
            // still continues.
            e.printStackTrace();
            hasPermission();
        }
    }

    /**
     * Empty body means the back key does nothing while this screen is shown.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        ExitApplication.removeActivity(this);
        super.finish();
    }

    /**
     * The popup cannot be cancelled by touch or back, so its two buttons are the only way out.
     */
    protected void showConfirm() {
        BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(this);

        View viewDialog = LayoutInflater.from(this).inflate(R.layout.android_base_view_first_permissions, null);
        BravivioWebView bravivioWebView = viewDialog.findViewById(R.id.android_base_bravivioWebView);
        bravivioWebView.initView();
        bravivioWebView.setOverUrl(false);
        bravivioWebView.loadUrl(AConfig.getRequestPermissionsTipHtml());
        viewDialog.findViewById(R.id.android_base_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bravivioPopupMenu.close();
                requestPermissions();
            }
        });

        // The alert's positive button has no listener and only dismisses the alert, leaving the
        // consent popup open; the negative button exits the whole app.
        viewDialog.findViewById(R.id.android_base_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AndroidBaseDialogStyleC);
                builder.setTitle("系统提醒");
                builder.setMessage("您需要同意" + BaseAppUtils.getApplicationName(context) + "隐私协议，才能继续使用" + BaseAppUtils.getApplicationName(context) + "，否则非常遗憾我们无法为您提供服务");
                builder.setPositiveButton("确定", null);
                builder.setNegativeButton("关闭APP", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExitApplication.exitApp();
                    }
                });
                builder.show();
            }
        });

        // The web view area takes 70% of the screen height, e.g. 2000 px gives (int) 1400.0 = 1400
        // px.
        bravivioPopupMenu.addItem(viewDialog, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (DensityUtils.getHeightInPx() * 0.7)))
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setRadius(8)
                .showFromCenterMask();
    }

    /**
     * Returns the intent builder aimed at the given class; the caller decides when to start it.
     */
    public BravivioIntent getActivity(Class<? extends Activity> activity) {
        BravivioIntent bravivioIntent = BravivioIntent.newInstance(this);
        bravivioIntent.getActivity(activity);
        return bravivioIntent;
    }

    /**
     * From Lollipop on, the window colour is set directly; older versions tint with colorPrimary
     * and then make the bar translucent through StatusBarUtil.
     */
    public void transparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            StatusBarUtil.setColor(this, BaseAppUtils.getColorPrimary(context));
            StatusBarUtil.setTranslucent(this);
        }
    }

    public boolean fullScreen() {
        return fullScreen(false);
    }

    /**
     * Layout flags let content extend under the status bar while keeping insets stable; black adds
     * the light-status-bar flag, which Android only applies from API 23.
     */
    public boolean fullScreen(boolean black) {
        int sdkV = Build.VERSION.SDK_INT;

        View decorView = getWindow().getDecorView();
        int option = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (black) {
                // dark status bar icons
                option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }

        decorView.setSystemUiVisibility(option);
        transparentStatusBar();
        // True only where the transparent status bar colour could be set, so callers can tell
        // whether content actually sits under a clear bar.
        return sdkV >= Build.VERSION_CODES.LOLLIPOP;
    }
}
