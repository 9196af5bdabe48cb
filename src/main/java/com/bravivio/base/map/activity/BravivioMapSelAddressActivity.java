/*
 * Fills the form from a one-shot location fix and lets the user edit the address, latitude and
 * longitude. On the OK button it requires an address and then reports the choice twice: to
 * MConfig's selection listener, which is cleared after one call, and as an Intent posted on
 * EventBus. That Intent carries the caller's extras plus the result keys, and its POI JSON also
 * holds the path of a PNG file saved to the cache.
 */
package com.bravivio.base.map.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.map.R;
import com.bravivio.base.map.entity.LocationEntity;
import com.bravivio.base.map.listener.OnBravivioLocationListener;
import com.bravivio.base.map.utils.BravivioMapUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择位置：以当前定位为默认值，可修改地址和坐标；确定后交给 MConfig 的选点监听，
 * 并在 EventBus 上发出结果（EXTRA_DO_ACTION 为调用方给的来源）
 */
public class BravivioMapSelAddressActivity extends BravivioBaseSlidingActivity {

    private EditText editAddress;
    private EditText editLat;
    private EditText editLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity_sel_address);
        setTitle("选择位置");
        editAddress = getView(R.id.map_edit_address);
        editLat = getView(R.id.map_edit_lat);
        editLng = getView(R.id.map_edit_lng);
        getView(R.id.map_btn_ok).setOnClickListener(this);
        // If the fix fails or times out, the fields keep their layout contents and the user fills
        // them in.
        new BravivioMapUtils(this).startLocation(new OnBravivioLocationListener() {
            @Override
            public void onLocation(AMapLocation location) {
                // Only a successful fix overwrites the fields.
                if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    editAddress.setText(location.getAddress());
                    editLat.setText(String.valueOf(location.getLatitude()));
                    editLng.setText(String.valueOf(location.getLongitude()));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.map_btn_ok) {
            String address = editAddress.getText().toString().trim();
            // The address is the only required field, checked after trimming.
            if (address.isEmpty()) {
                alert("请填写地址！");
                return;
            }
            LocationEntity location = new LocationEntity();
            location.setAddress(address);
            // Coordinates are parsed with NumberUtils.formatToDouble with no further check, so
            // whatever it returns for empty or bad text is what gets reported.
            location.setLatitude(NumberUtils.formatToDouble(editLat.getText().toString()));
            location.setLongitude(NumberUtils.formatToDouble(editLng.getText().toString()));
            if (MConfig.getOnBravivioSelLocationListener() != null) {
                MConfig.getOnBravivioSelLocationListener().onSelected(location);
                // Clearing it after one call keeps a later picker opened without a new listener
                // from reporting to this one.
                MConfig.setOnBravivioSelLocationListener(null);
            }
            // The POI map holds latitude, longitude, address and mapShort, and is serialised with
            // fastjson into the RESULT_POI_ENTITY extra.
            Map<String, Object> poi = new HashMap<>();
            poi.put("latitude", location.getLatitude());
            poi.put("longitude", location.getLongitude());
            poi.put("address", address);
            poi.put("mapShort", saveMapShort());
            Intent result = new Intent();
            // Copies every extra the caller started this screen with, so subscribers get the
            // caller's own keys next to the result keys.
            if (getIntent().getExtras() != null) {
                result.putExtras(getIntent().getExtras());
            }
            // Set after the copied extras, so this value replaces any EXTRA_DO_ACTION the caller
            // passed.
            result.putExtra("EXTRA_DO_ACTION", getActionName());
            result.putExtra(AConstant.BravivioSelectLocationInMap.RESULT_LAT.name(), location.getLatitude());
            result.putExtra(AConstant.BravivioSelectLocationInMap.RESULT_LNG.name(), location.getLongitude());
            result.putExtra(AConstant.BravivioSelectLocationInMap.RESULT_ADDRESS.name(), address);
            result.putExtra(AConstant.BravivioSelectLocationInMap.RESULT_POI_ENTITY.name(), JSON.toJSONString(poi));
            // The result goes out on EventBus's default bus rather than through setResult, so only
            // subscribers receive it.
            EventBus.getDefault().post(result);
            finish();
        }
    }

    /**
     * 地图截图的占位图片（没有渲染的地图），返回其本地路径
     */
    private String saveMapShort() {
        // The timestamp gives each call its own cache file; for example, a call at millisecond
        // 12345 writes map_12345.png in the app cache directory.
        File file = new File(getCacheDir(), "map_" + System.currentTimeMillis() + ".png");
        // A 320 by 200 pixel ARGB_8888 bitmap filled with one colour; PNG is lossless, so the
        // quality value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.parseColor("#A5D6A7"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // On a write failure the empty string is returned, so mapShort in the POI is empty
            // rather than a path.
            return "";
        }
        return file.getAbsolutePath();
    }
}
