package com.bravivio.wp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.stub.backend.Store;
import com.bravivio.stub.backend.app.AppTables;
import com.bravivio.wp.entity.RecruiterEntity;
import com.bravivio.wp.entity.UserEntity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the app tests share: waiting for the backend's answers, signed-in accounts, what a screen
 * shows and starts.
 */
public class AppTestSupport extends ScreenTestSupport {

    /** Seed accounts of stubs/backend/seed.json (password 123456) */
    public static final String SEEKER_PHONE = "13800000001";
    public static final String RECRUITER_PHONE = "13900000001";
    public static final String PASSWORD_MD5 = "e10adc3949ba59abbe56e057f20f883e";

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Creates, starts and resumes the screen with the intent (null: none), as Android would
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Destroys the screens the test opened, so none of them hears the next test's events
     */
    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        opened.clear();
    }

    public static Store store() {
        return TestWPApplication.backend().getStore();
    }

    public static AppTables tables() {
        return store().module(AppTables.class);
    }

    /**
     * The job seeker with the phone signed in, as LoginActivity leaves it (made when missing)
     */
    public static UserEntity signInUser(String phone) {
        JSONObject account = AppTables.byPhone(store(), "userPhone", phone);
        if (account == null) account = AppTables.newUser(store(), phone);
        UserEntity user = JSON.parseObject(tables().userJson(account).toJSONString(), UserEntity.class);
        WPApplication.setUser(user);
        return user;
    }

    /**
     * The recruiter with the phone signed in, as LoginActivity leaves it (made when missing)
     */
    public static RecruiterEntity signInRecruiter(String phone) {
        JSONObject account = AppTables.byPhone(store(), "recruiterPhone", phone);
        if (account == null) account = AppTables.newRecruiter(store(), phone);
        RecruiterEntity recruiter = JSON.parseObject(tables().recruiterJson(account).toJSONString(), RecruiterEntity.class);
        WPApplication.setRecruiter(recruiter);
        return recruiter;
    }

    /**
     * Waits for the next screen started (from a screen or the application) and returns its Intent
     */
    public static Intent nextStarted() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> application.peekNextStartedActivity() != null);
        return application.getNextStartedActivity();
    }

    /**
     * Waits for a shown dialog with the text, and returns that dialog's texts
     */
    public static List<String> dialogWith(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * The visible TextView with the text under the view (waiting for it), or fails
     */
    public static TextView viewWithText(View root, String text) {
        waitFor(() -> find(root, text) != null);
        return find(root, text);
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Taps the list row (id llItem) that shows the text
     */
    public static void clickRow(View root, String text) {
        View view = viewWithText(root, text);
        while (view.getId() != R.id.llItem) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * A push message as the push service broadcasts it: EXTRA is its custom content
     */
    public static void push(String extra) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra("cn.jpush.android.MSG_ID", String.valueOf(System.nanoTime()));
        intent.putExtra("cn.jpush.android.EXTRA", extra);
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The texts of the visible TextViews under the view, in layout order
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
