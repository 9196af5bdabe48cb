/*
 * Describes a video message as a bean that Gson fills from JSON, either as one object or as a
 * list, plus two static helpers that pick a source from an SDK video message body. Each helper
 * returns the absolute path of the local file when that file exists, and otherwise the body's
 * remote address. Callers can therefore get either a file path or a URL from the same call.
 */
package com.bravivio.base.easemob.entity.message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMVideoMessageBody;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EMVideoEntity {

    /**
     * The anonymous TypeToken subclass keeps the generic ArrayList<EMVideoEntity> type at run
     * time, so Gson builds entity objects rather than generic maps for each array element.
     */
    public static List<EMVideoEntity> arrayEMVideoEntityFromData(String str) {

        Type listType = new TypeToken<ArrayList<EMVideoEntity>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    /**
     * The existence check runs on every call, so if the local file is deleted later, the caller
     * gets the remote URL instead.
     */
    public static String checkVideoUrl(EMVideoMessageBody messageBody) {
        File videoFile = new File(messageBody.getLocalUrl());
        if (videoFile.exists()) {
            return videoFile.getAbsolutePath();
        } else {
            return messageBody.getRemoteUrl();
        }
    }

    /**
     * Follows the same rule as checkVideoUrl, applied to the local thumbnail and the thumbnail
     * URL.
     */
    public static String checkVideoThumbUrl(EMVideoMessageBody messageBody) {
        File videoFile = new File(messageBody.getLocalThumb());
        if (videoFile.exists()) {
            return videoFile.getAbsolutePath();
        } else {
            return messageBody.getThumbnailUrl();
        }
    }


    public static EMVideoEntity objectFromData(String str) {
        return new Gson().fromJson(str, EMVideoEntity.class);
    }

    /**
     * Gson fills these by matching JSON keys to field names, so renaming a field stops its key
     * from being read.
     */
    private int duration;
    private String fileName;
    private String localThumb;
    private String localUrl;
    private String remoteUrl;
    private String secret;
    private String thumbnailSecret;
    private String thumbnailUrl;
    private int videoFileLength;

    public int getDuration() {
        return duration;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLocalThumb() {
        return localThumb;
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

    public int getVideoFileLength() {
        return videoFileLength;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLocalThumb(String localThumb) {
        this.localThumb = localThumb;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setThumbnailSecret(String thumbnailSecret) {
        this.thumbnailSecret = thumbnailSecret;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setVideoFileLength(int videoFileLength) {
        this.videoFileLength = videoFileLength;
    }
}
