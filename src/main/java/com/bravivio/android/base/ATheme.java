/*
 * Caches the theme's accent color in a lazily created singleton: init resolves the color from an
 * activity, and getColorAccent returns the cached int afterwards.
 */
package com.bravivio.android.base;

import android.app.Activity;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * 主题颜色：由主界面在启动时读取一次并缓存
 */
public class ATheme {

    private static ATheme instance;

    private int colorAccent;

    private ATheme() {
    }

    public static synchronized ATheme getInstance() {
        if (instance == null) {
            instance = new ATheme();
        }
        return instance;
    }

    /**
     * Reads colorAccent from the activity's theme.
     */
    public void init(Activity activity) {
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true)) {
            // A color-resource reference is looked up through ContextCompat; otherwise data
            // already holds the ARGB value. If the attribute does not resolve, the previous value
            // stays.
            colorAccent = typedValue.resourceId != 0 ? ContextCompat.getColor(activity, typedValue.resourceId) : typedValue.data;
        }
    }

    /**
     * 强调色；init 之前为 0
     */
    public int getColorAccent() {
        return colorAccent;
    }
}
