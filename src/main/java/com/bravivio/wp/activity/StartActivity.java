/*
 * Role picker shown before login: each of the two buttons stores a LoginType in WPApplication and
 * then opens LoginActivity, which reads that type.
 */
package com.bravivio.wp.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.wp.R;
import com.bravivio.wp.WPApplication;

public class StartActivity extends BravivioBaseActivity {

    public void onClickByStart(View v) {
        switch (v.getId()) {
            case R.id.tvStartA:
                WPApplication.setLoginType(WPApplication.LoginType.求职端);
                break;
            case R.id.tvStartB:
                WPApplication.setLoginType(WPApplication.LoginType.招聘端);
                break;
        }
        // Every click opens the login screen; a view other than the two buttons leaves the
        // previous login type in place.
        getActivity(LoginActivity.class).startActivity();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen(true);
        checkAppVersion();
        setContentView(R.layout.activity_start);
    }
}
