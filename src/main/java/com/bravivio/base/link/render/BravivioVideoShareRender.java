/*
 * Render for video shares: it shows the entity's thumbnail URL in its layout and sends the video
 * to one of three WeChat scenes or to QQ friends or QQ zone. WeChat branches wrap the video URL in
 * a WXVideoObject with title, content and the caller's thumb bitmap, changing only the scene; QQ
 * branches pass the same fields in a Bundle through LConfig.mTencent and arm shareUiListener.
 */
package com.bravivio.base.link.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareVideoEntity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;

/**
 * 分享视频消息渲染器
 */

public class BravivioVideoShareRender extends BravivioBaseShareRender {
    @Override
    public int getShareLayout(ShareEntity shareEntity) {
        return R.layout.android_base_link_render_video;
    }

    @Override
    public boolean onRenderView(ShareEntity shareEntity, BravivioViewHolder holder) {
        // Accepts only VIDEO entities and displays the thumbnail URL rather than the media URL;
        // other types return false so doRender tries the next render.
        if (shareEntity.getShareType() == ShareEntity.ShareTypeEnum.VIDEO) {
            holder.displayImage(R.id.android_base_image, shareEntity.getThumbUrl());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doShare(Context context, Bitmap thumb, ShareEntity shareEntity, LConstant.LinkFunctionEnum shareTypeEnum) {
        // The cast requires a ShareVideoEntity; another subclass throws ClassCastException before
        // any branch runs.
        ShareVideoEntity shareVideoEntity = (ShareVideoEntity) shareEntity;
        if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信好友) {
            WXVideoObject videoObject = new WXVideoObject();
            // Only the video URL is sent, not a file, so unlike the image render no download or
            // cache copy is made here.
            videoObject.videoUrl = shareVideoEntity.getVideoUrl();
            WXMediaMessage msg = new WXMediaMessage(videoObject);
            msg.description = shareVideoEntity.getContent();
            msg.title = shareVideoEntity.getTitle();
            // setThumbImage receives the caller's bitmap as given; this render never loads or
            // scales a thumbnail itself.
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Each WeChat request id starts with "video" followed by the current millisecond time.
            req.transaction = buildWXTransaction("video");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信朋友圈) {
            WXVideoObject videoObject = new WXVideoObject();
            videoObject.videoUrl = shareVideoEntity.getVideoUrl();
            WXMediaMessage msg = new WXMediaMessage(videoObject);
            msg.description = shareVideoEntity.getContent();
            msg.title = shareVideoEntity.getTitle();
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("video");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信收藏) {
            WXVideoObject videoObject = new WXVideoObject();
            videoObject.videoUrl = shareVideoEntity.getVideoUrl();
            WXMediaMessage msg = new WXMediaMessage(videoObject);
            msg.description = shareVideoEntity.getContent();
            msg.title = shareVideoEntity.getTitle();
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("video");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到QQ好友) {
            Bundle params = new Bundle();
            //分享类型
            params.putInt("req_type", 1);
            params.putString("title", shareEntity.getTitle());
            params.putString("summary", shareEntity.getContent());
            params.putString("appName", BaseAppUtils.getApplicationName(context));
            // The video URL goes under the imageUrl key and the entity URL under targetUrl, which
            // has no fallback to LConfig.Share_Target_URL here.
            params.putString("imageUrl", shareVideoEntity.getVideoUrl());
            params.putString("targetUrl", shareEntity.getUrl());
            // The context is cast to Activity; isToShare is set after the call so the shared
            // listener shows a result toast.
            LConfig.mTencent.shareToQQ((Activity) context, params, shareUiListener);
            isToShare = true;
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到QQ空间) {
            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", shareEntity.getTitle());
            params.putString("summary", shareEntity.getContent());
            params.putString("appName", BaseAppUtils.getApplicationName(context));
            params.putString("imageUrl", shareVideoEntity.getVideoUrl());
            params.putString("targetUrl", shareEntity.getUrl());
            // QQ zone receives the same keys as the QQ friend branch; any other enum value sends
            // nothing.
            LConfig.mTencent.shareToQzone((Activity) context, params, shareUiListener);
            isToShare = true;
        }
    }
}
