// Stand-in for the StatusBarUtil library (com.jaeger.library), which no registry serves; only the members the app calls.
package com.jaeger.library;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour and translucency of an activity's window.
 */
public class StatusBarUtil {

    /**
     * Draws the status bar in the given colour.
     */
    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Makes the status bar translucent, so the content is laid out beneath it.
     */
    public static void setTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
