package com.bravivio.android.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the modules' screen tests share: running the main looper while the backend answers, the
 * screen a caller started, and finding and clicking what a screen or dialog shows.
 */
public class ScreenTestSupport {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done (the backend answers on OkHttp's threads, the SDKs on theirs)
     * or 20 s, then once more for what the answer posted. Each pass moves the looper's clock on
     * 50 ms, so the app's timers (the splash's location timeout, say) run while it waits.
     */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** The screen the caller started: resolved as Android resolves the Intent, then created */
    public static <T extends Activity> T startedScreen(Class<T> type) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", started);
        if (started.getComponent() == null) {
            String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0).activityInfo.name;
            assertTrue(name, name.equals(type.getName()));
        } else {
            assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().equals(type.getName()));
        }
        T activity = Robolectric.buildActivity(type, started).setup().get();
        idle();
        return activity;
    }

    /** Clicks the view showing this text, or the clickable row holding it */
    public static void clickText(View root, String text) {
        View view = findByText(root, text);
        assertNotNull(text, view);
        while (!view.isClickable() && !view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Waits for a showing dialog (popup, alert, prompt) whose views hold this text */
    public static Dialog waitForDialog(final String text) {
        final Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && findByText(dialog.getWindow().getDecorView(), text) != null) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The first shown TextView under view whose text holds this text, or null */
    public static View findByText(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
