/*
 * Renders two custom message kinds, a money transfer and its confirmation, from a text body parsed
 * into EForwardMoneyEntity. Per-message state lives in the message attributes "forwardState",
 * where 0 or absent means open, and "forwardStateStr". A nonzero state disables the red container
 * and puts the state text into the content line. Tapping the top row opens the transfer details
 * screen; confirming there writes the state onto the message and sends a
 * CHAT_ACTION_FORWARD_MONEY_CONFIRM message to the same conversation. While the state is 0, each
 * render asks the server for the current state and saves the answer.
 */
package com.bravivio.base.easemob.render;

import android.view.View;
import android.widget.LinearLayout;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioForwardMoneyListener;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EForwardMoneyEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * 转账消息渲染示例
 */

public class BravivioForwardMoneyMessageRender extends BravivioBaseMessageRender {

    @Override
    public boolean onChatShow(String msgTypeKey, EMMessage emMessage) {
        // Both the transfer key and its confirmation key use this render and the same layout.
        if (msgTypeKey.equals("CHAT_ACTION_FORWARD_MONEY") || msgTypeKey.equals("CHAT_ACTION_FORWARD_MONEY_CONFIRM")) {
            return true;
        }
        return false;
    }

    @Override
    public CharSequence onMessageTipRender(String msgTypeKey, EMMessage emMessage) {
        // The tip depends on the key and the direction. For example, a received
        // CHAT_ACTION_FORWARD_MONEY gives "[对方向你发起了转账]". Any other key falls back to the base tip.
        if (msgTypeKey.equals("CHAT_ACTION_FORWARD_MONEY")) {
            if (emMessage.direct() == EMMessage.Direct.SEND) {
                return "[你向对方发起了转账]";
            } else {
                return "[对方向你发起了转账]";
            }
        } else if (msgTypeKey.equals("CHAT_ACTION_FORWARD_MONEY_CONFIRM")) {
            if (emMessage.direct() == EMMessage.Direct.SEND) {
                return "[你确认了对方的转账]";
            } else {
                return "[对方确认了你的转账]";
            }
        }
        return super.onMessageTipRender(msgTypeKey, emMessage);
    }

    @Override
    public int getChatLayout(String msgTypeKey, EMMessage emMessage) {
        //指定布局文件
        return R.layout.android_base_easemob_message_forward_money;
    }

    @Override
    public void onChatRender(String msgTypeKey, final EMMessage emMessage, final BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        //渲染内容示例
        final EForwardMoneyEntity forwardMoneyEntity = EForwardMoneyEntity.objectFromData(((EMTextMessageBody) emMessage.getBody()).getMessage());
        // The container is tagged with the message id, so the asynchronous state check can tell
        // whether this recycled row still shows the same message.
        final View llRedContainer = holder.getView(R.id.android_base_llRedContainer);
        // A missing attribute reads as 0, so a newly received transfer counts as open and the
        // container stays enabled.
        int state = emMessage.getIntAttribute("forwardState", 0);
        llRedContainer.setEnabled(state == 0);
        llRedContainer.setTag(emMessage.getMsgId());
        /**
         * 动态处理内边距
         */
        LinearLayout llTop = holder.getView(R.id.llTop);
        LinearLayout llBottom = holder.getView(R.id.llBottom);
        if (emMessage.direct() == EMMessage.Direct.SEND) {
            llTop.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
            llBottom.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(5), DensityUtils.dip2px(20), DensityUtils.dip2px(5));
        } else {
            llTop.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
            llBottom.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(5), DensityUtils.dip2px(10), DensityUtils.dip2px(5));
        }
        //设置为转账
        holder.setTextView(R.id.tvAppTip, BaseAppUtils.getApplicationName(holder.context) + "转账");
        holder.setTextView(R.id.tvContent, forwardMoneyEntity.getForwardDetails());
        // The amount is shown as stored in the entity, prefixed with the yuan sign.
        holder.setTextView(R.id.android_base_tvRedState, "¥" + forwardMoneyEntity.getForwardMoney());

        // For a nonzero state, the transfer message shows "<state text>-<details>", such as
        // "已收款-dinner", while the confirmation message shows only the state text.
        if (state != 0) {
            //已经被领取了
            if (msgTypeKey.equals("CHAT_ACTION_FORWARD_MONEY")) {
                holder.setTextView(R.id.tvContent, emMessage.getStringAttribute("forwardStateStr", "") + "-" + forwardMoneyEntity.getForwardDetails());
            } else {
                holder.setTextView(R.id.tvContent, emMessage.getStringAttribute("forwardStateStr", ""));
            }
        }

        //绑定相关事件
        if (chatAction != null) {
            BravivioPopupMenu popupMenu = chatAction.getLongClickMenu(emMessage.getMsgId());
            // Both the bottom and top rows open the same long-press menu.
            popupMenu.bindLongClick(llBottom,llTop);
        }

        //点击事件示例
        holder.onClick(R.id.llTop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm, the returned state and a fixed received label are set on this
                // message. A confirmation message carrying the same entity is then sent to the
                // conversation.
                AIntent.startForwardMoneyDetails(v.getContext(), forwardMoneyEntity.getForwardId(), new OnBravivioForwardMoneyListener() {
                    @Override
                    public void onConfirmForwardMoney(BaseEntity bizForwardEntity) {
                        //确定转账了，发送同次消息，说明被领取了
                        emMessage.setAttribute("forwardState", bizForwardEntity.getInt("forwardState"));
                        emMessage.setAttribute("forwardStateStr", "已收款");
                        //发送另外一种消息用于显示
                        EMessage.sendOtherMessage(EMMessage.ChatType.Chat, EConversationEntity.getConversionId(emMessage), "CHAT_ACTION_FORWARD_MONEY_CONFIRM", forwardMoneyEntity);
                    }
                });
            }
        });


        //看看是否更新
        if (state == 0) {
            // Only open transfers are checked with the server. Once a nonzero state is saved,
            // later renders skip this request. An answer that comes after the row was bound to
            // another message is dropped; this message is checked again when it is bound.
            ERequestHelper.checkForwardMoneyState(forwardMoneyEntity.getForwardId(), new SimpleHttpCallBack<Integer>() {
                @Override
                public void onCallBackEntity(boolean isSuccess, String returnMsg, Integer state) {
                    super.onCallBackEntity(isSuccess, returnMsg, state);
                    // Applied only on success. The server's state and message text are saved with
                    // updateMessage, so later renders read them and skip this check once the state
                    // is nonzero.
                    if (isSuccess && emMessage.getMsgId().equals(llRedContainer.getTag())) {
                        llRedContainer.setEnabled(state == 0);
                        //更新消息状态
                        emMessage.setAttribute("forwardState", state);
                        emMessage.setAttribute("forwardStateStr", returnMsg);
                        EMClient.getInstance().chatManager().updateMessage(emMessage);
                        // Only a nonzero state rewrites the content; a still-open transfer keeps
                        // its details text.
                        if (state != 0) {
                            holder.setTextView(R.id.tvContent, returnMsg + "-" + forwardMoneyEntity.getForwardDetails());
                        }
                    }
                }
            });
        }
    }
}
