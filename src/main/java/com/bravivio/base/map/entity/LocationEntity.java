package com.bravivio.base.map.entity;

import com.bravivio.android.base.entity.BaseLocationEntity;

/**
 * 地图选中的位置：坐标与地址
 */
public class LocationEntity extends BaseLocationEntity {
}
