/*
 * Bridges map features to a web page: each public method takes a WebResponse and answers through
 * callBack(true, ...). getLocation runs one location request and replies with a map of coordinates
 * and address parts. selectMap stores a selection listener on MConfig and then opens the picker
 * activity, which delivers the chosen LocationEntity to that listener. showMap and startNav parse
 * string coordinates, start UI, and reply at once, before the user does anything.
 */
package com.bravivio.base.map.server;

import android.content.Intent;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.map.activity.BravivioMapSelAddressActivity;
import com.bravivio.base.map.activity.BravivioMapShowAddressActivity;
import com.bravivio.base.map.entity.LocationEntity;
import com.bravivio.base.map.listener.OnBravivioLocationListener;
import com.bravivio.base.map.listener.OnBravivioSelLocationListener;
import com.bravivio.base.map.utils.BravivioMapUtils;

import java.util.HashMap;
import java.util.Map;

public class MapWebJavaScript extends BravivioBaseJavaScript {
    public MapWebJavaScript() {
    }

    /**
     * 定位当前地址
     *
     * @param webResponse
     */
    public void getLocation(final WebResponse webResponse) {
        // A new BravivioMapUtils is built on each call. A reply is sent only when the location is
        // non-null, so a null result leaves the web side with no callback.
        new BravivioMapUtils(webView.getActivity()).startLocation(new OnBravivioLocationListener() {
            @Override
            public void onLocation(AMapLocation loc) {
                if (null != loc) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("latitude", loc.getLatitude());
                    result.put("longitude", loc.getLongitude());
                    result.put("address", loc.getAddress());
                    result.put("province", loc.getProvince());
                    result.put("city", loc.getCity());
                    // The district value is returned under the key "area", not "district".
                    result.put("area", loc.getDistrict());
                    webResponse.callBack(true, result);
                }

            }
        });
    }

    /**
     * 选择地址
     *
     * @param webResponse
     */
    public void selectMap(final WebResponse webResponse) {
        // The listener is set before startActivity so that it is in place when the picker reports
        // a choice. The response is answered only at that point, with the whole LocationEntity.
        MConfig.setOnBravivioSelLocationListener(new OnBravivioSelLocationListener() {
            @Override
            public void onSelected(LocationEntity locationEntity) {
                webResponse.callBack(true, locationEntity);
            }
        });
        Intent intent = new Intent();
        intent.setClass(webView.getActivity(), BravivioMapSelAddressActivity.class);
        webView.getActivity().startActivity(intent);
    }


    /**
     * 显示地图
     *
     * @param webResponse
     * @param address
     * @param lng
     * @param lat
     */
    public void showMap(WebResponse webResponse, String address, String lng, String lat) {
        Intent intent = new Intent();
        intent.setClass(webView.getActivity(), BravivioMapShowAddressActivity.class);
        intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_ADDR, address);
        // Coordinates arrive as strings and are stored as double extras after
        // NumberUtils.formatToDouble. Latitude and longitude go under separate keys, so the
        // argument order lng, lat does not matter here.
        intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_LAT, NumberUtils.formatToDouble(lat));
        intent.putExtra(BravivioMapShowAddressActivity.EXTRA_POI_LNG, NumberUtils.formatToDouble(lng));
        webView.getActivity().startActivity(intent);
        // The callback fires right after the activity is launched, not when the map screen closes.
        webResponse.callBack(true, "showMap");
    }

    /**
     * 地图导航
     *
     * @param webResponse
     * @param lng
     * @param lat
     */
    public void startNav(WebResponse webResponse, final String lng, final String lat) {
        // Each menu item captures the final lng and lat strings and parses them only when it is
        // clicked.
        BravivioPopupMenu.newInstance(this.webView.getActivity()).setTitle("请选择导航")
                .addItem("高德地图", "建议已安装高德APP用户使用", com.bravivio.base.map.R.drawable.navigation_gaode, new OnBravivioMenuClick() {
                    @Override
                    public void onClick(BravivioMenuItem menuItem, View v) {
                        // The values are passed latitude first, without any conversion.
                        BaseAppUtils.startGaodeMap(MapWebJavaScript.this.webView.getActivity(), NumberUtils.formatToDouble(lat), NumberUtils.formatToDouble(lng));

                    }
                }).addItem("百度地图", "建议已安装百度APP用户使用", com.bravivio.base.map.R.drawable.navigation_baidu, new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem menuItem, View v) {
                double longitude = NumberUtils.formatToDouble(lng);
                double latitude = NumberUtils.formatToDouble(lat);
                // shift the coordinates into Baidu's coordinate system
                double x = longitude, y = latitude;
                // The conversion goes through polar form. The radius grows by at most 0.00002,
                // scaled by sin(lat·π), and the angle shifts by at most 0.000003 rad, scaled by
                // cos(lng·π). The point then goes back to Cartesian form, and the fixed offsets
                // +0.0065 longitude and +0.006 latitude are added.
                double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI);
                double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI);
                double bd_lng = z * Math.cos(theta) + 0.0065;
                double bd_lat = z * Math.sin(theta) + 0.006;
                BaseAppUtils.startBaiduMap(MapWebJavaScript.this.webView.getActivity(), bd_lat, bd_lng);

            }
        }).showFromBottomMask();
        // The reply is sent as soon as the menu is shown, before any choice. Which map app was
        // launched is never reported.
        webResponse.callBack(true, "startNav");
    }
}
