/*
 * Video share: the constructor fixes shareType to VIDEO, and videoUrl points to the video beside
 * the inherited fields.
 */
package com.bravivio.android.base.entity.share;

/**
 * 分享视频：the video's URL.
 */
public class ShareVideoEntity extends ShareEntity {

    private String videoUrl;

    public ShareVideoEntity() {
        shareType = ShareTypeEnum.VIDEO;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
