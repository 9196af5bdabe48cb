package com.bravivio.base.easemob.listener;

import java.io.File;

/**
 * Voice recording callbacks. recordSecond and seconds are whole seconds.
 */
public interface OnBravivioRecordVoiceListener {

    /**
     * 录音中回调
     *
     * @param recordSecond
     */
    void onRecording(int recordSecond);

    /**
     * 录音成功
     *
     * @param voiceFile
     * @param seconds
     */
    boolean onRecordSuccess(File voiceFile, int seconds);

    /**
     * 录音取消
     */
    void onRecordCancel();


}
