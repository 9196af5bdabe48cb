/*
 * Image share: the constructor fixes shareType to IMAGE, and imageUrl carries the image beside the
 * title, content and link inherited from ShareEntity.
 */
package com.bravivio.android.base.entity.share;

/**
 * 分享图片：the image's local path or URL.
 */
public class ShareImageEntity extends ShareEntity {

    private String imageUrl;

    public ShareImageEntity() {
        shareType = ShareTypeEnum.IMAGE;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
