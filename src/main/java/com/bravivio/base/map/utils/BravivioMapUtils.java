/*
 * Each startLocation builds its own client, a main-looper Handler and a timeout Runnable.
 * Whichever runs first on the main thread, the client's callback or the timeout, calls answer,
 * which destroys the client and reports once, guarded by the answered flag. Results are therefore
 * delivered on the main thread.
 */
package com.bravivio.base.map.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bravivio.base.map.listener.OnBravivioLocationListener;

/**
 * 单次定位：把高德定位客户端这一次的定位交给监听，只交一次；定位失败时交 null。
 * 客户端在 LOCATION_TIMEOUT 内没有回答时，交 null。
 */
public class BravivioMapUtils {
    private static final long LOCATION_TIMEOUT = 10000;

    private final Context context;

    /**
     * Read and written by both the timeout and the location callback, each of which runs on the
     * main thread, so no locking is needed.
     */
    private boolean answered;

    public BravivioMapUtils(Context context) {
        // The application context keeps the client from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public void startLocation(final OnBravivioLocationListener listener) {
        final AMapLocationClient client = new AMapLocationClient(context);
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                answer(client, listener, null);
            }
        };
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        option.setNeedAddress(true);
        // each request asks the device for a new fix (GPS first), not for the client's cached one
        option.setLocationCacheEnable(false);
        option.setGpsFirst(true);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(final AMapLocation location) {
                // Hops to the main thread so answer and the flag are touched only there, and
                // cancels the pending timeout before answering.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(timeout);
                        answer(client, listener, location);
                    }
                });
            }
        });
        // The timeout is scheduled before the client starts, so it is already pending when any
        // reply arrives.
        handler.postDelayed(timeout, LOCATION_TIMEOUT);
        client.startLocation();
    }

    private void answer(AMapLocationClient client, OnBravivioLocationListener listener, AMapLocation location) {
        if (!answered) {
            answered = true;
            // Destroying the client here ends it after the first answer; a late fix after a
            // timeout finds answered already true and is dropped.
            client.onDestroy();
            // a location whose error code is not 0 is no fix
            listener.onLocation(location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS ? location : null);
        }
    }
}
