/*
 * Records a voice clip while a finger is held on the first child view, with a full-screen dialog
 * showing a live volume image. A touch down on that child calls show(), which disables the list
 * over EventBus, opens the dialog and starts a MediaRecorder writing an AMR file. Moves then
 * switch between the recording and cancel states through isPointInView. On touch up, recording
 * stops and the file and its length in seconds go to the listener, or the file is discarded. A
 * background thread polls the amplitude every 100 ms and posts a level to handler, which swaps the
 * volume drawable. The recorder's max-duration event stops recording early while the finger is
 * still down.
 */
package com.bravivio.base.easemob.views.layout;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.dialog.BravivioDialog;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.views.layout.BravivioTouchListenerFrameLayout;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.listener.OnBravivioRecordVoiceListener;
import com.flyco.roundview.RoundTextView;
import com.hyphenate.chat.EMClient;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * 录音控件
 */
public class BravivioRecordVoiceLayout extends BravivioTouchListenerFrameLayout
        implements BravivioTouchListenerFrameLayout.OnTouchActionListener, MediaRecorder.OnInfoListener {
    private BravivioDialog dialog;
    MediaRecorder recorder;
    /**
     * This is the loop flag of the amplitude thread; stopRecoding and discardRecording clear it,
     * which ends the polling loop within about 100 ms.
     */
    private boolean isRecording = false;// 是否录音中
    /**
     * Cleared when startRecording fails, so onTouchMove ignores moves and onTouchUp only
     * re-enables the list; it is set again when a recording starts.
     */
    private boolean isEnable = true;// 是否能录音
    private int recordState;// 录音状态  0：正常录音中   1：手指上滑取消录音
    private boolean isMaxDuration;//是否到达最长录音时间

    private String voiceFilePath = null;//录音文件路径
    private String voiceFileName = null;//录音文件名称
    static final String EXTENSION = ".amr";// 录音文件扩展名
    private Handler handler;//语音波形动态监听Handler
    private long startTime;// 开始时间
    private int seconds;// 持续时间
    private File file;
    /**
     * Passed to setMaxDuration in milliseconds; show() raises it to Integer.MAX_VALUE when the
     * unlimited-voice function is open.
     */
    private int maxDuration = 60 * 1000;//最大录音时长

    private ImageView voiceImage;
    private View recordView;

    /**
     * Indexed by the level the handler receives, which it clamps to 0..6, so index 6 is the
     * loudest image.
     */
    private int[] voiceResource =   // 音量图片的数组
            {R.drawable.android_base_easemob_level_0,
                    R.drawable.android_base_easemob_level_1,
                    R.drawable.android_base_easemob_level_2,
                    R.drawable.android_base_easemob_level_3,
                    R.drawable.android_base_easemob_level_4,
                    R.drawable.android_base_easemob_level_5,
                    R.drawable.android_base_easemob_level_6};
    private OnBravivioRecordVoiceListener onBravivioRecordVoiceListener;

    public BravivioRecordVoiceLayout(@NonNull Context context) {
        super(context);
        initView();
    }


    public BravivioRecordVoiceLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioRecordVoiceLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /**
     * 取消录音动画
     */
    private void onCancelRecord() {
        // Runs on every move outside the hit area. It sets recordState to 1 so the touch up
        // discards the clip instead of sending it.
        recordView.findViewById(R.id.android_base_llRecording).setVisibility(View.GONE);
        recordView.findViewById(R.id.android_base_flCancelRecording).setVisibility(View.VISIBLE);
        RoundTextView roundTextView = recordView.findViewById(R.id.android_base_tvRecordTip);
        roundTextView.setText("松开手指，取消发送");
        roundTextView.getDelegate().setBackgroundColor(Color.parseColor("#66e6292e"));
        recordState = 1;
        if (onBravivioRecordVoiceListener != null) {
            onBravivioRecordVoiceListener.onRecording(1);
        }
    }


    /**
     * 录音到达最长时间
     */
    private void onMaxDuration() {
        // A max-duration event during a cancel gesture leaves the cancel panel in place. Otherwise
        // isMaxDuration keeps the finished tip on later onRecording calls. Unlike the other two
        // states, this one does not notify the listener.
        if (recordState == 1) {
            return;
        }
        recordView.findViewById(R.id.android_base_llRecording).setVisibility(View.VISIBLE);
        recordView.findViewById(R.id.android_base_flCancelRecording).setVisibility(View.GONE);
        RoundTextView roundTextView = recordView.findViewById(R.id.android_base_tvRecordTip);
        roundTextView.setText("录制完成，松开发送");
        roundTextView.getDelegate().setBackgroundColor(Color.TRANSPARENT);
        recordState = 0;
        isMaxDuration = true;
    }

    /**
     * 录音中
     */
    private void onRecording() {
        recordView.findViewById(R.id.android_base_llRecording).setVisibility(View.VISIBLE);
        recordView.findViewById(R.id.android_base_flCancelRecording).setVisibility(View.GONE);
        RoundTextView roundTextView = recordView.findViewById(R.id.android_base_tvRecordTip);
        // isMaxDuration is set after the recorder stopped on its own, so moving back into the area
        // shows the finished text instead of the slide-up hint.
        if (isMaxDuration) {
            roundTextView.setText("录制完成，松开发送");
        } else {
            roundTextView.setText("手指上滑，取消发送");
        }

        roundTextView.getDelegate().setBackgroundColor(Color.TRANSPARENT);
        recordState = 0;
        if (onBravivioRecordVoiceListener != null) {
            onBravivioRecordVoiceListener.onRecording(0);
        }

    }


    public void discardRecording() {
        if (recorder != null) {
            // Stop errors are swallowed; recorder is nulled only when stop and release both
            // succeed, but isRecording is cleared either way.
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {

            }
            isRecording = false;
        }
        // The clip is deleted also when stopRecoding has already released the recorder.
        if (file != null && file.exists() && !file.isDirectory()) {
            file.delete();
        }
    }

    public OnBravivioRecordVoiceListener getOnBravivioRecordVoiceListener() {
        return onBravivioRecordVoiceListener;
    }

    public void initView() {
        // Created with no Looper argument, so it handles messages on the thread that runs the
        // constructor; the amplitude thread posts to it from outside.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Higher levels clamp to the last image. For example, an amplitude of 10000 gives
                // 10000 * 13 / 32767 = 3 and level_3, while any amplitude of 15124 or more gives
                // 6.
                msg.what = Math.min(msg.what, 6);
                if (voiceImage != null) {
                    voiceImage.setImageResource(voiceResource[msg.what]);
                }
            }
        };
    }

    /**
     * Both sides use screen coordinates, matching getRawX and getRawY. The hit box is the measured
     * bounds extended 80 dp above the top, so a finger up to 80 dp above the view still counts as
     * inside.
     */
    public boolean isPointInView(View v, float x, float y) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + v.getMeasuredWidth();
        int bottom = top + v.getMeasuredHeight();
        return y >= top - DensityUtils.dip2px(80) && y <= bottom
                && x >= left && x <= right;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child present at inflate time gets the listener. Returning true consumes
        // every event on it, and only ACTION_DOWN starts recording.
        if (getChildCount() > 0) {
            View view = getChildAt(0);
            view.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        EConfig.playVoiceStartRecord();
                        BaseAppUtils.vibrator(getContext(), 50);
                        show();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // The recorder is stopped and seconds computed here. The later touch up then finds
        // recorder null and reuses that value.
        if (what == mr.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            //录音已达到最大时长
            stopRecoding();
            onMaxDuration();
        }
    }

    @Override
    public void onTouchCancel(MotionEvent ev) {
        // A cancelled gesture ends like a lift, so the dialog closes and the list is enabled
        // again.
        onTouchUp(ev);
    }

    @Override
    public void onTouchDown(MotionEvent ev) {
    }

    @Override
    public void onTouchMove(MotionEvent ev) {
        if (!isEnable) {
            return;
        }
        // 判断手指是否在控件内
        if (isPointInView(BravivioRecordVoiceLayout.this, ev.getRawX(),
                ev.getRawY())) {
            onRecording();
        } else {
            onCancelRecord();
        }

    }

    @Override
    public void onTouchUp(MotionEvent ev) {
        if (!isEnable) {
            // The recording did not start; the list disabled by show() is enabled again.
            EventBus.getDefault().post("ACTION_ENABLE_LIST");
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
        }

        // After a max-duration stop, this returns the value stored at that stop, not the time
        // until the lift.
        int seconds = stopRecoding();
        if (onBravivioRecordVoiceListener != null) {
            // A clip released in the cancel state, or shorter than one second, is reported as
            // cancelled and deleted. The short-time toast appears only when the user did not
            // cancel. For example, 1999 ms gives 1 and is sent, while 999 ms gives 0 and is
            // dropped.
            if (recordState == 1 || seconds < 1) {
                onBravivioRecordVoiceListener.onRecordCancel();
                discardRecording();
                if (seconds < 1 && recordState != 1) {
                    Toasty.normal(getContext(), "录音时间太短了！",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // The file is deleted only when the listener returns true; on false it stays on
                // disk.
                if (onBravivioRecordVoiceListener.onRecordSuccess(file, seconds)) {
                    discardRecording();
                }
            }
            // -1 marks the end of the gesture, after 0 for recording and 1 for cancel.
            onBravivioRecordVoiceListener.onRecording(-1);
        }
        // Runs on every enabled lift, including one with no listener set.
        EventBus.getDefault().post("ACTION_ENABLE_LIST");
    }

    public void setOnBravivioRecordVoiceListener(OnBravivioRecordVoiceListener onBravivioRecordVoiceListener) {
        this.onBravivioRecordVoiceListener = onBravivioRecordVoiceListener;
    }

    public void show() {
        EventBus.getDefault().post("ACTION_DISABLE_LIST");
        // Registers this layout as its own touch-action listener, so moves and lifts of the
        // gesture reach onTouchMove and onTouchUp.
        setIsInterceptTouch(true);
        setOnTouchActionListener(this);
        // The panel and dialog are rebuilt on every show, so voiceImage always points at the image
        // of the current dialog.
        recordView = LayoutInflater.from(getContext())
                .inflate(
                        R.layout.android_base_easemob_panel_record_voice, null);
        voiceImage = recordView.findViewById(R.id.android_base_imgVoice);
        dialog = new BravivioDialog(getContext(),
                com.bravivio.android.base.R.style.AndroidBaseDialogStyleA);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        window.setAttributes(windowParams);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, -2);
        // Outside touches do not cancel it, so only onTouchUp or a failed start closes it.
        dialog.setCanceledOnTouchOutside(false);
        int screenWidth = (int) DensityUtils.getWidthInPx();
        int screnHeight = (int) DensityUtils.getHeightInPx();
        ViewGroup.LayoutParams dialogViewParams = new LinearLayout.LayoutParams(
                screenWidth, screnHeight);

        dialog.setContentView(recordView, dialogViewParams);
        dialog.show();
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音不限时长)) {
            maxDuration = Integer.MAX_VALUE;
        }
        startRecording();
    }

    /**
     * 开始录音
     */
    public String startRecording() {
        String currentFilePath = null;
        // Resetting file, isMaxDuration and seconds first means a failed start leaves no stale
        // clip or length from the previous take.
        this.file = null;
        isMaxDuration = false;
        seconds = 0;
        try {
            // A recorder left from an earlier take is released before a new one is configured.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            // AMR narrow-band in a 3GPP container, mono at 8000 Hz, matching the .amr extension.
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);//设置单声道
            recorder.setAudioSamplingRate(8000);// 录音的采样频率
            recorder.setAudioEncodingBitRate(64);// 录音编码比特率
            recorder.setMaxDuration(maxDuration);//最大录制时长
            recorder.setOnInfoListener(this);
            // The name is the MD5 of the current user plus the current milliseconds, with the .amr
            // extension. The file goes under filesDir/Bravivio/Voice/.
            voiceFileName = MD5Encrypt.MD5(EMClient.getInstance()
                    .getCurrentUser() + System.currentTimeMillis())
                    + BravivioRecordVoiceLayout.EXTENSION;
            voiceFilePath = getContext().getFilesDir().getAbsolutePath()
                    + "/Bravivio/Voice/" + voiceFileName;
            file = new File(voiceFilePath);
            // mkdirs creates the Bravivio/Voice directories on first use.
            if (!file.getParentFile().exists()) {//判断目录是否存在
                file.getParentFile().mkdirs();
            }
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            // The flag is set before the polling thread below is launched, so its loop runs.
            isRecording = true;
            recorder.start();
            isEnable = true;
            onRecording();
        } catch (Exception e) {
            //捕获权限没有的异常

            AIntent.doAlert("录音启动失败，请确定录音权限是否已开启！");
            // Touch move and up are ignored from here on, but up still enables the list again.
            isEnable = false;
            if (dialog != null) {
                dialog.dismiss();
            }
            // Returns null on failure; on success the absolute path of the new file is returned.
            return currentFilePath;
        }

        //开启一个新的子线程，去实时监听录音音量
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (isRecording) {
                        //从MediaRecorder中获取当前声音的最大振幅
                        Message message = new Message();
                        // getMaxAmplitude reports the peak since its previous call, at most 32767,
                        // so this scales it to 0..13 before the handler clamps it.
                        message.what = recorder.getMaxAmplitude() * 13 / 0x7FFF;
                        handler.sendMessage(message);
                        SystemClock.sleep(100);
                    }
                } catch (Exception e) {

                }
            }
        }).start();
        // stopRecoding measures the clip length from this moment.
        startTime = new Date().getTime();
        currentFilePath = null;
        if (file != null) {
            currentFilePath = file.getAbsolutePath();
        }
        return currentFilePath;
    }

    /**
     * 录音终止
     */
    public int stopRecoding() {
        if (recorder != null) {
            isRecording = false;
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
            }
            // The cast applies to the millisecond difference before dividing, so the result
            // truncates: 2500 ms gives 2.
            seconds = (int) (new Date().getTime() - startTime) / 1000;
        }
        // With no recorder, the stored value is returned unchanged: 0 after a failed start, or the
        // max-duration length after onInfo stopped the recorder.
        return seconds;
    }
}
