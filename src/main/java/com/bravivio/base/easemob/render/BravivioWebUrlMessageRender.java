/*
 * Renders a chat message whose text body is a JSON object with title, content, url and an optional
 * imgUrl as a tappable web-link card, and turns the same JSON into a share entity. onChatShow
 * picks this render for the tags "CHAT_ACTION_WEB_URL" and "WebUrl", and getChatLayout supplies
 * the card layout. onChatRender fills the card, opens the url in a browser on tap, pads the card
 * by message direction and adds a copy-link item to the long-click menu. onShareToOther builds a
 * ShareWebEntity for the same two tags and defers to the base class for any other tag.
 */
package com.bravivio.base.easemob.render;

import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareWebEntity;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import es.dmoral.toasty.Toasty;

import java.util.Map;

/**
 * 作用：网页链接消息的渲染
 */
public class BravivioWebUrlMessageRender extends BravivioBaseMessageRender {

    @Override
    public int getChatLayout(String doActionTag, EMMessage message) {
        return R.layout.android_base_easemob_message_weburl;
    }

    @Override
    public void onChatRender(String doActionTag, EMMessage message, final BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        // The map is final because the click and menu listeners below read its url value later,
        // when the user taps.
        final Map map = JSON.parseObject(((EMTextMessageBody) message.getBody()).getMessage(), Map.class);

        holder.setTextView(R.id.android_base_webTitle, map.get("title"));
        holder.setTextView(R.id.android_base_webContent, map.get("content"));
        // imgUrl may be absent, and then the image view is left as the layout defines it.
        if (map.get("imgUrl") != null) {
            holder.displayImage(R.id.android_base_webImage, map.get("imgUrl").toString());
        }
        View itemView = holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AIntent.startBrowser(holder.context, map.get("url").toString());
            }
        });

        // The wider 20dp side faces away from the sender's edge: received cards get 20dp on the
        // left, sent cards 20dp on the right, with 10dp on the other three sides.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            itemView.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
        } else {
            itemView.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
        }
        // The copy-link entry goes in at index 0 of this message's long-click menu, and only when
        // a chat action is supplied.
        if (chatAction != null) {
            chatAction.getLongClickMenu(message.getMsgId())
                    .addItem(0, "复制链接", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem item, View view) {
                    BaseAppUtils.copyText(view.getContext(), map.get("url").toString());
                    Toasty.normal(view.getContext(), "复制成功！", Toast.LENGTH_LONG).show();
                }
            }).bindLongClick(itemView);
        }
    }

    @Override
    public boolean onChatShow(String doActionTag, EMMessage message) {
        // These tags must stay the same as the ones checked in onShareToOther, so that every card
        // shown can also be shared.
        return doActionTag.equals("CHAT_ACTION_WEB_URL")
                || doActionTag.equals("WebUrl");
    }

    @Override
    public ShareEntity onShareToOther(String doActionTag, EMMessage message) {
        if (doActionTag.equals("CHAT_ACTION_WEB_URL")
                || doActionTag.equals("WebUrl")) {
            Map map = JSON.parseObject(((EMTextMessageBody) message.getBody()).getMessage(), Map.class);
            ShareWebEntity shareWebEntity = new ShareWebEntity();
            // title, content and url must be in the JSON because toString is called on each of
            // them; only imgUrl may be left out.
            shareWebEntity.setTitle(map.get("title").toString());
            shareWebEntity.setContent(map.get("content").toString());
            shareWebEntity.setWebUrl(map.get("url").toString());
            if(map.get("imgUrl")!=null){
                shareWebEntity.setThumbUrl(map.get("imgUrl").toString());
            }
            return shareWebEntity;
        }
        return super.onShareToOther(doActionTag, message);
    }
}
