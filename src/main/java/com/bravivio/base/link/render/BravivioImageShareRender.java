/*
 * Render for image shares: it shows the image in its layout and sends it to WeChat or QQ. For the
 * three WeChat targets a remote image is first downloaded through Glide as a file, and
 * doWxShareImage then copies the local file into a share folder on external storage and sends it
 * as an image, or as an emoji when it is a GIF sent to a WeChat friend. The QQ friend and QQ zone
 * targets send the cached copy's path, or the remote URL for QQ friends, in a Bundle through
 * LConfig.mTencent with the shared listener.
 */
package com.bravivio.base.link.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareImageEntity;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.LConstant;
import com.bravivio.base.link.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分享图片消息渲染器
 */

public class BravivioImageShareRender extends BravivioBaseShareRender {
    @Override
    public int getShareLayout(ShareEntity shareEntity) {
        return R.layout.android_base_link_render_image;
    }

    @Override
    public boolean onRenderView(ShareEntity shareEntity, BravivioViewHolder holder) {
        // Accepts only IMAGE entities, which it casts to ShareImageEntity; any other type returns
        // false so doRender tries the next render.
        if (shareEntity.getShareType() == ShareEntity.ShareTypeEnum.IMAGE) {
            ShareImageEntity shareImageEntity = (ShareImageEntity) shareEntity;
            holder.displayImage(R.id.android_base_image, shareImageEntity.getImageUrl());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doShare(final Context context, final Bitmap thumb, ShareEntity shareEntity, final LConstant.LinkFunctionEnum shareTypeEnum) {
        final ShareImageEntity shareImageEntity = (ShareImageEntity) shareEntity;
        if ((shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信好友 || shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信朋友圈 || shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信收藏)) {
            if (shareImageEntity.getImageUrl().startsWith("http://") || shareImageEntity.getImageUrl().startsWith("https://")) {//网络图片需要先进行下载
                // submit() runs the download in the background, so doShare returns before the
                // share is sent and the WeChat request goes out from the listener callback.
                GlideApp.with(context.getApplicationContext()).asFile().load(shareImageEntity.getImageUrl())
                        .listener(new RequestListener<File>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                                // Replaces the entity's URL with the downloaded file path, so the
                                // entity passed in now holds a local path, which doWxShareImage
                                // then copies.
                                shareImageEntity.setImageUrl(resource.getAbsolutePath());
                                doWxShareImage(thumb, shareImageEntity, shareTypeEnum);
                                return false;
                            }
                        }).submit();

            } else {
                doWxShareImage(thumb, shareImageEntity, shareTypeEnum);
            }
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到QQ好友) {
            Bundle params = new Bundle();
            //分享类型
            params.putInt("req_type", 5);
            params.putString("title", shareEntity.getTitle());
            params.putString("appName", BaseAppUtils.getApplicationName(context) );
            if (shareImageEntity.getImageUrl().startsWith("http://") || shareImageEntity.getImageUrl().startsWith("https://")) {
                params.putString("imageUrl", shareImageEntity.getImageUrl());
            }else {
                // The cached copy is named by the MD5 of the source path, so the same path maps to
                // the same file and the copy is made only once; a later image saved under that
                // same path reuses the old copy.
                File newFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Bravivio/Images/Share/" + MD5Encrypt.MD5(shareImageEntity.getImageUrl()));
                //判断临时文件是否生成了
                if (!newFile.exists()) {
                    try {
                        FileUtils.copyFile(new File(shareImageEntity.getImageUrl()), newFile);
                    } catch (IOException e) {
                        // A failed copy is only logged; the path of the missing copy is still
                        // passed on.
                        e.printStackTrace();
                    }
                }
                params.putString("imageLocalUrl", newFile.getAbsolutePath());
            }
            // targetUrl is first set from the entity and then replaced by LConfig.Share_Target_URL
            // when it is null or empty.
            params.putString("targetUrl", shareEntity.getUrl());
            if (StringUtils.isEmpty(shareEntity.getUrl())) {
                params.putString("targetUrl", LConfig.Share_Target_URL);
            }
            // The context is cast to Activity, so a non-Activity context throws
            // ClassCastException; isToShare is set only after the call returns, arming
            // shareUiListener.
            LConfig.mTencent.shareToQQ((Activity) context, params, shareUiListener);
            isToShare = true;
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到QQ空间) {
            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", shareEntity.getTitle());
            params.putString("appName", BaseAppUtils.getApplicationName(context));
            ArrayList<String> imagePaths = new ArrayList<>();
            // Unlike the QQ friend branch, QQ zone goes through the cached copy in every case,
            // placed as the only entry of the imageUrl list.
            File newFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Bravivio/Images/Share/" + MD5Encrypt.MD5(shareImageEntity.getImageUrl()));
            //判断临时文件是否生成了
            if (!newFile.exists()) {
                try {
                    FileUtils.copyFile(new File(shareImageEntity.getImageUrl()), newFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            imagePaths.add(newFile.getAbsolutePath());
            params.putStringArrayList("imageUrl", imagePaths);
            params.putString("targetUrl", shareEntity.getUrl());
            if (StringUtils.isEmpty(shareEntity.getUrl())) {
                params.putString("targetUrl", LConfig.Share_Target_URL);
            }
            LConfig.mTencent.shareToQzone((Activity) context, params, shareUiListener);
            isToShare = true;
        }
    }

    /**
     * 分享到微信图片处理
     *
     * @param thumb
     * @param shareImageEntity
     * @param shareTypeEnum
     */
    private void doWxShareImage(Bitmap thumb, ShareImageEntity shareImageEntity, LConstant.LinkFunctionEnum shareTypeEnum) {
        WXMediaMessage msg = new WXMediaMessage();
        File newFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Bravivio/Images/Share/" + MD5Encrypt.MD5(shareImageEntity.getImageUrl()));
        //判断临时文件是否生成了
        if (!newFile.exists()) {
            try {
                FileUtils.copyFile(new File(shareImageEntity.getImageUrl()), newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The GIF check runs on the cached copy, and the emoji object is used only for the WeChat
        // friend target; Moments and favorites get a plain image object.
        if (com.bravivio.android.base.utils.FileUtils.isGifImage(newFile) && shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信好友) {//若为gif
            WXEmojiObject emojiObject = new WXEmojiObject();
            emojiObject.setEmojiPath(newFile.getAbsolutePath());
            msg.mediaObject = emojiObject;
        } else {
            WXImageObject imageObject = new WXImageObject();
            imageObject.setImagePath(newFile.getAbsolutePath());
            msg.mediaObject = imageObject;
        }
        //描述
        msg.description = shareImageEntity.getContent();
        msg.title = shareImageEntity.getTitle();
        // The caller's thumb bitmap becomes the preview image for every WeChat target.
        msg.setThumbImage(thumb);
        // The three targets differ only in scene: friend chat, Moments timeline or favorites; each
        // request id starts with "img".
        if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信好友) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("img");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信朋友圈) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("img");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            LConfig.mWxApi.sendReq(req);
        } else if (shareTypeEnum == LConstant.LinkFunctionEnum.分享到微信收藏) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("img");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
            LConfig.mWxApi.sendReq(req);
        }
    }
}
