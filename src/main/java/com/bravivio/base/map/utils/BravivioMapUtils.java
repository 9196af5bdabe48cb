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
 * 单次定位：把高德定位客户端的结果（包括失败的结果）交给监听，只交一次。
 * 客户端在 LOCATION_TIMEOUT 内没有回答时，交出它最后一次的定位（可能为 null）。
 */
public class BravivioMapUtils {
    private static final long LOCATION_TIMEOUT = 10000;

    private final Context context;

    private boolean answered;

    public BravivioMapUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startLocation(final OnBravivioLocationListener listener) {
        final AMapLocationClient client = new AMapLocationClient(context);
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                answer(client, listener, client.getLastKnownLocation());
            }
        };
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        option.setNeedAddress(true);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(final AMapLocation location) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(timeout);
                        answer(client, listener, location);
                    }
                });
            }
        });
        handler.postDelayed(timeout, LOCATION_TIMEOUT);
        client.startLocation();
    }

    private void answer(AMapLocationClient client, OnBravivioLocationListener listener, AMapLocation location) {
        if (!answered) {
            answered = true;
            client.onDestroy();
            listener.onLocation(location);
        }
    }
}
