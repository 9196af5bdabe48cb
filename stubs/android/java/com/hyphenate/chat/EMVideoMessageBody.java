// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import com.hyphenate.chat.adapter.message.EMAVideoMessageBody;

/**
 * Body of a VIDEO message: the video file, its thumbnail and its duration (seconds).
 */
public class EMVideoMessageBody extends EMFileMessageBody {

    private static final long serialVersionUID = 1L;

    private String localThumb;

    private String thumbnailUrl;

    private String thumbnailSecret;

    int duration;

    public EMVideoMessageBody(EMAVideoMessageBody body) {
        super(body.getLocalUrl());
        this.localThumb = body.getLocalThumb();
    }

    public String getLocalThumb() {
        return text(localThumb);
    }

    public void setLocalThumb(String localThumb) {
        this.localThumb = localThumb;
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

    public int getDuration() {
        return duration;
    }

    public long getVideoFileLength() {
        return fileLength;
    }

    public void setVideoFileLength(long videoFileLength) {
        this.fileLength = videoFileLength;
    }
}
