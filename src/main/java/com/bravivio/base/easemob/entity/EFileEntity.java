/*
 * Upload response holding only the address of the uploaded file.
 */
package com.bravivio.base.easemob.entity;

/**
 * 文件上传的应答
 */
public class EFileEntity {

    /**
     * 上传后文件的地址
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
