/*
 * Shows a video message in the chat list as a thumbnail loaded with Glide, turns it into a share
 * entity, and supplies its list and push tip. The video body comes straight from a VIDEO-typed
 * message, or is parsed out of a text message's payload through EMessageEntity. The thumbnail's
 * size is read from the message's "width"/"height" attributes. When a load succeeds, the
 * drawable's intrinsic size is written back to those attributes and saved through the chat
 * manager, so later renders size the view before the image arrives. Only messages whose appid is
 * "video" are claimed for display.
 */
package com.bravivio.base.easemob.render;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareVideoEntity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.message.EMVideoEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;

import java.net.URLEncoder;

/**
 * 视频消息体渲染器
 */
public class BravivioVideoMessageRender extends BravivioBaseMessageRender {


    /**
     * 返回聊天列表的对应的layout布局
     */
    @Override
    public int getChatLayout(String appid, EMMessage message) {
        return R.layout.android_base_easemob_message_video;
    }


    /**
     * 渲染聊天列表中的布局
     *
     * @param appid    消息归属的APPID
     * @param message  消息信息
     * @param holder   布局
     * @param onAction 相关业务回调
     */
    @Override
    public void onChatRender(String appid, final EMMessage message, final BravivioViewHolder holder, BravivioBaseChatAction onAction) {
        // Non-VIDEO messages are cast to a text body, and the body parsed from that text is cast
        // to a video body. Such messages must therefore carry a text payload that resolves to a
        // video body.
        final EMVideoMessageBody videoMessageBody;
        if (message.getType() == EMMessage.Type.VIDEO) {
            videoMessageBody = (EMVideoMessageBody) message.getBody();
        } else {
            EMTextMessageBody textMessageBody = (EMTextMessageBody) message.getBody();
            EMessageEntity emessageEntity = EMessageEntity.objectFromData(textMessageBody.getMessage());
            videoMessageBody = (EMVideoMessageBody) emessageEntity.checkEMMessageBody();
        }
        ImageView view = holder.getView(R.id.android_base_tvMessageImage);


        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Both attributes fall back to WRAP_CONTENT until the first successful load stores real
        // pixel sizes. For example, a 1920x1080 thumbnail fitted into a 450px override box is
        // stored as about 450x253.
        layoutParams.width = message.getIntAttribute("width", ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = message.getIntAttribute("height", ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        // fitCenter with the 150dp override bounds the decoded drawable, so the stored width and
        // height never exceed that box. The same small default image covers loading, error and
        // null-model cases.
        RequestOptions requestOptions = new RequestOptions()
                .fitCenter()
                .override(DensityUtils.dip2px(150), DensityUtils.dip2px(150))
                .placeholder(R.drawable.android_easemob_img_default_small)
                .error(R.drawable.android_easemob_img_default_small)
                .fallback(R.drawable.android_easemob_img_default_small);
        // The application context keeps this request from being bound to the activity's lifecycle.
        Glide.with(holder.context.getApplicationContext())
                .load(EMVideoEntity.checkVideoThumbUrl(videoMessageBody))
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on to show the error drawable itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        message.setAttribute("height", resource.getIntrinsicHeight());
                        message.setAttribute("width", resource.getIntrinsicWidth());
                        // Persists the changed attributes locally; without this, the cached size
                        // would last only in memory.
                        EMClient.getInstance().chatManager().updateMessage(message);
                        return false;
                    }
                })
                .into(view);
        // images is the inherited shared list; the membership check keeps each message listed
        // once, however often its row is rebound.
        if (!images.contains(message)) {
            images.add(message);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer is opened by message id.
                seeImage(v.getContext(), message.getMsgId());
            }
        });
        ImageView imgPlay = holder.findViewById(R.id.android_base_imgPlay);
        // The play icon is nudged 10dp toward the bubble's tail side: left padding for received
        // messages, right padding for sent ones.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            imgPlay.setPadding(DensityUtils.dip2px(10), 0, 0, 0);
        } else {
            imgPlay.setPadding(0, 0, DensityUtils.dip2px(10), 0);
        }

        // The long-click menu is bound only when the caller supplies an action callback.
        if (onAction != null) {
            onAction.getLongClickMenu(message.getMsgId())
                    .bindLongClick(view);
        }

    }


    /**
     * 将该消息[转为分享对象]
     *
     * @param appid   消息所属的appid
     * @param message 消息体
     * @return 分享的分享实体
     */
    @Override
    public ShareEntity onShareToOther(String appid, EMMessage message) {
        // Any failure, such as a null remote URL, a failed cast or an encoding error, is printed
        // and falls through to the base share behaviour.
        try {
            if (appid.equals("video")) {
                EMVideoMessageBody videoMessageBody;
                if (message.getType() == EMMessage.Type.VIDEO) {
                    videoMessageBody = (EMVideoMessageBody) message.getBody();
                } else {
                    EMTextMessageBody textMessageBody = (EMTextMessageBody) message.getBody();
                    EMessageEntity emessageEntity = EMessageEntity.objectFromData(textMessageBody.getMessage());
                    videoMessageBody = (EMVideoMessageBody) emessageEntity.checkEMMessageBody();
                }
                // Only network URLs become a video share. Local paths fall back to super.
                if (videoMessageBody.getRemoteUrl().startsWith("http://") || videoMessageBody.getRemoteUrl().startsWith("https://")) {
                    ShareVideoEntity shareVideoEntity = new ShareVideoEntity();
                    String remoteUrl = URLEncoder.encode(videoMessageBody.getRemoteUrl(), "utf-8");
                    shareVideoEntity.setVideoUrl(ERequestHelper.mainUrl + "media/playVideo?videoUrl=" + remoteUrl);
                    shareVideoEntity.setThumbUrl(videoMessageBody.getThumbnailUrl());
                    shareVideoEntity.setTitle(BaseAppUtils.getApplicationName(EConfig.context) + "视频");
                    shareVideoEntity.setContent("来自" + BaseAppUtils.getApplicationName(EConfig.context) + "聊天记录中的视频");
                    return shareVideoEntity;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onShareToOther(appid, message);
    }

    /**
     * 该消息体是否支持展示
     *
     * @param appid   消息归属appid
     * @param message 消息体
     * @return 如果当前专属于渲染器的消息，请返回true
     */
    @Override
    public boolean onChatShow(String appid, EMMessage message) {
        // Unlike the voice renderer, this checks only the appid, not the message type.
        return appid.equals("video");
    }

    /**
     * 该消息体专属的提示
     *
     * @param appid   消息所属的appid
     * @param message 消息体
     * @return 在消息列表和系统推送的提示消息
     */
    @Override
    public CharSequence onMessageTipRender(String appid, EMMessage message) {
        // Appids other than "video" get the base tip.
        if (appid.equals("video")) {
            return "[视频]";
        }
        return super.onMessageTipRender(appid, message);
    }
}
