/*
 * Text share: the constructor fixes shareType to TEXT, and text holds the words to share.
 */
package com.bravivio.android.base.entity.share;

/**
 * 分享文字.
 */
public class ShareTextEntity extends ShareEntity {

    private String text;

    public ShareTextEntity() {
        shareType = ShareTypeEnum.TEXT;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
