/*
 * Loads the current AppConfigEntity values into two text fields and two switches; a click on the
 * save button writes all four back and saves them.
 */
package com.bravivio.android.base.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.bravivio.android.base.R;
import com.bravivio.android.base.entity.AppConfigEntity;

/**
 * 服务器地址配置（调试包）：编辑并保存 AppConfigEntity 的接口地址、H5 地址及其启用开关。
 * 由 AIntent.startAppConfig 以本类名作为 action 启动。
 */
public class BravivioAppConfigActivity extends BravivioBaseSlidingActivity {

    private EditText etMainUrl;
    private EditText etH5Url;
    private CompoundButton swMainUrl;
    private CompoundButton swH5Url;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_app_config);
        setTitle("服务器配置");
        etMainUrl = getView(R.id.android_base_etMainUrl);
        etH5Url = getView(R.id.android_base_etH5Url);
        swMainUrl = getView(R.id.android_base_swMainUrl);
        swH5Url = getView(R.id.android_base_swH5Url);

        AppConfigEntity config = AppConfigEntity.getInstance();
        etMainUrl.setText(config.getMainUrl());
        etH5Url.setText(config.getH5Url());
        swMainUrl.setChecked(config.isMainUrlEnable());
        swH5Url.setChecked(config.isH5UrlEnable());

        // The activity itself is the click listener; onClick picks out the save button by its id.
        getView(R.id.android_base_btnSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Keeps the parent class's click handling before checking for the save button.
        super.onClick(v);
        if (v.getId() == R.id.android_base_btnSave) {
            AppConfigEntity config = AppConfigEntity.getInstance();
            // Trimmed, so spaces around a pasted address are not saved.
            config.setMainUrl(etMainUrl.getText().toString().trim());
            config.setH5Url(etH5Url.getText().toString().trim());
            config.setMainUrlEnable(swMainUrl.isChecked());
            config.setH5UrlEnable(swH5Url.isChecked());
            // All four values are set on the shared instance before save, and then the screen
            // closes.
            config.save();
            toast("保存成功，重新打开APP后生效！");
            finish();
        }
    }
}
