/*
 * Shares a web page to WeChat or QQ and fills the web preview card. doShare casts the entity to
 * ShareWebEntity and branches on shareType. The three WeChat branches send a webpage object
 * through LConfig.mWxApi, each with its own scene; it carries the page URL, title, description and
 * the caller's thumbnail bitmap. The QQ friend and Qzone branches pass the thumbnail as a URL or
 * path inside a Bundle to LConfig.mTencent, report through the inherited shareUiListener and set
 * isToShare. onRenderView shows the title, content and thumbnail in the layout returned by
 * getShareLayout.
 */
package com.bravivio.base.link.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareWebEntity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.R;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.util.ArrayList;

/**
 * 网页分享渲染类
 */
public class BravivioWebShareRender extends BravivioBaseShareRender {

    @Override
    public void doShare(Context context, Bitmap thumbBmp, ShareEntity shareEntity, LConstant.LinkFunctionEnum shareType) {
        // The cast throws ClassCastException for any entity other than ShareWebEntity. An
        // unmatched shareType sends nothing.
        ShareWebEntity shareWebEntity = (ShareWebEntity) shareEntity;
        if (shareType == LConstant.LinkFunctionEnum.分享到微信好友) {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = shareWebEntity.getWebUrl();

            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.description = shareWebEntity.getContent();
            msg.title = shareWebEntity.getTitle();
            // WeChat gets the Bitmap passed in, not the entity's thumb URL, so the image shown is
            // whatever bitmap the caller loaded.
            msg.setThumbImage(thumbBmp);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("webpage");
            req.message = msg;
            // The three WeChat branches build identical messages and differ only in scene: session
            // here, timeline and favorite below.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            LConfig.mWxApi.sendReq(req);
        } else if (shareType == LConstant.LinkFunctionEnum.分享到微信朋友圈) {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = shareWebEntity.getWebUrl();

            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.description = shareWebEntity.getContent();
            msg.title = shareWebEntity.getTitle();
            msg.setThumbImage(thumbBmp);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            LConfig.mWxApi.sendReq(req);
        } else if (shareType == LConstant.LinkFunctionEnum.分享到微信收藏) {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = shareWebEntity.getWebUrl();

            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.description = shareWebEntity.getContent();
            msg.title = shareWebEntity.getTitle();
            msg.setThumbImage(thumbBmp);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
            LConfig.mWxApi.sendReq(req);
        } else if (shareType == LConstant.LinkFunctionEnum.分享到QQ好友) {
            Bundle mShareBundle = new Bundle();
            // The friend share uses QQShare keys with the default type, and the page address goes
            // under the target URL key.
            mShareBundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            mShareBundle.putString(QQShare.SHARE_TO_QQ_TITLE, shareEntity.getTitle()); // 标题
            mShareBundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareEntity.getContent()); //摘要
            mShareBundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, BaseAppUtils.getApplicationName(context)); // 应用名称
            mShareBundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareWebEntity.getWebUrl()); // 内容地址
            if (shareEntity.getThumbUrl().startsWith("http://") || shareEntity.getThumbUrl().startsWith("https://"))
                mShareBundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareEntity.getThumbUrl());
            else
                mShareBundle.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, shareEntity.getThumbUrl());

            // context must be an Activity for this cast. The result comes back through
            // shareUiListener.
            LConfig.mTencent.shareToQQ((Activity) context, mShareBundle, shareUiListener);
            isToShare = true;
        } else if (shareType == LConstant.LinkFunctionEnum.分享到QQ空间) {
            Bundle mShareBundle = new Bundle();
            // Qzone uses QzoneShare keys and the image-text type instead of the QQShare keys
            // above.
            mShareBundle.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT); //设置分享类型为图文
            mShareBundle.putString(QzoneShare.SHARE_TO_QQ_TITLE, shareEntity.getTitle()); // 标题
            mShareBundle.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, shareEntity.getContent()); //摘要
            mShareBundle.putString(QzoneShare.SHARE_TO_QQ_APP_NAME, BaseAppUtils.getApplicationName(context)); // 应用名称
            mShareBundle.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, shareWebEntity.getWebUrl()); // 内容地址
            ArrayList<String> mImageUrls = new ArrayList<>();
            // Unlike the QQ friend branch, the thumb URL gets no http prefix check. It is added to
            // a one-element list as is, null included.
            mImageUrls.add(shareEntity.getThumbUrl());
            mShareBundle.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, mImageUrls);
            LConfig.mTencent.shareToQzone((Activity) context, mShareBundle, shareUiListener);
            // Only the two QQ branches set isToShare.
            isToShare = true;
        }
    }

    @Override
    public int getShareLayout(ShareEntity shareEntity) {
        // Every entity gets the same web layout.
        return R.layout.android_base_link_render_web;
    }

    @Override
    public boolean onRenderView(ShareEntity shareEntity, BravivioViewHolder mBravivioViewHolder) {
        // The WEB check guards the cast. Any other type returns false without touching the holder.
        if (shareEntity.getShareType() == ShareEntity.ShareTypeEnum.WEB) {
            ShareWebEntity webEntity = (ShareWebEntity) shareEntity;
            mBravivioViewHolder.setTextView(R.id.android_base_webTitle, webEntity.getTitle());
            mBravivioViewHolder.setTextView(R.id.android_base_webContent, webEntity.getContent());
            // The holder loads the thumbnail from the entity's thumb URL, independent of the
            // Bitmap that doShare receives.
            mBravivioViewHolder.displayImage(R.id.android_base_webImage, webEntity.getThumbUrl());
        } else {
            return false;
        }
        return true;
    }
}
