package com.bravivio.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.app.AppTables;
import com.bravivio.wp.WPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (run by {@link StartMain}, not a unit test): the host's part of running the app as its users do.
 * Starts the backend replacement, points the app's own AppConfig setting at it, creates the manifest's Application and
 * the launcher activity as Android would, then reads one action a line from standard input:
 * {@code tap ID}, {@code type ID TEXT}, {@code back}, {@code js METHOD [JSON-ARRAY]}, {@code wait SECONDS}, {@code show},
 * {@code quit}.
 * After each action it prints the foreground activity and its visible views and saves a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
// the manifest's Application (robolectric.properties names the core one for the modules' tests)
@Config(application = WPApplication.class)
public class Start {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private int screen;
    private BackendServer server;
    private final Map<String, String> smsShown = new HashMap<>();

    @Test
    public void run() throws Exception {
        server = new BackendServer().start();
        System.out.println("backend: " + server.getBaseUrl());
        // the app's debug server setting (record "AppConfig", key "ConfigData"), saved before the app starts
        String packageName = "com.bravivio.wp";
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists(packageName + "-dataDir").resolve("shared_prefs");
        Files.createDirectories(prefs);
        String config = "{\"mainUrl\":\"" + server.getBaseUrl() + "\",\"mainUrlEnable\":true}";
        Files.write(prefs.resolve("ARecord_AppConfig.xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
                + "<map><string name=\"ConfigData\">" + config.replace("&", "&amp;").replace("<", "&lt;") + "</string></map>\n")
                .getBytes(StandardCharsets.UTF_8));

        app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        start(launch);
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                act(line);
            } catch (RuntimeException e) {
                System.out.println("action failed: " + e);
            }
            settle();
            show();
        }
        server.stop();
        // the app's own threads (crash reporting, players) would keep the process alive
        System.exit(0);
    }

    private void act(String line) throws Exception {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "tap":
                find(words[1]).performClick();
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                Dialog dialog = dialog();
                if (dialog != null) dialog.onBackPressed();
                else top().onBackPressed();
                break;
            case "js":
                WebView page = page(top().getWindow().getDecorView());
                if (page == null) throw new IllegalStateException("no page on this screen");
                BravivioBaseJavaScript bridge = (BravivioBaseJavaScript) shadowOf(page).getJavascriptInterface("BravivioJavaScript");
                bridge.call(words[1], words.length > 2 ? words[2] : "[]", "nativeStart");
                settle();
                System.out.println("page got: " + shadowOf(page).getLastEvaluatedJavascript());
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                break;
            case "show":
                break;
            default:
                System.out.println("actions: tap ID | type ID TEXT | back | js METHOD [JSON-ARRAY] | wait SECONDS | show | quit");
        }
    }

    /**
     * Lets the main looper and the app's background work (HTTP) run, then does what Android does with the
     * screens the app finished or started.
     */
    private void settle() throws Exception {
        for (int round = 0; round < 15; round++) {
            // the app's clock goes on with the real one
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i).pause().stop().destroy();
                    if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().start().resume();
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null) {
                start(next);
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
            if (found == null || !found.activityInfo.packageName.equals(app.getPackageName())) {
                System.out.println("(started outside the app: " + intent + ")");
                return;
            }
            name = found.activityInfo.name;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : stack) controller.get().finish();
        }
        if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup());
    }

    private Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("no screen is open");
        return stack.get(stack.size() - 1).get();
    }

    /** The dialogs still showing, the top one first */
    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) showing.add(0, dialog);
        }
        return showing;
    }

    private Dialog dialog() {
        List<Dialog> showing = dialogs();
        return showing.isEmpty() ? null : showing.get(0);
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = null;
        if (id != 0) {
            for (Dialog dialog : dialogs()) {
                view = dialog.getWindow().getDecorView().findViewById(id);
                if (view != null) break;
            }
            if (view == null) view = top().getWindow().getDecorView().findViewById(id);
        }
        if (view == null) throw new IllegalArgumentException("no view with id " + idName);
        return view;
    }

    private static WebView page(View view) {
        if (view instanceof BravivioWebView && view.isShown()) return (WebView) ((BravivioWebView) view).getView();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = page(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show() throws Exception {
        // the text messages the backend would send: the login codes
        for (Map.Entry<String, String> sms : new HashMap<>(server.getStore().module(AppTables.class).codes).entrySet()) {
            if (!sms.getValue().equals(smsShown.put(sms.getKey(), sms.getValue()))) {
                System.out.println("sms to " + sms.getKey() + ": 验证码 " + sms.getValue());
            }
        }
        if (stack.isEmpty()) {
            System.out.println("screen: (none: the app has closed)");
            return;
        }
        View decor = top().getWindow().getDecorView();
        System.out.println("screen: " + top().getClass().getName());
        print(decor, 1);
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), 1);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File("target/screens/" + String.format("%03d", screen++) + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + png.getPath());
    }

    private static void print(View view, int depth) {
        if (!view.isShown()) return;
        StringBuilder line = new StringBuilder();
        if (view.getId() != View.NO_ID) {
            try {
                line.append(view.getResources().getResourceEntryName(view.getId())).append(' ');
            } catch (Resources.NotFoundException e) {
                // an id made in code has no name
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) line.append('"').append(text).append("\" ");
            else if (hint != null) line.append("hint \"").append(hint).append("\" ");
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) line.append("checked ");
        }
        if (line.length() > 0) {
            StringBuilder indent = new StringBuilder();
            for (int i = 0; i < depth; i++) indent.append("  ");
            System.out.println(indent + line.toString() + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), depth + 1);
        }
    }
}
