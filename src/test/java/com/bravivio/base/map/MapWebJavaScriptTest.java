/*
 * Drives the map bridge that MConfig.initConfig registers. Each test builds a BravivioWebView on a
 * plain Robolectric activity, loads a local URL and takes the object exposed as BravivioJavaScript
 * from the shadow WebView. Bridge calls take a method name, a JSON argument array and a callback
 * name; answers are read back as the page's last evaluated script. Screens the bridge launches are
 * taken from the activity's next started intent and built by hand. The main looper is idled
 * explicitly throughout, since posted work only runs when the shadow looper is idled.
 */
package com.bravivio.base.map;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.base.map.activity.BravivioMapSelAddressActivity;
import com.bravivio.base.map.activity.BravivioMapShowAddressActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.Objects;

import static com.bravivio.android.base.ScreenTestSupport.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map methods as a page calls them through the bridge that MConfig registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MapWebJavaScriptTest {

    private Activity activity;
    /**
     * Calls on the bridge go straight to the Java object, with no JavaScript engine in between.
     */
    private BravivioBaseJavaScript bridge;
    private ShadowWebView page;

    @Before
    public void setUp() {
        // MConfig is set up before the WebView is made; the bridge it registers is then found on
        // the page under the name BravivioJavaScript.
        MConfig.initConfig(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BravivioWebView webView = new BravivioWebView(activity);
        webView.initView();
        webView.loadUrl("http://127.0.0.1/page.html");
        // getView returns the underlying WebView, which is cast to reach its shadow.
        page = shadowOf((WebView) webView.getView());
        bridge = (BravivioBaseJavaScript) page.getJavascriptInterface("BravivioJavaScript");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each request gets the device's current fix; a failed fix gets no answer */
    @Test
    public void currentLocationReachesThePage() throws Exception {
        // Without the location permission the request is idled through and the page is still given
        // nothing.
        bridge.call("getLocation", "[]", "onLocation");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(page.getLastEvaluatedJavascript());

        // The permission is granted and GPS enabled before any fix is reported.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JSONObject answer = locate(locationManager, 30.5, 114.3);
        assertEquals(30.5, answer.getDoubleValue("latitude"), 0.01);
        assertEquals(114.3, answer.getDoubleValue("longitude"), 0.01);
        // the device has moved a minute later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        answer = locate(locationManager, 30.55, 114.35);
        assertEquals(30.55, answer.getDoubleValue("latitude"), 0.01);
        assertEquals(114.35, answer.getDoubleValue("longitude"), 0.01);
    }

    /** The page asks; the device's GPS reports this fix until the page has its answer */
    private JSONObject locate(LocationManager locationManager, double latitude, double longitude) throws Exception {
        // The loop runs until the page's last script differs from this one, for at most 30 rounds.
        String before = page.getLastEvaluatedJavascript();
        // The fix is reported again each round, so it is there whenever the request starts
        // listening; at most 30 rounds give about 3 s of real sleep and 9 s of looper time.
        for (int i = 0; i < 30 && Objects.equals(before, page.getLastEvaluatedJavascript()); i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(5);
            // Stamped with the current wall clock and elapsed time.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            if (i == 0) {
                // The request is made only once, in the first round, right after the first fix is
                // reported.
                bridge.call("getLocation", "[]", "onLocation");
            }
            Thread.sleep(100);
            // The real sleep lets work off the main thread run, and the looper idle then delivers
            // its results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // The regex strips the onLocation(true, prefix and the closing ); leaving the location
        // JSON.
        return JSON.parseObject(page.getLastEvaluatedJavascript().replaceAll("^onLocation\\(true,(.*)\\);$", "$1"));
    }

    public static class ResultCatcher {
        /**
         * Stays null until an Intent is posted.
         */
        Intent result;

        @Subscribe
        public void onEvent(Intent intent) {
            result = intent;
        }
    }

    @Test
    public void pickedLocationGoesToThePageAndToTheAIntentCaller() {
        bridge.call("selectMap", "[]", "onSelected");
        // Idling lets the bridge start the picker, which the shadow then reports as the next
        // started activity.
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        BravivioMapSelAddressActivity picker = Robolectric.buildActivity(BravivioMapSelAddressActivity.class, started).setup().get();
        ((EditText) picker.findViewById(R.id.map_edit_address)).setText("人民路1号");
        ((EditText) picker.findViewById(R.id.map_edit_lat)).setText("30.5");
        ((EditText) picker.findViewById(R.id.map_edit_lng)).setText("114.3");
        // Confirming sends the typed address and coordinates to the page under the onSelected
        // callback.
        picker.findViewById(R.id.map_btn_ok).performClick();
        idle();
        JSONObject answer = JSON.parseObject(page.getLastEvaluatedJavascript().replaceAll("^onSelected\\(true,(.*)\\);$", "$1"));
        assertEquals("人民路1号", answer.getString("address"));
        assertEquals(30.5, answer.getDoubleValue("latitude"), 0);

        // a chat asks by AIntent: the screen answers the action and posts the result with the caller's tag
        android.os.Bundle bundle = new android.os.Bundle();
        // The action tag the picker copies into the result it posts.
        bundle.putString("EXTRA_DO_ACTION", "ChatSelectLocation");
        AIntent.startSelectLocationInMap(activity, bundle);
        started = shadowOf(activity).getNextStartedActivity();
        // Resolving the intent checks that AIntent's request reaches the picker screen.
        assertEquals(BravivioMapSelAddressActivity.class.getName(),
                activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        picker = Robolectric.buildActivity(BravivioMapSelAddressActivity.class, started).setup().get();
        ((EditText) picker.findViewById(R.id.map_edit_address)).setText("人民路2号");
        ResultCatcher catcher = new ResultCatcher();
        // The subscriber is registered only around the click, so the result is posted during
        // performClick itself.
        EventBus.getDefault().register(catcher);
        picker.findViewById(R.id.map_btn_ok).performClick();
        EventBus.getDefault().unregister(catcher);
        assertEquals("ChatSelectLocation", catcher.result.getStringExtra("EXTRA_DO_ACTION"));
        assertEquals("人民路2号", catcher.result.getStringExtra(AConstant.BravivioSelectLocationInMap.RESULT_ADDRESS.name()));
        JSONObject poi = JSON.parseObject(catcher.result.getStringExtra(AConstant.BravivioSelectLocationInMap.RESULT_POI_ENTITY.name()));
        // The posted POI names a map snapshot file, which must exist and be non-empty.
        assertTrue(new File(poi.getString("mapShort")).length() > 0);
    }

    @Test
    public void showMapOpensTheAddress() {
        // The arguments are address, 114.3 and 30.5; the shown screen's coordinate text contains
        // 30.5.
        bridge.call("showMap", "[\"人民路1号\",\"114.3\",\"30.5\"]", "onShow");
        idle();
        // The page is answered with the method name as soon as the screen is started.
        assertEquals("onShow(true,\"showMap\");", page.getLastEvaluatedJavascript());
        Intent started = shadowOf(activity).getNextStartedActivity();
        BravivioMapShowAddressActivity show = Robolectric.buildActivity(BravivioMapShowAddressActivity.class, started).setup().get();
        assertEquals("人民路1号", ((TextView) show.findViewById(R.id.map_tv_address)).getText().toString());
        assertTrue(((TextView) show.findViewById(R.id.map_tv_lat_lng)).getText().toString().contains("30.5"));
    }

    @Test
    public void navigationWithoutTheMapAppAlerts() {
        bridge.call("startNav", "[\"114.3\",\"30.5\"]", "onNav");
        idle();
        // The page is told success before any navigation app is chosen.
        assertEquals("onNav(true,\"startNav\");", page.getLastEvaluatedJavascript());
        Dialog menu = ShadowDialog.getLatestDialog();
        View row = findByText(menu.getWindow().getDecorView(), "百度地图");
        // The label itself is not clickable, so the walk climbs to its clickable row; it relies on
        // such an ancestor existing.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        // With no such app installed, tapping the row raises a new alert in place of the menu.
        assertTrue(alert != menu && alert.isShowing());
        assertNotNull(findByText(alert.getWindow().getDecorView(), "您尚未安装百度地图APP！"));
    }
}
