/*
 * Edits a quiet-hours setting: a switch stored under KEY_SILENCE, plus a start time and a stop
 * time stored as epoch millis. initView binds the views, registers the listeners and then calls
 * initValue. initValue loads the cached values into the switch, the two long fields and the time
 * labels. Tapping a time row opens a time picker seeded with the current field value. A confirmed
 * choice updates the field, the label and the cache together, but a stop choice is first checked
 * against startTime.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.extend.dialog.BravivioDateTimeDialog;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 消息的设置
 */
public class BravivioMessageSilenceActivity extends BravivioBaseSlidingActivity implements CompoundButton.OnCheckedChangeListener {


    public static final String KEY_SILENCE = "KEY_SILENCE";
    public static final String KEY_SILENCE_START_TIME = "KEY_SILENCE_START_TIME";
    public static final String KEY_SILENCE_STOP_TIME = "KEY_SILENCE_STOP_TIME";

    private Switch stNotice;
    private TextView tvStartTime, tvStopTime;
    /**
     * Only the hour and minute are shown, in the device's default time zone, so the date part of
     * the stored millis never appears on screen.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH时mm分");
    private long startTime;
    private long stopTime;

    public void initValue() {
        // Defaults to "false", so quiet hours stay off until the user turns them on.
        boolean silence = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_SILENCE, "false"));
        stNotice.setChecked(silence);
        // Both times default to "0", the epoch; in a UTC+8 zone that formats as 08时00分. A cached
        // value that is not a plain number makes parseLong throw NumberFormatException.
        startTime = Long.parseLong(BaseAppUtils.getCacheValue(KEY_SILENCE_START_TIME, "0"));
        stopTime = Long.parseLong(BaseAppUtils.getCacheValue(KEY_SILENCE_STOP_TIME, "0"));
        tvStartTime.setText(simpleDateFormat.format(new Date(startTime)));
        tvStopTime.setText(simpleDateFormat.format(new Date(stopTime)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_message_silence);
        initView();
    }

    public void initView() {
        stNotice = getView(R.id.android_base_stNotice);
        tvStartTime = getView(R.id.android_base_tvStartTime);
        tvStopTime = getView(R.id.android_base_tvStopTime);
        // This is registered before initValue runs. A setChecked there that changes the state
        // therefore also sets the time container's visibility and rewrites KEY_SILENCE.
        stNotice.setOnCheckedChangeListener(this);
        findViewById(R.id.android_base_llStartTime).setOnClickListener(this);
        findViewById(R.id.android_base_llStopTime).setOnClickListener(this);
        initValue();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The time rows are visible only while silence is on. Turning it off hides them but keeps
        // the cached times.
        if (buttonView == stNotice) {
            if (isChecked) {
                findViewById(R.id.android_base_llTimeContainer).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.android_base_llTimeContainer).setVisibility(View.GONE);
            }
            BaseAppUtils.setCacheValue(KEY_SILENCE, isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_llStartTime) {
            // startTime is passed to the picker as its initial value. On confirm, the field is
            // replaced with the chosen calendar's full millis, date included.
            BravivioDateTimeDialog.selectTime(context, "选择开始时间", startTime, new BravivioDateTimeDialog.OnDateTimeConfirm() {
                @Override
                public void selectedDateTime(Calendar calendar) {
                    // Keeping this field current matters because the stop-time check reads
                    // startTime from memory, not from the cache.
                    startTime = calendar.getTimeInMillis();
                    tvStartTime.setText(simpleDateFormat.format(calendar.getTime()));
                    BaseAppUtils.setCacheValue(KEY_SILENCE_START_TIME, calendar.getTimeInMillis());
                }
            });


        } else if (v.getId() == R.id.android_base_llStopTime) {
            // While startTime is still 0, any chosen time after the epoch passes the check below.
            BravivioDateTimeDialog.selectTime(context, "选择结束时间", stopTime, new BravivioDateTimeDialog.OnDateTimeConfirm() {
                @Override
                public void selectedDateTime(Calendar calendar) {
                    // Full millis are compared, so stop must be strictly later than start, and
                    // equal times are rejected. A rejected choice is neither kept, shown nor
                    // written to the cache.
                    if (calendar.getTimeInMillis() <= startTime) {
                        alert("结束时间必须开始时间！");
                        return;
                    }
                    stopTime = calendar.getTimeInMillis();
                    tvStopTime.setText(simpleDateFormat.format(calendar.getTime()));
                    BaseAppUtils.setCacheValue(KEY_SILENCE_STOP_TIME, calendar.getTimeInMillis());

                }
            });


        }
    }
}
