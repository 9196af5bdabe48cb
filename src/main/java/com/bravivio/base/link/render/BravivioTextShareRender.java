/*
 * Render for text shares: it puts the entity's text into an EditText in its layout and sends the
 * text to one of three WeChat scenes or to QQ friends or QQ zone. The WeChat branches build the
 * same text message and differ only in scene; the QQ branches pass title, summary, target URL and
 * app name in a Bundle and arm shareUiListener.
 */
package com.bravivio.base.link.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;

import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareTextEntity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

/**
 * 分享普通消息渲染器
 */

public class BravivioTextShareRender extends BravivioBaseShareRender {
    @Override
    public int getShareLayout(ShareEntity shareEntity) {
        return R.layout.android_base_link_render_text;
    }

    @Override
    public boolean onRenderView(ShareEntity shareEntity, BravivioViewHolder holder) {
        // Accepts only TEXT entities; for any other type it returns false and doRender moves on to
        // the next render.
        if (shareEntity.getShareType() == ShareEntity.ShareTypeEnum.TEXT) {
            ShareTextEntity shareTextEntity = (ShareTextEntity) shareEntity;
            ((EditText) holder.getView(R.id.android_base_etContent)).setText(shareTextEntity.getText());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doShare(Context context, Bitmap thumb, ShareEntity shareEntity, LConstant.LinkFunctionEnum shareTypeEnum) {
        // The cast assumes the entity is a ShareTextEntity; any other subclass throws
        // ClassCastException before a branch is chosen.
        ShareTextEntity shareTextEntity = (ShareTextEntity) shareEntity;
        // Branches compare enum constants by identity; a value that matches none of the five sends
        // nothing.
        if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信好友) {
            WXTextObject textObject=new WXTextObject();
            // The text fills both the text object and the message description, and each request id
            // starts with "text".
            textObject.text=shareTextEntity.getText();
            WXMediaMessage msg=new WXMediaMessage(textObject);
            msg.description=shareTextEntity.getText();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("text");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信朋友圈) {
            WXTextObject textObject=new WXTextObject();
            textObject.text=shareTextEntity.getText();
            WXMediaMessage msg=new WXMediaMessage(textObject);
            msg.description=shareTextEntity.getText();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("text");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信收藏) {
            WXTextObject textObject=new WXTextObject();
            textObject.text=shareTextEntity.getText();
            WXMediaMessage msg=new WXMediaMessage(textObject);
            msg.description=shareTextEntity.getText();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("text");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到QQ好友) {
            Bundle params = new Bundle();
            //分享类型
            params.putInt("req_type", 1);
            params.putString("title", shareEntity.getTitle() );
            params.putString("summary", shareTextEntity.getText());
            // targetUrl is taken from the entity as is, with no fallback when it is null or empty.
            params.putString("targetUrl", shareTextEntity.getUrl());
            params.putString("appName",  BaseAppUtils.getApplicationName(context));
            // The context must be an Activity for the cast; isToShare is set after the call so
            // shareUiListener reacts to its result.
            LConfig.mTencent.shareToQQ((Activity)context, params, shareUiListener);
            isToShare = true;
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到QQ空间) {
            final Bundle params = new Bundle();
            // QQ zone gets the same fields as the QQ friend branch, in a Bundle sent through
            // shareToQzone.
            params.putInt("req_type", 1);
            params.putString("title",shareEntity.getTitle());
            params.putString("targetUrl", shareTextEntity.getUrl());
            params.putString("summary", shareTextEntity.getText());
            params.putString("appName", BaseAppUtils.getApplicationName(context));
            LConfig.mTencent.shareToQzone((Activity)context, params, shareUiListener);
            isToShare = true;
        }
    }
}
