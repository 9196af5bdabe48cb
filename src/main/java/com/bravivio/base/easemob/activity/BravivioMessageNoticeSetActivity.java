/*
 * Shows four notification switches, seeds each one from a cached string flag, and writes every
 * later toggle straight back to the cache under the matching KEY_NOTIFY constant. onCreate
 * inflates the layout and calls initView. initView binds the switches, registers this activity as
 * their listener, shows or hides the whitelist row, and only then calls initValue. Turning the
 * master switch off hides the llNoticeContainer view. When the whitelist row is shown, clicking it
 * starts the whitelist helper.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.IntentWrapper;
import com.bravivio.base.easemob.R;

/**
 * 消息设置表
 */
public class BravivioMessageNoticeSetActivity extends BravivioBaseSlidingActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Cache keys, each holding a boolean flag that is read back with Boolean.parseBoolean. They
     * are public so the same keys can be used outside this class.
     */
    public static final String KEY_NOTIFY = "KEY_NOTIFY";
    public static final String KEY_NOTIFY_DETAILS = "KEY_NOTIFY_DETAILS";
    public static final String KEY_NOTIFY_VOICE = "KEY_NOTIFY_VOICE";
    public static final String KEY_NOTIFY_VIBRATE = "KEY_NOTIFY_VIBRATE";
    private Switch stNotice, stNoticeDetails, stVoice, stVibrate;

    public void initValue() {
        // A missing value falls back to "true", so every switch starts on. A stored string other
        // than "true" (case ignored) parses as false.
        boolean isOpenNotice = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_NOTIFY, "true"));
        boolean isOpenDetailsNotice = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_NOTIFY_DETAILS, "true"));
        boolean isOpenVoiceNotice = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_NOTIFY_VOICE, "true"));
        boolean isOpenVibrateNotice = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_NOTIFY_VIBRATE, "true"));
        // The listeners are already attached, so a setChecked here that changes a switch's state
        // runs onCheckedChanged. That sets the container's visibility and writes the same value
        // back to the cache. A call that leaves the state unchanged fires nothing.
        stNotice.setChecked(isOpenNotice);
        stNoticeDetails.setChecked(isOpenDetailsNotice);
        stVoice.setChecked(isOpenVoiceNotice);
        stVibrate.setChecked(isOpenVibrateNotice);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_message_alert_set);
        initView();
    }

    public void initView() {
        stNotice = getView(R.id.android_base_stNotice);
        stNoticeDetails = getView(R.id.android_base_stNoticeDetails);
        stVoice = getView(R.id.android_base_stVoice);
        stVibrate = getView(R.id.android_base_stVibrate);
        stNotice.setOnCheckedChangeListener(this);
        stNoticeDetails.setOnCheckedChangeListener(this);
        stVoice.setOnCheckedChangeListener(this);
        stVibrate.setOnCheckedChangeListener(this);
        // The click listener is attached only when the whitelist function is enabled, so onClick
        // sees this view id only in that case.
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.应用白名单)) {
            findViewById(R.id.android_base_llJoinWhite).setVisibility(View.VISIBLE);
            findViewById(R.id.android_base_llJoinWhite).setOnClickListener(this);
        } else {
            findViewById(R.id.android_base_llJoinWhite).setVisibility(View.GONE);
        }
        // This must run after the switches are bound, because initValue dereferences all four of
        // them.
        initValue();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switches are told apart by reference, so only the four bound in initView take a branch.
        // Any other button does nothing.
        if (buttonView == stNotice) {
            if (isChecked) {
                findViewById(R.id.android_base_llNoticeContainer).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.android_base_llNoticeContainer).setVisibility(View.GONE);
            }
            // The toggle is persisted at once; there is no separate save step on leaving the
            // screen.
            BaseAppUtils.setCacheValue(KEY_NOTIFY, isChecked);
        } else if (buttonView == stNoticeDetails) {
            BaseAppUtils.setCacheValue(KEY_NOTIFY_DETAILS, isChecked);
        } else if (buttonView == stVoice) {
            BaseAppUtils.setCacheValue(KEY_NOTIFY_VOICE, isChecked);
        } else if (buttonView == stVibrate) {
            BaseAppUtils.setCacheValue(KEY_NOTIFY_VIBRATE, isChecked);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_llJoinWhite) {
            // Passes this activity and a reason string to the whitelist helper.
            IntentWrapper.whiteListMatters(this, "及时收到好友消息");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
