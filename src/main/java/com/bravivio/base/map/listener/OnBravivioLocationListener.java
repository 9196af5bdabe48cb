/*
 * Single callback; with BravivioMapUtils the argument is null for every failed fix or timeout.
 */
package com.bravivio.base.map.listener;

import com.amap.api.location.AMapLocation;

/**
 * 定位结果（失败时也会回调）
 */
public interface OnBravivioLocationListener {
    void onLocation(AMapLocation location);
}
