package com.bravivio.base.easemob.activity;

import com.bravivio.android.base.ScreenTestSupport;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.chat.ChatTables;
import com.hyphenate.chat.EMMessage;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat's friend, group, collection, forward and settings screens as the app runs them: the
 * module configured as the Application configures it (EConfig.initConfig against the backend
 * replacement), a user logged in to the backend and the chat, and the screens answering the actions
 * AIntent starts them by, as the manifest declares them.
 */
public class ContactGroupTestSupport extends ScreenTestSupport {

    /** Every AIntent start of the test, in order */
    public static final List<Intent> starts = new ArrayList<>();

    /** Every message the chat sent in the test (the SDK reported it sent), in order */
    public static final List<EMMessage> sent = new ArrayList<>();

    private static BackendServer server;

    /**
     * Starts the backend and configures the chat as a fresh process does (one event bus), with these
     * functions on, or every function when none is given.
     */
    public static void start(EConstant.ChatFunctionEnum... functions) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        server = new BackendServer().start();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        EConfig.initConfig("bravivio#test", app, server.getBaseUrl(),
                functions.length == 0 ? new EConstant.ChatFunctionEnum[]{EConstant.ChatFunctionEnum.全部功能} : functions);
        starts.clear();
        sent.clear();
        EConfig.setOnSendMessageListener(new EConfig.OnSendMessageListener() {
            @Override
            public void onSendMessage(String conversationId, EMMessage emMessage) {
                sent.add(emMessage);
            }
        });
        AIntent.setOnIntentListener(new AIntent.OnIntentListener() {
            @Override
            public boolean onStartIntent(Intent intent) {
                starts.add(intent);
                return false;
            }
        });
    }

    /** Finishes the test's screens and stops the backend */
    public static void stop() {
        ExitApplication.exitApp();
        idle();
        AIntent.setOnIntentListener(null);
        OKHttpUtils.removeFinalParams("userCode");
        EConfig.eUserLogout();
        server.stop();
    }

    public static BackendServer server() {
        return server;
    }

    public static ChatTables tables() {
        return server.getStore().module(ChatTables.class);
    }

    /** A job-seeker account of the backend */
    public static void account(String userCode, String userName) {
        JSONObject account = new JSONObject();
        account.put("userCode", userCode);
        account.put("userName", userName);
        account.put("userHeadImg", "files/" + userCode + ".png");
        server.getStore().accounts.put(userCode, account);
    }

    /** The account signs in: its code goes with every request, and it is the chat's user */
    public static void login(String userCode) {
        OKHttpUtils.addFinalParams("userCode", userCode);
        EConfig.eUserLogin(userCode, "", null);
    }

    /** The logged-in user adds userCode as a friend at once ("立即添加"), called markName */
    public static void befriend(String userCode, String markName) {
        final boolean[] done = new boolean[1];
        ERequestHelper.addContact(userCode, markName, "", true, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String message, Object data) {
                super.onCallBack(success, message, data);
                assertTrue(message, success);
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** The logged-in user creates a group with these members; its code */
    public static String group(String name, String... members) throws IOException {
        File head = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(head)) {
            out.write(new byte[]{1, 2, 3});
        }
        final String[] code = new String[1];
        ERequestHelper.createChatGroup(head, name, name + "的介绍", members, null, new SimpleHttpCallBack<EChatGroupEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, EChatGroupEntity entity) {
                super.onCallBackEntity(success, message, entity);
                assertTrue(message, success);
                code[0] = entity.getCgroupCode();
            }
        });
        waitFor(() -> code[0] != null);
        return code[0];
    }

    /** A screen of a group, opened as its caller opens it */
    public static <T extends Activity> T openGroupScreen(Class<T> type, String groupCode) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("EXTRA_GROUP_CODE", groupCode));
    }

    /** A screen opened by the Intent its caller sends */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** A screen opened by class, with no extras */
    public static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The finished screen's result reaches the screen that started it for that result */
    public static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Long-presses the row holding this text */
    public static void longClickText(View root, String text) {
        View view = findByText(root, text);
        assertNotNull(text, view);
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        idle();
    }

    /** Waits until the screen shows this text */
    public static void waitForText(final Activity activity, final String text) {
        waitFor(() -> findByText(activity.getWindow().getDecorView(), text) != null);
    }

    /** Taps "确定" of the alert, confirm or prompt showing this text (a prompt: typed first) */
    public static void confirm(String text, String typed) {
        AlertDialog dialog = (AlertDialog) waitForDialog(text);
        if (typed != null) {
            ((TextView) findEditText(dialog.getWindow().getDecorView())).setText(typed);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View findEditText(View view) {
        if (view instanceof android.widget.EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
