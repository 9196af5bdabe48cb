/*
 * initConfig must be called before use. It registers MapWebJavaScript with AConfig and installs a
 * location provider, so each location request from AConfig runs a new one-shot BravivioMapUtils
 * fix and reports it as a BaseLocationEntity. The class also holds, in a static field, the single
 * listener that the address picker hands its result to.
 */
package com.bravivio.base.map;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.entity.BaseLocationEntity;
import com.bravivio.base.map.listener.OnBravivioLocationListener;
import com.bravivio.base.map.listener.OnBravivioSelLocationListener;
import com.bravivio.base.map.server.MapWebJavaScript;
import com.bravivio.base.map.utils.BravivioMapUtils;

/**
 * 地图模块配置：注册网页的地图接口，并为其他模块提供定位
 */
public class MConfig {

    /**
     * Only one selection listener is kept: setting another replaces it, and the picker sets it
     * back to null after calling it.
     */
    private static OnBravivioSelLocationListener onBravivioSelLocationListener;

    public static void initConfig(final Context context) {
        AConfig.addTargetJavaScriptClass(MapWebJavaScript.class);
        AConfig.setOnLocationListener(new AConfig.OnLocationListener() {
            @Override
            public void startLocation(final AConfig.OnLocationCallBack callBack) {
                // A new BravivioMapUtils per request, because each instance answers only once.
                new BravivioMapUtils(context).startLocation(new OnBravivioLocationListener() {
                    @Override
                    public void onLocation(AMapLocation location) {
                        BaseLocationEntity entity = new BaseLocationEntity();
                        // location is null after a failed fix or a timeout, so the callback still
                        // gets an entity, with coordinates and address left at their defaults.
                        if (location != null) {
                            entity.setLatitude(location.getLatitude());
                            entity.setLongitude(location.getLongitude());
                            entity.setAddress(location.getAddress());
                        }
                        callBack.onLocation(entity);
                    }
                });
            }
        });
    }

    public static OnBravivioSelLocationListener getOnBravivioSelLocationListener() {
        return onBravivioSelLocationListener;
    }

    public static void setOnBravivioSelLocationListener(OnBravivioSelLocationListener onBravivioSelLocationListener) {
        MConfig.onBravivioSelLocationListener = onBravivioSelLocationListener;
    }
}
