/*
 * Web page share: the constructor fixes shareType to WEB, and webUrl holds the page's address.
 */
package com.bravivio.android.base.entity.share;

/**
 * 分享网页：the page's URL.
 */
public class ShareWebEntity extends ShareEntity {

    private String webUrl;

    public ShareWebEntity() {
        shareType = ShareTypeEnum.WEB;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
