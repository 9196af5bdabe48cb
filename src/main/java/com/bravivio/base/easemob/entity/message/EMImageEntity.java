package com.bravivio.base.easemob.entity.message;

import com.google.gson.Gson;
import com.hyphenate.chat.EMImageMessageBody;

import java.io.File;

/**
 * Gson mapping for an image message body. Fields missing from the JSON keep their defaults.
 */
public class EMImageEntity {

    /**
     * The absolute local path if that file exists on disk, otherwise the remote URL.
     */
    public static String checkImageUrl(EMImageMessageBody messageBody) {
        if (messageBody.getLocalUrl() != null) {
            File imageFile = new File(messageBody.getLocalUrl());
            if (imageFile.exists()) {
                return imageFile.getAbsolutePath();
            }
        }
        return messageBody.getRemoteUrl();
    }

    /**
     * The same local-first rule for the thumbnail: the local image itself if it exists, otherwise
     * thumbnailUrl.
     */
    public static String checkImageThumbUrl(EMImageMessageBody messageBody) {
        if (messageBody.getLocalUrl() != null) {
            File imageFile = new File(messageBody.getLocalUrl());
            if (imageFile.exists()) {
                return imageFile.getAbsolutePath();
            }
        }
        return messageBody.getThumbnailUrl();
    }

    public static EMImageEntity objectFromData(String str) {
        return new Gson().fromJson(str, EMImageEntity.class);
    }

    private String fileName;
    private String localUrl;
    private String remoteUrl;
    private String secret;
    private String thumbnailSecret;
    private String thumbnailUrl;

    public String getFileName() {
        return fileName;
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

    public String getThumbnailSecret() {
        return thumbnailSecret;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
