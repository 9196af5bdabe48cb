package com.bravivio.base.map.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bravivio.base.map.listener.OnBravivioLocationListener;

/**
 * 单次定位：把高德定位客户端的结果（包括失败的结果）交给监听
 */
public class BravivioMapUtils {
    private final Context context;

    public BravivioMapUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startLocation(final OnBravivioLocationListener listener) {
        final AMapLocationClient client = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        option.setNeedAddress(true);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                client.onDestroy();
                listener.onLocation(location);
            }
        });
        client.startLocation();
    }
}
