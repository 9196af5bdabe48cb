package com.bravivio.base.easemob.entity.message;

import com.google.gson.Gson;

/**
 * Gson mapping for a file message body. Fields missing from the JSON keep their defaults.
 */
public class EMFileEntity {

    public static EMFileEntity objectFromData(String str) {
        return new Gson().fromJson(str, EMFileEntity.class);
    }

    private String fileName;
    private long fileSize;
    private String localUrl;
    private String remoteUrl;
    private String secret;

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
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
