// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import com.hyphenate.chat.adapter.message.EMAImageMessageBody;

/**
 * Body of an IMAGE message: the image file plus its thumbnail.
 */
public class EMImageMessageBody extends EMFileMessageBody {

    private static final long serialVersionUID = 1L;

    private String thumbnailUrl;

    private String thumbnailSecret;

    private boolean sendOriginalImage;

    public EMImageMessageBody(EMAImageMessageBody body) {
        super(body.getLocalUrl());
    }

    public String getThumbnailUrl() {
        return text(thumbnailUrl);
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailSecret() {
        return text(thumbnailSecret);
    }

    public void setThumbnailSecret(String thumbnailSecret) {
        this.thumbnailSecret = thumbnailSecret;
    }

    /**
     * Whether the original file, not a compressed copy, is sent.
     */
    public void setSendOriginalImage(boolean sendOriginalImage) {
        this.sendOriginalImage = sendOriginalImage;
    }
}
