package com.bravivio.android.base.utils;

import android.app.Activity;
import android.content.Context;

import com.bravivio.android.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开界面的登记表：界面在 onCreate 登记、在 finish 注销，用于一次关闭全部界面和取当前界面
 */
public class ExitApplication {

    private static final List<Activity> activityList = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activityList.remove(activity);
        activityList.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * Finishes every registered screen; the process keeps running, so a caller may start a new
     * screen right after.
     */
    public static void exitApp() {
        List<Activity> activities;
        synchronized (ExitApplication.class) {
            activities = new ArrayList<>(activityList);
            activityList.clear();
        }
        // Copied first: finish() of a registered screen calls removeActivity.
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * The application context, so views built on it do not keep a screen alive.
     */
    public static Context getContext() {
        return BaseApplication.GlobalContext;
    }

    /**
     * The most recently registered screen that is neither finishing nor destroyed; null when there
     * is none.
     */
    public static synchronized Activity getTopActivity() {
        for (int i = activityList.size() - 1; i >= 0; i--) {
            Activity activity = activityList.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }
}
