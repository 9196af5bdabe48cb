/*
 * Audio share: the constructor fixes shareType to VOICE, and getVoiceUrl returns the audio's
 * address.
 */
package com.bravivio.android.base.entity.share;

/**
 * 分享音频：the audio's URL.
 */
public class ShareVoiceEntity extends ShareEntity {

    private String voiceUrl;

    public ShareVoiceEntity() {
        shareType = ShareTypeEnum.VOICE;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }
}
