/*
 * Robolectric tests for AIntent's screen starters. One test installs an intent listener that
 * collects each intent and checks the action and extras that reach it. The other starts an action
 * that nothing answers and checks that an alert naming the missing screen is shown. Each test
 * registers a started plain Activity with ExitApplication as the top screen. tearDown clears the
 * static listener and removes that activity so no state carries into the next test.
 */
package com.bravivio.android.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravivio.android.base.utils.ExitApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AIntentTest {

    private Activity activity;

    @After
    public void tearDown() {
        // The listener is static, so leaving it set would intercept intents in later tests.
        AIntent.setOnIntentListener(null);
        if (activity != null) {
            ExitApplication.removeActivity(activity);
        }
    }

    @Test
    public void startReachesTheListenerWithActionAndExtras() {
        final List<Intent> intents = new ArrayList<>();
        AIntent.setOnIntentListener(new AIntent.OnIntentListener() {
            @Override
            public boolean onStartIntent(Intent intent) {
                intents.add(intent);
                return true;
            }
        });
        Bundle bundle = new Bundle();
        // This extra is expected to arrive in the intent next to the user code that
        // startForwardMoney puts in.
        bundle.putString("EXTRA_DO_ACTION", "ForwardMoney");

        AIntent.startForwardMoney(startTopActivity(), "u100", bundle);

        assertEquals(1, intents.size());
        Intent intent = intents.get(0);
        assertEquals("BravivioForwardMoneyActivity", intent.getAction());
        assertEquals("u100", intent.getStringExtra(AConstant.BravivioForwardMoneyActivity.EXTRA_USER_CODE.name()));
        assertEquals("ForwardMoney", intent.getStringExtra("EXTRA_DO_ACTION"));
    }

    @Test
    public void actionThatNothingAnswersShowsAnAlert() {
        AIntent.startCallVoice(startTopActivity(), "u100", "张三", null);
        // Runs pending main-looper work so anything the call posted, such as the alert, is shown
        // before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("BravivioCallVoiceActivity"));
    }

    /**
     * A plain screen with an AppCompat theme, registered as the top screen as BravivioBaseActivity does.
     */
    private Activity startTopActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme must be set before setup, because the androidx AlertDialog checked above needs
        // an AppCompat theme on its activity.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        activity = controller.setup().get();
        ExitApplication.addActivity(activity);
        return activity;
    }
}
