package com.bravivio.base.easemob.entity.message;

import com.google.gson.Gson;
import com.hyphenate.chat.EMVoiceMessageBody;

import java.io.File;

/**
 * Gson mapping for a voice message body. Fields missing from the JSON keep their defaults.
 */
public class EMVoiceEntity {

    /**
     * The absolute local path if that file exists on disk, otherwise the remote URL.
     */
    public static String checkVoiceUrl(EMVoiceMessageBody messageBody) {
        if (messageBody.getLocalUrl() != null) {
            File voiceFile = new File(messageBody.getLocalUrl());
            if (voiceFile.exists()) {
                return voiceFile.getAbsolutePath();
            }
        }
        return messageBody.getRemoteUrl();
    }

    public static EMVoiceEntity objectFromData(String str) {
        return new Gson().fromJson(str, EMVoiceEntity.class);
    }

    private String fileName;
    /**
     * 时长（秒）
     */
    private int length;
    private String localUrl;
    private String remoteUrl;
    private String secret;

    public String getFileName() {
        return fileName;
    }

    public int getLength() {
        return length;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getSecret() {
        return secret;
    }
}
