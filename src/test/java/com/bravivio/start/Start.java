package com.bravivio.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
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
import android.widget.Toast;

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
import org.robolectric.util.ReflectionHelpers;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (run by {@link StartMain}, not a unit test): the host's part of running the app as its users do.
 * Starts the backend replacement, points the app's own AppConfig setting at it, creates the manifest's Application and
 * the launcher activity as Android would, then reads one action a line from standard input:
 * {@code tap NAME|TEXT [N]}, {@code type ID TEXT}, {@code back}, {@code js METHOD [JSON-ARRAY]}, {@code wait SECONDS},
 * {@code show}, {@code quit}.
 * After each action it prints the new toasts, the foreground activity and its visible views and saves a PNG under
 * target/screens/.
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
    private int toastsShown;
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
                // a touch reaches the nearest clickable view at or around the one named
                View view = find(line.substring(4).trim());
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                (target.isClickable() ? target : view).performClick();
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
                // each answer is a new script object, so the same one means this call gave none
                String before = shadowOf(page).getLastEvaluatedJavascript();
                bridge.call(words[1], words.length > 2 ? words[2] : "[]", "nativeStart");
                settle();
                String answer = shadowOf(page).getLastEvaluatedJavascript();
                System.out.println(answer == before ? "page got no answer" : "page got: " + answer);
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                break;
            case "show":
                break;
            default:
                System.out.println("actions: tap NAME|TEXT [N] | type ID TEXT | back | js METHOD [JSON-ARRAY] | wait SECONDS | show | quit");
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

    /** The dialogs still showing over the top screen (its own, or the app's), the top one first */
    private List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (dialog.isShowing() && (owner == top() || !(owner instanceof Activity))) showing.add(0, dialog);
        }
        return showing;
    }

    private Dialog dialog() {
        List<Dialog> showing = dialogs();
        return showing.isEmpty() ? null : showing.get(0);
    }

    /**
     * The N-th (else the first) printed view of that id or class, or else showing that text: in the top dialog, or while
     * none shows, on the screen
     */
    private View find(String words) {
        Matcher numbered = Pattern.compile("(.+) (\\d+)").matcher(words);
        String name = numbered.matches() ? numbered.group(1) : words;
        int n = numbered.matches() ? Integer.parseInt(numbered.group(2)) : 1;
        Map<View, Integer> views = new LinkedHashMap<>();
        // a dialog takes every touch while it shows
        Dialog dialog = dialog();
        collect(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), 1, views);
        List<View> named = new ArrayList<>();
        List<View> texts = new ArrayList<>();
        for (View view : views.keySet()) {
            if (name.equals(idName(view)) || name.equals(view.getClass().getSimpleName())) named.add(view);
            if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) texts.add(view);
        }
        if (named.isEmpty()) named = texts;
        if (named.size() < n) throw new IllegalArgumentException("no view " + words + (dialog == null ? "" : " in the dialog"));
        return named.get(n - 1);
    }

    /** The views that a line is printed for, in the order printed, with their depth */
    private static void collect(View view, int depth, Map<View, Integer> views) {
        if (!shown(view)) return;
        if (printed(view)) views.put(view, depth);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), depth + 1, views);
        }
    }

    /** Shown, and not a page that a pager keeps off to the side */
    private static boolean shown(View view) {
        if (!view.isShown() || !(view.getParent() instanceof View)) return view.isShown();
        View parent = (View) view.getParent();
        int left = view.getLeft() - parent.getScrollX();
        return parent.getWidth() == 0 || left < parent.getWidth() && (left + view.getWidth() > 0 || view.getWidth() == 0);
    }

    /** A view with an id, a text or hint, or a click of its own */
    private static boolean printed(View view) {
        return idName(view) != null || view.isClickable()
                || view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null);
    }

    /** Its id's name as printed (Android's own without "android:"), or null */
    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // an id made in code has no name
            return null;
        }
    }

    private static WebView page(View view) {
        if (!shown(view)) return null;
        if (view instanceof BravivioWebView) return (WebView) ((BravivioWebView) view).getView();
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
        // the toasts raised since the last action
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
        }
        if (stack.isEmpty()) {
            System.out.println("screen: (none: the app has closed)");
            return;
        }
        View decor = top().getWindow().getDecorView();
        System.out.println("screen: " + top().getClass().getName());
        print(decor);
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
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

    private static void print(View root) {
        Map<View, Integer> views = new LinkedHashMap<>();
        collect(root, 1, views);
        for (Map.Entry<View, Integer> entry : views.entrySet()) {
            View view = entry.getKey();
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < entry.getValue(); i++) line.append("  ");
            if (idName(view) != null) line.append(idName(view)).append(' ');
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                CharSequence hint = ((TextView) view).getHint();
                if (text.length() > 0) line.append('"').append(text).append("\" ");
                else if (hint != null) line.append("hint \"").append(hint).append("\" ");
                if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) line.append("checked ");
            }
            System.out.println(line + view.getClass().getSimpleName());
        }
    }
}
