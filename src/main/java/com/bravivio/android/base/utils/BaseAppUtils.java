/*
 * Static helpers over the package manager and system services. They read the app's name, icon,
 * version, debug flag, signatures and dangerous permissions. They start screens and map navigation
 * only when something resolves the intent. They also reach the clipboard, notifications and
 * vibration. A shared SharedPreferences field backs the string cache, so getCacheValue and
 * setCacheValue work only after it has been opened. A missing package, activity or map app becomes
 * an empty result, false or an alert dialog rather than an exception.
 */
package com.bravivio.android.base.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.util.TypedValue;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.BaseApplication;
import com.bravivio.android.base.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * APP 信息、本地缓存、跳转等常用方法
 */
public class BaseAppUtils {

    public static final String MEMORY_DATA_INFO = "memoryDataInfo";

    /**
     * 本地持久保存的数据（用户信息、各项设置、缓存值），BaseApplication 启动时打开
     */
    public static SharedPreferences memoryDataInfo;

    /**
     * APP 名称
     */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * APP 图标
     */
    public static Drawable getAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    /**
     * APP 版本名称，取不到时为空字符串
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be absent from the manifest, so null maps to an empty string, as a
            // missing package does.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 是否为可调试（debug）包
     */
    public static boolean isApkDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 指定包名的 APP 签名；未安装时为 null
     */
    public static Signature getPackageSignature(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is returned; an app with none yields null, as an
            // uninstalled one does.
            return signatures == null || signatures.length == 0 ? null : signatures[0];
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 主题的 colorPrimary 颜色
     */
    public static int getColorPrimary(Context context) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs true follows references to the final value, so data holds the colour itself
        // rather than a resource id.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    /**
     * 按文件扩展名取文件图标
     */
    public static int getFileIconResource(Context context, String fileName) {
        String ext = "";
        // Takes the text after the last dot, lower-cased with ROOT so the device locale has no
        // effect. "Report.PDF" gives "pdf" and "a.tar.gz" gives "gz". A null name, a name without
        // a dot or one ending in a dot gives "" and the generic icon.
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }
        switch (ext) {
            case "doc":
            case "docx":
                return R.drawable.android_base_ic_file_word;
            case "xls":
            case "xlsx":
                return R.drawable.android_base_ic_file_excel;
            case "ppt":
            case "pptx":
                return R.drawable.android_base_ic_file_ppt;
            case "pdf":
                return R.drawable.android_base_ic_file_pdf;
            case "zip":
            case "rar":
            case "7z":
                return R.drawable.android_base_ic_file_zip;
            case "txt":
                return R.drawable.android_base_ic_file_txt;
            default:
                return R.drawable.android_base_ic_file;
        }
    }

    /**
     * 启动时必须申请的权限：AndroidManifest.xml 中声明的危险权限
     */
    public static String[] getMustPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        try {
            String[] requested = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                for (String permission : requested) {
                    try {
                        PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                        // The mask strips flag bits from protectionLevel so only the base level is
                        // compared; normal and signature permissions are left out.
                        if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                            permissions.add(permission);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // A permission the system does not define needs no runtime grant.
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found the list stays empty and an empty array is
            // returned.
            e.printStackTrace();
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * 读取缓存值，没有时为 null
     */
    public static String getCacheValue(String key) {
        return getCacheValue(key, null);
    }

    /**
     * 读取缓存值，没有时为 defaultValue
     */
    public static String getCacheValue(String key, String defaultValue) {
        // memoryDataInfo must be opened before any cache call; values come back as the strings
        // they were stored as.
        return memoryDataInfo.getString(key, defaultValue);
    }

    /**
     * 保存缓存值（以字符串保存，如 true、123）；value 为 null 时删除
     */
    public static void setCacheValue(String key, Object value) {
        SharedPreferences.Editor editor = memoryDataInfo.edit();
        // Removing rather than storing "null" makes a later read return the default.
        if (value == null) {
            editor.remove(key);
        } else {
            // Example: setCacheValue("count", 12) stores "12", which getCacheValue("count")
            // returns as a String.
            editor.putString(key, String.valueOf(value));
        }
        // apply updates memory at once and writes to disk in the background, so an immediate read
        // already sees the new value.
        editor.apply();
    }

    /**
     * 启动隐式 Intent（action 为目标界面的类名），找不到时弹出提示
     */
    public static boolean startActionIntent(Context context, Intent intent) {
        // Passes showAlert false, so an unresolved intent returns false without a prompt.
        return startActionIntent(context, intent, false);
    }

    /**
     * 启动隐式 Intent，只在本 APP 的界面中查找。Started with FLAG_ACTIVITY_NEW_TASK when the
     * context is not a screen.
     *
     * @param showAlert 没有界面响应该 action 时是否弹出提示
     * @return 是否已启动
     */
    public static boolean startActionIntent(Context context, Intent intent, boolean showAlert) {
        // Restricting to this package stops another app that declares the same action from being
        // chosen.
        intent.setPackage(context.getPackageName());
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            if (showAlert) {
                AIntent.doAlert("未检测到" + intent.getAction() + "界面配置，请在AndroidManifest.xml中配置！");
            }
            return false;
        }
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // hence the flag for application or service contexts.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * AndroidManifest.xml 中是否配置了该界面，未配置时弹出提示
     */
    public static boolean checkActivityConfig(Context context, String className) {
        return checkActivityConfig(context, className, true);
    }

    /**
     * AndroidManifest.xml 中是否配置了该界面
     *
     * @param className 界面的完整类名
     * @param showAlert 未配置时是否弹出提示
     */
    public static boolean checkActivityConfig(Context context, String className, boolean showAlert) {
        try {
            // getActivityInfo throws NameNotFoundException when the class is not declared as an
            // activity, which is how absence is detected.
            context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if (showAlert) {
                DialogUtils.alert(context, "系统提醒", "未检测到" + className + "类配置，请在AndroidManifest.xml中配置！");
            }
            return false;
        }
    }

    /**
     * 打开高德地图导航到该坐标（GCJ-02）
     */
    public static void startGaodeMap(Activity activity, double lat, double lng) {
        // The app name is URI-encoded because it is a query value that may hold spaces or
        // non-ASCII text; lat and lng use Double's default formatting.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://navi?sourceApplication="
                + Uri.encode(getApplicationName(activity)) + "&lat=" + lat + "&lon=" + lng + "&dev=0&style=2"));
        // Naming the map app's package means startMapApp resolves nothing unless that app is
        // installed.
        intent.setPackage("com.autonavi.minimap");
        startMapApp(activity, intent, "高德地图");
    }

    /**
     * 打开百度地图导航到该坐标（BD-09）
     */
    public static void startBaiduMap(Activity activity, double lat, double lng) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/navi?location=" + lat + "," + lng
                + "&coord_type=bd09ll&src=" + activity.getPackageName()));
        intent.setPackage("com.baidu.BaiduMap");
        startMapApp(activity, intent, "百度地图");
    }

    private static void startMapApp(Activity activity, Intent intent, String appName) {
        // No resolving activity means the map app is absent, so an alert replaces startActivity,
        // which would throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            DialogUtils.alert(activity, "系统提醒", "您尚未安装" + appName + "APP！");
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * 复制文字到剪贴板
     */
    public static void copyText(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 取消该 id 的通知
     */
    public static void cancelNotify(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * 震动
     *
     * @param milliseconds 震动时长（毫秒）
     */
    public static void vibrator(Context context, int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The int duration widens to the long that vibrate takes; the call needs the VIBRATE
        // permission.
        vibrator.vibrate(milliseconds);
    }
}
