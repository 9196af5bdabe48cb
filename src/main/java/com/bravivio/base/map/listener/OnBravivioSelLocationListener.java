/*
 * Single callback, which the address picker calls once with the user's choice before clearing it
 * from MConfig.
 */
package com.bravivio.base.map.listener;

import com.bravivio.base.map.entity.LocationEntity;

/**
 * 地图选点结果
 */
public interface OnBravivioSelLocationListener {
    void onSelected(LocationEntity locationEntity);
}
