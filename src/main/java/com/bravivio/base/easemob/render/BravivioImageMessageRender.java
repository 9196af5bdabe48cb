/*
 * Renders image messages, which are either native IMAGE messages or custom text messages whose
 * JSON body resolves to an image body. The image is loaded with Glide into a view sized from the
 * saved "width" and "height" attributes. After the first successful load, the drawable's intrinsic
 * size is written back and saved, so later renders reserve that size before loading. Each rendered
 * message is added once to the inherited images collection, and a tap calls seeImage with the
 * message id. The class also supplies the list-preview tip and builds share data from the local or
 * remote URL.
 */
package com.bravivio.base.easemob.render;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareImageEntity;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.extend.glide.GlideRequest;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.message.EMImageEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.views.control.BravivioFaceView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import es.dmoral.toasty.Toasty;

import java.io.File;

/**
 * 图片消息处理
 */

public class BravivioImageMessageRender extends BravivioBaseMessageRender {

    @Override
    public int getChatLayout(String msgTypeKey, EMMessage emMessage) {
        return R.layout.android_base_easemob_message_image;
    }

    @Override
    public boolean onChatShow(String msgTypeKey, EMMessage emMessage) {
        // Chosen by the key "image" alone, not by SDK type, which is why onChatRender handles both
        // native and custom bodies.
        if (msgTypeKey.equals("image")) {
            return true;
        }
        return false;
    }


    @Override
    public void onChatRender(String msgTypeKey, final EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction bravivioBaseChatAction) {
        // Overwritten on every bind, so it holds the position of the row bound most recently.
        this.adapterPosition = holder.getAdapterPosition();
        final EMImageMessageBody imageMessageBody;
        // A native image body is used directly. For a custom message, the text is parsed and
        // checkEMMessageBody's result is cast, so that result must be an EMImageMessageBody or the
        // cast throws ClassCastException.
        if (message.getType() == EMMessage.Type.IMAGE) {
            imageMessageBody = (EMImageMessageBody) message.getBody();
        } else {
            //是自定义的消息
            EMessageEntity messageEntity = EMessageEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            imageMessageBody = (EMImageMessageBody) messageEntity.checkEMMessageBody();
        }
        ImageView tvMessageImage = holder.getView(R.id.android_base_tvMessageImage);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tvMessageImage.getLayoutParams();
        // Absent size attributes fall back to WRAP_CONTENT, so the first render sizes to content
        // until onResourceReady saves real values.
        layoutParams.width = message.getIntAttribute("width", FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.height = message.getIntAttribute("height", FrameLayout.LayoutParams.WRAP_CONTENT);
        tvMessageImage.setLayoutParams(layoutParams);
        //加载图片到图片控件上
        GlideRequest<Drawable> options = GlideApp.with(holder.context.getApplicationContext())
                .load(EMImageEntity.checkImageUrl(imageMessageBody))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).fitCenter();
        // One default drawable covers loading, error and a null model; the decode is capped at a
        // 150dp square by override.
        options.placeholder(R.drawable.android_easemob_img_default_small)
                .error(R.drawable.android_easemob_img_default_small).fallback(R.drawable.android_easemob_img_default_small)
                .override(DensityUtils.dip2px(150), DensityUtils.dip2px(150)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide, so the error drawable is
                // shown.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                //保存图片宽高
                message.setAttribute("height", resource.getIntrinsicHeight());
                message.setAttribute("width", resource.getIntrinsicWidth());
                EMClient.getInstance().chatManager().updateMessage(message);
                return false;
            }
        }).into(tvMessageImage);

        // The check keeps rebinding the same row from adding duplicates to the shared collection.
        if (!images.contains(message)) {
            images.add(message);
        }

        if (bravivioBaseChatAction != null) {
            //绑定相关事件
            BravivioPopupMenu popupMenu = bravivioBaseChatAction.getLongClickMenu(message.getMsgId());
            // The "add as face" item is inserted at index 0 only when the collect-faces function
            // is enabled. It stores the image's remote URL.
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.收藏表情)) {
                popupMenu.addItem(0, "添加为表情", new OnBravivioMenuClick() {
                    @Override
                    public void onClick(BravivioMenuItem item, View view) {
                        //收藏表情
                        BravivioFaceView.addCollectFaceItem(view.getContext(), imageMessageBody.getRemoteUrl());
                        Toasty.normal(view.getContext(), "添加成功！", Toast.LENGTH_LONG).show();
                    }
                });
            }
            popupMenu.bindLongClick(tvMessageImage);
        }

        tvMessageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //查看图片
                seeImage(v.getContext(), message.getMsgId());
            }
        });

    }

    @Override
    public CharSequence onMessageTipRender(String msgTypeKey, EMMessage emMessage) {
        if (msgTypeKey.equals("image")) {
            return "[图片]";
        }
        return super.onMessageTipRender(msgTypeKey, emMessage);
    }

    @Override
    public ShareEntity onShareToOther(String msgTypeKey, EMMessage emMessage) {
        // Only native IMAGE messages build share data here, preferring the local file when it
        // exists and otherwise using the remote URL for both the image and the thumbnail. Custom
        // image messages fall back to the base behavior.
        if (emMessage.getType() == EMMessage.Type.IMAGE) {
            final EMImageMessageBody imageMessageBody = (EMImageMessageBody) emMessage.getBody();
            ShareImageEntity imageEntity = new ShareImageEntity();
            File file = new File(imageMessageBody.getLocalUrl());
            if (file.exists()) {
                imageEntity.setImageUrl(imageMessageBody.getLocalUrl());
                imageEntity.setThumbUrl(imageMessageBody.getLocalUrl());
            } else {
                imageEntity.setImageUrl(imageMessageBody.getRemoteUrl());
                imageEntity.setThumbUrl(imageMessageBody.getRemoteUrl());
            }
            imageEntity.setTitle(BaseAppUtils.getApplicationName(EConfig.context) + "图片");
            imageEntity.setContent(BaseAppUtils.getApplicationName(EConfig.context) + "图片");
            return imageEntity;
        }
        return super.onShareToOther(msgTypeKey, emMessage);
    }
}
