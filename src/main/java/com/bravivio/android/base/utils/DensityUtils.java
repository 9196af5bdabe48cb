/*
 * Converts dp values to pixels and reports screen width, height and status bar height in pixels.
 * The sizes come from the display metrics of BaseApplication.GlobalContext, or from the system
 * resources when that context is not set yet.
 */
package com.bravivio.android.base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.bravivio.android.base.BaseApplication;

/**
 * 尺寸换算与屏幕尺寸，基于 BaseApplication.GlobalContext 的显示参数
 */
public class DensityUtils {

    private static DisplayMetrics getDisplayMetrics() {
        if (BaseApplication.GlobalContext != null) {
            return BaseApplication.GlobalContext.getResources().getDisplayMetrics();
        }
        // Used before GlobalContext is set, so early calls still get a density instead of failing.
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public static int dip2px(float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 is 27.5
        // + 0.5 = 28.0, giving 28.
        return (int) (dpValue * getDisplayMetrics().density + 0.5f);
    }

    /**
     * 屏幕宽度（px）
     */
    public static float getWidthInPx() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高度（px）
     */
    public static float getHeightInPx() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * 状态栏高度（px），系统没有提供时为 0
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the platform has no such dimension, which is reported as
        // height 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
