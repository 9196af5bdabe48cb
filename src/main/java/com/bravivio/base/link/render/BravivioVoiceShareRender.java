/*
 * Sends an audio share to one of five WeChat or QQ targets and fills the audio preview row.
 * doShare casts the entity to ShareVoiceEntity and picks a branch from shareType. The three WeChat
 * branches wrap the voice URL in a music object and send it through LConfig.mWxApi, each with a
 * different scene. The two QQ branches pack an audio Bundle and hand it to LConfig.mTencent
 * together with the inherited shareUiListener. getShareLayout and onRenderView supply and fill the
 * preview layout.
 */
package com.bravivio.base.link.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareVoiceEntity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.R;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;

/**
 * 音频分享渲染类
 */
public class BravivioVoiceShareRender extends BravivioBaseShareRender {

    @Override
    public void doShare(Context context, Bitmap bitmap, ShareEntity shareEntity, LConstant.LinkFunctionEnum shareType) {
        // The cast throws ClassCastException unless the caller passes a ShareVoiceEntity. A
        // shareType that matches none of the five branches below sends nothing.
        ShareVoiceEntity shareVoiceEntity = (ShareVoiceEntity) shareEntity;

        if (shareType == LConstant.LinkFunctionEnum.分享到微信好友) {
            WXMusicObject music = new WXMusicObject();
            music.musicUrl = shareVoiceEntity.getVoiceUrl();
            // Only this friend-chat branch sets musicDataUrl as well as musicUrl, both to the same
            // voice URL. The timeline and favorite branches set musicUrl alone.
            music.musicDataUrl = shareVoiceEntity.getVoiceUrl();

            WXMediaMessage msg = new WXMediaMessage(music);
            msg.description = shareVoiceEntity.getContent();
            msg.title = shareVoiceEntity.getTitle();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Each WeChat branch passes "music" to the inherited buildWXTransaction to tag its
            // request.
            req.transaction = buildWXTransaction("music");
            req.message = msg;
            // WXSceneSession sends to a chat. The two branches below build the same message
            // without musicDataUrl and change only this scene value.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            LConfig.mWxApi.sendReq(req);
        } else if (shareType == LConstant.LinkFunctionEnum.分享到微信朋友圈) {
            WXMusicObject music = new WXMusicObject();
            music.musicUrl = shareVoiceEntity.getVoiceUrl();
            WXMediaMessage msg = new WXMediaMessage(music);
            msg.description = shareVoiceEntity.getContent();
            msg.title = shareVoiceEntity.getTitle();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("music");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            LConfig.mWxApi.sendReq(req);
        } else if (shareType == LConstant.LinkFunctionEnum.分享到微信收藏) {

            WXMusicObject music = new WXMusicObject();
            music.musicUrl = shareVoiceEntity.getVoiceUrl();
            WXMediaMessage msg = new WXMediaMessage(music);
            msg.description = shareVoiceEntity.getContent();
            msg.title = shareVoiceEntity.getTitle();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("music");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
            LConfig.mWxApi.sendReq(req);
        } else if (shareType == LConstant.LinkFunctionEnum.分享到QQ好友) {
            Bundle mShareBundle = new Bundle();
            // QQ receives the voice as an audio-type share. The entity's getUrl(), not the voice
            // URL, is sent as the target URL.
            mShareBundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_AUDIO);
            mShareBundle.putString(QQShare.SHARE_TO_QQ_TITLE, shareEntity.getTitle());
            mShareBundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareEntity.getContent());
            mShareBundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, BaseAppUtils.getApplicationName(context));
            mShareBundle.putString(QQShare.SHARE_TO_QQ_AUDIO_URL, shareVoiceEntity.getVoiceUrl());
            mShareBundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareEntity.getUrl());
            // context must be an Activity or this cast throws. The outcome comes back through the
            // inherited shareUiListener.
            LConfig.mTencent.shareToQQ((Activity) context, mShareBundle, shareUiListener);
            // isToShare is set only after the QQ calls. The WeChat branches leave it unchanged.
            isToShare = true;
        } else if (shareType == LConstant.LinkFunctionEnum.分享到QQ空间) {
            Bundle mShareBundle = new Bundle();
            mShareBundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_AUDIO);
            mShareBundle.putString(QQShare.SHARE_TO_QQ_TITLE, shareEntity.getTitle());
            mShareBundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareEntity.getContent());
            mShareBundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, BaseAppUtils.getApplicationName(context));
            mShareBundle.putString(QQShare.SHARE_TO_QQ_AUDIO_URL, shareVoiceEntity.getVoiceUrl());
            mShareBundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareEntity.getUrl());
            // The Bundle matches the QQ friend branch, with the same QQShare keys, but it goes to
            // shareToQzone.
            LConfig.mTencent.shareToQzone((Activity) context, mShareBundle, shareUiListener);
            isToShare = true;
        }
    }

    @Override
    public int getShareLayout(ShareEntity shareEntity) {
        // The layout does not depend on the entity: every call returns the voice layout.
        return R.layout.android_base_link_render_voice;

    }

    @Override
    public boolean onRenderView(ShareEntity shareEntity, BravivioViewHolder mBravivioViewHolder) {
        // The type is checked before the cast. A non-VOICE entity returns false and leaves the
        // holder untouched instead of throwing.
        if (shareEntity.getShareType() == ShareEntity.ShareTypeEnum.VOICE) {
            ShareVoiceEntity voiceEntity = (ShareVoiceEntity) shareEntity;
            // Writes the content text into android_base_tvTime. No other view in the layout is
            // filled here.
            mBravivioViewHolder.setTextView(R.id.android_base_tvTime, voiceEntity.getContent());
            return true;
        }
        return false;
    }
}
