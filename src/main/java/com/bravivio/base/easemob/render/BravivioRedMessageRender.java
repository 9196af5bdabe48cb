/*
 * Renders the two red-packet chat actions and their conversation-list tip text: the packet bubble
 * (CHAT_ACTION_RED) and the notice that a packet was taken (CHAT_ACTION_RED_TAKE). The packet's
 * state is cached on the message as the "redState" and "redStateStr" attributes. A bind first
 * shows the cached state, then calls the click listener with a null view. When 检测红包状态 is enabled,
 * that call asks the server for the current state, writes it back to the message and the local
 * store, and redraws the row. A real tap runs the same check and then doTake, which either posts a
 * code prompt on EventBus or opens the packet screen; a successful take there sends a
 * CHAT_ACTION_RED_TAKE message. Sharing is turned off for both actions.
 */
package com.bravivio.base.easemob.render;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.listener.OnBravivioRedTakeListener;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class BravivioRedMessageRender extends BravivioBaseMessageRender {
    @Override
    public int getChatLayout(String action, EMMessage message) {
        // action must be non-null. The take action gets the compact notice layout; every other
        // action, including CHAT_ACTION_RED, gets the packet bubble.
        if (action.equals("CHAT_ACTION_RED_TAKE")) {
            return R.layout.android_base_easemob_message_red_take;
        } else {
            return R.layout.android_base_easemob_message_red;
        }
    }

    @Override
    public void onChatRender(String action, final EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction bravivioBaseChatAction) {
        if (action.equals("CHAT_ACTION_RED")) {
            // The body must be a text body whose text parses into a RedEntity; any other body type
            // fails this cast.
            final RedEntity redEntity = RedEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            final View llRedContainer = holder.getView(R.id.android_base_llRedContainer);
            // A missing attribute reads as 0, which means the packet can still be taken. Any other
            // value was stored by the server check below and disables the bubble.
            int redState = message.getIntAttribute("redState", 0);
            llRedContainer.setEnabled(redState == 0);
            // The tag records which message this recycled row currently shows. The asynchronous
            // state callback compares against it.
            llRedContainer.setTag(message.getMsgId());
            holder.setTextView(R.id.tvContent, redEntity.getRedTitle());
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.显示红包名称)) {
                holder.setTextView(R.id.tvAppTip, BaseAppUtils.getApplicationName(holder.context) + "红包");
            } else {
                holder.setTextView(R.id.tvAppTip, "");
            }
            final TextView tvRedState = holder.getView(R.id.android_base_tvRedState);
            tvRedState.setText("");

            // This label is only a default: a non-zero state replaces it on the next step, so
            // these two steps must stay in this order.
            if (redEntity.getRedType() == 2) {
                tvRedState.setText("口令红包");
            }
            if (redState != 0) {
                // If no status text was ever stored, the default text is shown instead.
                tvRedState.setText(message.getStringAttribute("redStateStr", "红包已过期"));
            }
            final ImageView imgRedState = holder.getView(R.id.android_base_imgRedState);
            if (redState != 0) {
                imgRedState.setImageResource(R.drawable.android_base_easemob_red_open);
                imgRedState.setAlpha(0.5f);
            } else {
                imgRedState.setImageResource(R.drawable.android_base_easemob_red_close);
                imgRedState.setAlpha(1f);
            }
            final LinearLayout llTop = holder.getView(R.id.llTop);
            final LinearLayout llBottom = holder.getView(R.id.llBottom);
            // Sent bubbles sit on the right, so the wider 20dp padding goes on the right edge;
            // received bubbles put it on the left.
            if (message.direct() == EMMessage.Direct.SEND) {
                llTop.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
                llBottom.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(5), DensityUtils.dip2px(20), DensityUtils.dip2px(5));
            } else {
                llTop.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
                llBottom.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(5), DensityUtils.dip2px(10), DensityUtils.dip2px(5));
            }
            if (bravivioBaseChatAction != null) {
                // A long press on either half of the bubble opens this message's menu.
                bravivioBaseChatAction.getLongClickMenu(message.getMsgId()).bindLongClick(llBottom, llTop);
            }
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                // freshRedState is false for a tap when the check is off. After a check, it is
                // false only when the server text contains 领取中. Example: a type 2 packet whose
                // check returns text without 领取中 gives true, so the packet screen opens directly
                // and no code prompt is posted.
                private void doTake(boolean freshRedState) {
                    boolean isFreshRedState = freshRedState;
                    // In a one-to-one chat, the sender of the packet always goes straight to the
                    // packet screen, even for a type 2 packet.
                    if (message.getChatType() == EMMessage.ChatType.Chat && message.getFrom().equals(EMClient.getInstance().getCurrentUser())) {
                        isFreshRedState = true;
                    }
                    if (redEntity.getRedType() == 2 && !isFreshRedState) {
                        // The event is the single string "RedCode@<title>@<id>".
                        EventBus.getDefault().post("RedCode@" + redEntity.getRedTitle() + "@" + redEntity.getRedId());
                    } else {
                        // The screen receives the packet id, this conversation's id, whether it is
                        // a group chat, and the packet type.
                        AIntent.startRedInfo(redEntity.getRedId(),
                                EConversationEntity.getConversionId(message),
                                message.getChatType() == EMMessage.ChatType.GroupChat, redEntity.getRedType(), new OnBravivioRedTakeListener() {
                                    @Override
                                    public void takeSuccess(RedEntity redEntity) {
                                        // The take notice goes to the same conversation and chat
                                        // type as the packet. It carries the RedEntity returned by
                                        // the take and tipChat=true.
                                        Map<String, Object> params = new HashMap<>();
                                        params.put("tipChat", true);
                                        String conversionId = EConversationEntity.getConversionId(message);
                                        EMessage.sendOtherMessage(message.getChatType(), conversionId, "CHAT_ACTION_RED_TAKE", redEntity, params);
                                    }
                                });
                    }
                }

                @Override
                public void onClick(final View v) {
                    // With the check off, the bind-time call with a null view does nothing. A tap
                    // then calls doTake(false), so a type 2 packet posts the code prompt unless it
                    // is the sender's own packet in a one-to-one chat.
                    if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.检测红包状态)) {
                        ERequestHelper.checkRedState(redEntity.getRedId(), new SimpleHttpCallBack<Integer>() {
                            @Override
                            public void onCallBackEntity(boolean isSuccess, String returnMsg, Integer state) {
                                super.onCallBackEntity(isSuccess, returnMsg, state);
                                // A refresh whose row was bound to another message meanwhile is
                                // dropped; the message is checked again when it is bound.
                                if (isSuccess && (v != null || message.getMsgId().equals(llRedContainer.getTag()))) {
                                    llRedContainer.setEnabled(state == 0);
                                    message.setAttribute("redState", state);
                                    message.setAttribute("redStateStr", returnMsg);
                                    // The state is persisted so the next bind shows it right away,
                                    // before any server reply.
                                    EMClient.getInstance().chatManager().updateMessage(message);
                                    // State 0 leaves the label as the bind set it: empty, or the
                                    // type 2 label.
                                    if (state != 0) {
                                        tvRedState.setText(returnMsg);
                                    }
                                    if (state != 0) {
                                        imgRedState.setImageResource(R.drawable.android_base_easemob_red_open);
                                        imgRedState.setAlpha(0.5f);
                                    } else {
                                        imgRedState.setImageResource(R.drawable.android_base_easemob_red_close);
                                        imgRedState.setAlpha(1f);
                                    }
                                    // The bind-time refresh stops here; only a real tap goes on to
                                    // take the packet.
                                    if (v == null) return;
                                    doTake(!returnMsg.contains("领取中"));
                                }
                            }
                        });
                    } else if (v != null) {
                        doTake(false);
                    }
                }
            };
            // Only the top half responds to taps; the bottom half only has the long press.
            holder.onClick(R.id.llTop, onClickListener);
            // A null view only refreshes the red packet state without taking it
            onClickListener.onClick(null);


        } else if (action.equals("CHAT_ACTION_RED_TAKE")) {
            RedEntity redEntity = RedEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());

            String redText = "";
            // Outgoing notices say the current user took the owner's packet. Incoming notices name
            // the taker and the owner, and say "你的红包" when the owner's code equals the current
            // user. Example: a packet owned by the current user and taken by <taker> reads
            // "<taker>领取了你的红包".
            if (message.direct() == EMMessage.Direct.SEND) {
                redText = "你领取了" + redEntity.getUserNickName() + "的红包";
            } else {
                redText = redEntity.getTakeUserNickName() + "领取了" + redEntity.getUserNickName() + "的红包";
                if (StringUtils.isNotEmpty(redEntity.getUserCode()) && redEntity.getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                    redText = redEntity.getTakeUserNickName() + "领取了你的红包";
                }
            }
            final TextView tvRedTip = holder.getView(R.id.android_base_tvRedTip);
            // This movement method is needed for the link span below to receive taps.
            tvRedTip.setMovementMethod(TouchableMovementMethod.getInstance());
            final LinkBuilder linkBuilder = LinkBuilder.from(holder.context, redText);
            // Tapping 红包 opens the packet screen by id and type only, with no take listener, so no
            // further notice is sent.
            linkBuilder.addLink(new Link("红包")
                    .setTextColor(Color.parseColor("#e89f0f"))
                    .setUnderlined(false)
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {
                            AIntent.startRedInfo(redEntity.getRedId(), redEntity.getRedType());
                        }
                    }));
            tvRedTip.setText(linkBuilder.build());

        }
    }

    @Override
    public boolean onChatShow(String action, EMMessage message) {
        return action.equals("CHAT_ACTION_RED") || action.equals("CHAT_ACTION_RED_TAKE");
    }

    @Override
    public CharSequence onMessageTipRender(Context context, String action, EMMessage message) {
        // The list summary is the app name plus the packet title. The take notice reuses the
        // bubble's wording in brackets, so the two branches must be changed together.
        if (action.equals("CHAT_ACTION_RED")) {
            RedEntity redEntity = RedEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            return "[" + BaseAppUtils.getApplicationName(context) + "红包]" + redEntity.getRedTitle();
        } else if (action.equals("CHAT_ACTION_RED_TAKE")) {
            RedEntity redEntity = RedEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            String redText = "";
            if (message.direct() == EMMessage.Direct.SEND) {
                redText = "你领取了" + redEntity.getUserNickName() + "的红包";
            } else {
                redText = redEntity.getTakeUserNickName() + "领取了" + redEntity.getUserNickName() + "的红包";
                if (StringUtils.isNotEmpty(redEntity.getUserCode()) && redEntity.getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                    redText = redEntity.getTakeUserNickName() + "领取了你的红包";
                }
            }
            return "[" + redText + "]";
        } else {
            return super.onMessageTipRender(context, action, message);
        }
    }

    @Override
    public ShareEntity onShareToOther(String action, EMMessage message) {
        // Returning a ShareEntity with doShare false blocks forwarding for both actions.
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.setDoShare(false);
        return shareEntity;
    }

}
