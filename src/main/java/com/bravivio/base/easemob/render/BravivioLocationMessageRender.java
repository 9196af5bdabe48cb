/*
 * Renders location messages as an address line above a map image, which Glide loads from the
 * message's "mapUrl" attribute. Tapping either view opens the coordinates and address in a map
 * screen, and the long-press menu is bound to both. Forwarding is turned off by returning a
 * ShareEntity whose doShare is false.
 */
package com.bravivio.base.easemob.render;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;

/**
 * 位置消息渲染
 */

public class BravivioLocationMessageRender extends BravivioBaseMessageRender {
    @Override
    public boolean onChatShow(String msgTypeKey, EMMessage emMessage) {
        // Picks this render by SDK message type LOCATION alone; msgTypeKey is ignored.
        return emMessage.getType() == EMMessage.Type.LOCATION;
    }


    @Override
    public ShareEntity onShareToOther(String msgTypeKey, EMMessage emMessage) {
        //禁用转发功能
        ShareEntity shareEntity = new ShareEntity();
        // Returning a share entity with doShare false, instead of the base result, disables
        // forwarding for every location message.
        shareEntity.setDoShare(false);
        return shareEntity;
    }

    @Override
    public int getChatLayout(String msgTypeKey, EMMessage emMessage) {
        return R.layout.android_base_easemob_message_location;
    }

    @Override
    public void onChatRender(String msgTypeKey, EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction bravivioBaseChatAction) {
        final EMLocationMessageBody messageBody = (EMLocationMessageBody) message.getBody();
        TextView tvMap = holder.setTextView(R.id.tvMap, messageBody.getAddress());
        /**
         * 动态处理内边距
         */
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            // Padding mirrors by direction: received rows get 20dp on the left, sent rows get 20dp
            // on the right, and the other sides get 10dp.
            tvMap.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
        } else {
            tvMap.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startLocationInMap(v.getContext(), messageBody.getLatitude(), messageBody.getLongitude(), messageBody.getAddress());
            }
        };
        ImageView imgMap = holder.getView(R.id.android_base_imgMap);
        //加载图片到图片控件上
        try {
            // The map image is center-cropped and decoded as ARGB_8888; a single default drawable
            // covers loading, error and a null model.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.android_easemob_img_default_small)
                    .centerCrop().format(DecodeFormat.PREFER_ARGB_8888)
                    .error(R.drawable.android_easemob_img_default_small).fallback(R.drawable.android_easemob_img_default_small);
            // Any exception thrown while building or starting the request is swallowed, so the
            // listeners and menu below are still attached.
            Glide.with(holder.context.getApplicationContext())
                    .load(message.getStringAttribute("mapUrl", ""))
                    .apply(options).into(imgMap);
        } catch (Exception e) {

        }

        // The same listener serves both views, so tapping the text or the image opens the same map
        // location.
        tvMap.setOnClickListener(clickListener);
        imgMap.setOnClickListener(clickListener);
        if (bravivioBaseChatAction != null) {
            //绑定相关事件
            BravivioPopupMenu popupMenu = bravivioBaseChatAction.getLongClickMenu(message.getMsgId());
            popupMenu.bindLongClick(tvMap, imgMap);
        }
    }
}
