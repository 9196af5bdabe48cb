/*
 * Walks the user through the system screens that let the app keep running in the background, one
 * confirmation dialog per screen. whiteListMatters builds candidate intents: the
 * battery-optimization screen on API 23 and up, then one explicit component per vendor row. It
 * keeps only those this device can resolve, or falls back to the app's own details page. showNext
 * then chains the dialogs: each confirm tries to open its screen and then shows the next, so the
 * screens are offered in list order.
 */
package com.bravivio.base.easemob;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用白名单：引导用户打开系统的电池优化与各厂商的自启动设置，使应用在后台也能及时收到消息
 */
public class IntentWrapper {

    /**
     * 各厂商的自启动管理界面：名称与组件
     */
    private static final String[][] VENDOR_SETTINGS = {
            {"华为", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"小米", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"OPPO", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"魅族", "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"},
            {"三星", "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
    };

    /**
     * 依次提示打开本机上存在的白名单设置界面；都不存在时打开应用详情
     *
     * @param reason 提示中说明的原因，如“及时收到好友消息”
     */
    public static void whiteListMatters(Activity activity, String reason) {
        // intents and names are parallel lists: names.get(i) is the label shown for
        // intents.get(i), so both must be added to together.
        List<Intent> intents = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The battery-optimization settings action only exists from API 23, so older devices start
        // with the vendor screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intents.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            names.add("电池优化");
        }
        // Each row is {label, package, activity class}, turned into an explicit component intent
        // that targets that vendor's auto-start screen.
        for (String[] vendor : VENDOR_SETTINGS) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(vendor[1], vendor[2]));
            intents.add(intent);
            names.add(vendor[0] + "自启动管理");
        }
        List<Intent> available = new ArrayList<>();
        List<String> availableNames = new ArrayList<>();
        // resolveActivity returns null when no installed activity matches, so screens from other
        // vendors drop out. For example, on an API 23+ device that has one vendor's screen, two of
        // the seven candidates survive and two dialogs follow.
        for (int i = 0; i < intents.size(); i++) {
            if (intents.get(i).resolveActivity(activity.getPackageManager()) != null) {
                available.add(intents.get(i));
                availableNames.add(names.get(i));
            }
        }
        // Fallback so the user always sees at least one dialog: the app details page, addressed by
        // a "package:" URI built from this app's package name.
        if (available.isEmpty()) {
            available.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
            availableNames.add("应用详情");
        }
        // Index 0 starts the chain; each later step is started from the previous dialog's confirm
        // button.
        showNext(activity, reason, available, availableNames, 0);
    }

    /**
     * One dialog at a time: the next is shown after this one is confirmed; 取消 ends the guide.
     */
    private static void showNext(final Activity activity, final String reason, final List<Intent> intents,
                                 final List<String> names, final int index) {
        // Ends the chain once every screen has been offered, or when the activity is going away,
        // so no dialog is attached to it.
        if (index >= intents.size() || activity.isFinishing()) {
            return;
        }
        String appName = BaseAppUtils.getApplicationName(activity);
        DialogUtils.confirm(activity, "应用白名单", "为了" + reason + "，请在“" + names.get(index) + "”中允许"
                + appName + "在后台运行。", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A screen that resolved can still fail to launch; any exception becomes an alert
                // naming that screen instead of a crash.
                try {
                    activity.startActivity(intents.get(index));
                } catch (Exception e) {
                    DialogUtils.alert(activity, "系统提醒", "无法打开" + names.get(index) + "，请在系统设置中手动设置！");
                }
                // Runs whether or not the launch worked, so one failing screen does not stop the
                // rest. With 2 screens, index 0 leads to 1, then 2 returns.
                showNext(activity, reason, intents, names, index + 1);
            }
        });
    }
}
