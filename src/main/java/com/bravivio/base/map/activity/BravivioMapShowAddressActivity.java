/*
 * Shows as text the address and coordinates passed in its three extras; it reads nothing else and
 * returns no result.
 */
package com.bravivio.base.map.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.base.map.R;

/**
 * 查看位置：地址与坐标
 */
public class BravivioMapShowAddressActivity extends BravivioBaseSlidingActivity {
    /**
     * String，地址
     */
    public static final String EXTRA_POI_ADDR = "EXTRA_POI_ADDR";
    /**
     * double，纬度
     */
    public static final String EXTRA_POI_LAT = "EXTRA_POI_LAT";
    /**
     * double，经度
     */
    public static final String EXTRA_POI_LNG = "EXTRA_POI_LNG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity_show_address);
        setTitle("查看位置");
        TextView tvAddress = getView(R.id.map_tv_address);
        TextView tvLatLng = getView(R.id.map_tv_lat_lng);
        tvAddress.setText(getIntent().getStringExtra(EXTRA_POI_ADDR));
        // Longitude is printed before latitude, and a missing coordinate shows 0.0; for example,
        // lng 120.5 and lat 30.2 read 经度 120.5，纬度 30.2.
        tvLatLng.setText("经度 " + getIntent().getDoubleExtra(EXTRA_POI_LNG, 0D) + "，纬度 " + getIntent().getDoubleExtra(EXTRA_POI_LAT, 0D));
    }
}
