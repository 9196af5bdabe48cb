package com.bravivio.base.link;

import com.bravivio.android.base.ScreenTestSupport;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.link.listener.OnBravivioAuthorizationListener;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.link.LinkTables;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The link screens as the app runs them: the module configured as the Application configures it
 * (LConfig.initConfig against the backend replacement, every function on), an account logged in,
 * and the screens as the manifest declares them.
 */
public class LinkScreenTestSupport extends ScreenTestSupport {

    /** The pay password of every account made here */
    public static final String PAY_PASSWORD = "123456";

    private static BackendServer server;

    /**
     * Starts the backend and configures the module as a fresh process does once (one event bus,
     * one LConfig listener on it).
     */
    public static LinkTables start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        server = new BackendServer().start();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        LConfig.initConfig(app, server.getBaseUrl(), "WX_APP_ID_PLACEHOLDER", "LINK_APP_ID_PLACEHOLDER");
        LConfig.addFunction(LConstant.LinkFunctionEnum.全部功能);
        return tables();
    }

    /**
     * Logs the account in (its code goes with every request, its id is the current user's); it has
     * a wallet with this balance and PAY_PASSWORD.
     */
    public static void login(String userCode, final int userId, double balance) {
        addAccount(userCode, userId, "用户" + userId);
        JSONObject wallet = new JSONObject();
        wallet.put("balance", balance);
        wallet.put("payPassword", md5(PAY_PASSWORD));
        tables().wallets.put(userCode, wallet);
        OKHttpUtils.addFinalParams("userCode", userCode);
        AConfig.setOnUserInfoListener(new AConfig.OnUserInfoListener() {
            @Override
            public int getUserId() {
                return userId;
            }

            @Override
            public String getUserMarkName() {
                return "";
            }
        });
    }

    /** Finishes the test's screens and stops the backend */
    public static void stop() {
        ExitApplication.exitApp();
        idle();
        OKHttpUtils.removeFinalParams("userCode");
        server.stop();
    }

    public static BackendServer server() {
        return server;
    }

    public static LinkTables tables() {
        return server.getStore().module(LinkTables.class);
    }

    /** A job-seeker account of the backend */
    public static void addAccount(String userCode, int userId, String userName) {
        JSONObject account = new JSONObject();
        account.put("userCode", userCode);
        account.put("userId", userId);
        account.put("userName", userName);
        account.put("userHeadImg", "files/" + userCode + ".png");
        server.getStore().accounts.put(userCode, account);
    }

    /**
     * A group red packet the account sent just now, in equal shares (as the backend splits it once its
     * order is paid).
     */
    public static int sentRed(String userCode, double money, int count) {
        JSONObject account = server.getStore().accounts.get(userCode);
        int redId = (int) server.getStore().nextId();
        JSONArray shares = new JSONArray();
        for (int i = 0; i < count; i++) {
            shares.add(money / count);
        }
        JSONObject red = new JSONObject();
        red.put("redId", redId);
        red.put("redType", 0);
        red.put("redTypeStr", "普通红包");
        red.put("redState", 0);
        red.put("redStateStr", "待领取");
        red.put("sendType", 1);
        red.put("redTitle", "恭喜发财，大吉大利");
        red.put("redMoney", money);
        red.put("redCount", count);
        red.put("countTake", 0);
        red.put("redDateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        red.put("userId", account.getIntValue("userId"));
        red.put("userCode", userCode);
        red.put("userNickName", account.getString("userName"));
        red.put("userHeadImg", account.getString("userHeadImg"));
        red.put("shares", shares);
        tables().reds.put(redId, red);
        return redId;
    }

    /** A transfer the one account made to the other just now, not yet received */
    public static int sentTransfer(String userCode, String targetUserCode, double money) {
        JSONObject user = server.getStore().accounts.get(userCode);
        JSONObject target = server.getStore().accounts.get(targetUserCode);
        int forwardId = (int) server.getStore().nextId();
        JSONObject transfer = new JSONObject();
        transfer.put("forwardId", forwardId);
        transfer.put("forwardMoney", money);
        transfer.put("forwardState", 0);
        transfer.put("forwardDetails", "");
        transfer.put("forwardDateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        transfer.put("userId", user.getIntValue("userId"));
        transfer.put("userCode", userCode);
        transfer.put("userNickName", user.getString("userName"));
        transfer.put("targetUserId", target.getIntValue("userId"));
        transfer.put("targetUserCode", targetUserCode);
        transfer.put("targetUserNickName", target.getString("userName"));
        tables().transfers.put(forwardId, transfer);
        return forwardId;
    }

    /** Waits for the caller (a server answer, an event) to start a screen, then creates it */
    public static <T extends Activity> T waitForScreen(Class<T> type) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return startedScreen(type);
    }

    /**
     * Another app on the device (package com.example.jobs, signed), registered with the backend for
     * open authorization and share as A1; the host app has its user logged in, whose authorization it
     * hands out is "AUTH-OF-USER". The Intent by which that app opens the screen.
     */
    public static Intent openFromApp(BackendServer server, Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo jobs = new PackageInfo();
        jobs.packageName = "com.example.jobs";
        jobs.signatures = new Signature[]{new Signature("jobs".getBytes(StandardCharsets.UTF_8))};
        shadowOf(app.getPackageManager()).installPackage(jobs);
        JSONObject registered = new JSONObject();
        registered.put("appSecret", "SECRET-A1");
        registered.put("appPackageName", jobs.packageName);
        registered.put("appMD5", md5("jobs"));
        registered.put("appName", "示例招聘");
        registered.put("appLogo", "files/jobs.png");
        server.getStore().module(LinkTables.class).openApps.put("A1", registered);
        LConfig.setOnBravivioAuthorizationListener(new OnBravivioAuthorizationListener() {
            @Override
            public String getAuthorizationInfo() {
                return "AUTH-OF-USER";
            }

            @Override
            public boolean isLogged() {
                return true;
            }

            @Override
            public void startLogin() {
            }
        });
        return new Intent(Intent.ACTION_VIEW, Uri.parse("jobs://open?aid=A1&apm=com.example.jobs&ast=SECRET-A1")).setClass(app, screen);
    }

    /** The answer the other app got last */
    public static Intent appAnswer() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent answer = broadcasts.get(broadcasts.size() - 1);
        assertEquals("A1", answer.getAction());
        assertEquals("com.example.jobs", answer.getPackage());
        return answer;
    }

    public static String md5(String text) {
        return com.bravivio.android.base.utils.MD5Encrypt.MD5(text);
    }
}
