/*
 * Renders a recommended-user card: the text body is parsed into an EUserEntity whose nickname and
 * head image fill the card. The card's padding is chosen by direction. Tapping the top half opens
 * that user's info screen, and either half opens the long-press menu. The same parsed entity
 * drives the conversation-list summary.
 */
package com.bravivio.base.easemob.render;

import android.view.View;
import android.widget.LinearLayout;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

public class BravivioUserCardMessageRender extends BravivioBaseMessageRender {

    @Override
    public int getChatLayout(String action, EMMessage message) {
        return R.layout.android_base_easemob_message_user_card;
    }

    @Override
    public void onChatRender(String action, final EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction bravivioBaseChatAction) {
        final EMTextMessageBody messageBody = (EMTextMessageBody) message.getBody();
        // The body text is parsed on every bind and again for the summary; it must describe a
        // user.
        final EUserEntity userEntity = EUserEntity.objectFromData(messageBody.getMessage());
        holder.setTextView(R.id.android_base_tvName, userEntity.getUserNickName());
        holder.displayImage(R.id.android_base_imgUserHead, userEntity.getUserHeadImgUrl());

        final LinearLayout llTop = holder.getView(R.id.llTop);
        final LinearLayout llBottom = holder.getView(R.id.llBottom);
        // Sent cards put the wider 20dp padding on the right edge and received cards on the left,
        // matching the other bubbles.
        if (message.direct() == EMMessage.Direct.SEND) {
            llTop.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
            llBottom.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(5), DensityUtils.dip2px(20), DensityUtils.dip2px(5));
        } else {
            llTop.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
            llBottom.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(5), DensityUtils.dip2px(10), DensityUtils.dip2px(5));
        }
        holder.onClick(R.id.llTop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen receives the card's user code and this message's recipient.
                AIntent.startUserInfo(v.getContext(), userEntity.getUserCode(), message.getTo());
            }
        });
        if(bravivioBaseChatAction != null) {
            bravivioBaseChatAction.getLongClickMenu(message.getMsgId()).bindLongClick(llTop, llBottom);
        }

    }

    @Override
    public boolean onChatShow(String action, EMMessage message) {
        // Only this renderer matches its action ignoring case, so "chat_action_user_card" is
        // claimed as well.
        return action.equalsIgnoreCase("CHAT_ACTION_USER_CARD");
    }

    @Override
    public CharSequence onMessageTipRender(String action, EMMessage message) {
        // The summary names the recommended user and says who recommended them, based on
        // direction; other actions use the base summary.
        if (action.equalsIgnoreCase("CHAT_ACTION_USER_CARD")) {
            EUserEntity userEntity = EUserEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            if (message.direct() == EMMessage.Direct.SEND) {
                return "[你向对方推荐了" + userEntity.getUserNickName() + "]";
            } else {
                return "[对方推荐了" + userEntity.getUserNickName() + "]";
            }
        } else {
            return super.onMessageTipRender(action, message);
        }
    }


}
