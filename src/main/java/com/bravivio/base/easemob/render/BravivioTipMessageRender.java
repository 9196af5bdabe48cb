/*
 * Renders centred tip rows for message recalls, sync deletes, delete-chat and group-join actions,
 * and any text message flagged "tipMsg". The two recall branches also ask the chat action to
 * remove the recalled messages by id. A sender's own recall can offer a re-edit link that posts
 * the recalled content on EventBus for the input box. Other tips may carry one clickable phrase
 * that opens a web address from the message extras. None of these rows can be shared.
 */
package com.bravivio.base.easemob.render;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class BravivioTipMessageRender extends BravivioBaseMessageRender {

    @Override
    public int getChatLayout(String action, EMMessage message) {
        return R.layout.android_base_easemob_message_tip;
    }

    @Override
    public void onChatRender(String action, EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction bravivioBaseChatAction) {
        EMTextMessageBody textMessageBody = (EMTextMessageBody) message.getBody();
        if (action.equals("callBack") || action.equals("CHAT_ACTION_CALL_BACK")) {
            // The body is JSON, and its parsed value is turned back into a string of ids. Example:
            // the body "\"m1\"" yields m1.
            String msgIds = JSON.parse(textMessageBody.getMessage()).toString();
            if(bravivioBaseChatAction != null) {
                // Removal runs on every bind of this row, not only when the recall first arrives.
                bravivioBaseChatAction.removeMessage(msgIds);
            }
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                // Incoming recalls show the "tipContent" text sent with the message, or a default
                // when it is absent.
                holder.setTextView(R.id.android_base_tvMessage,
                        message.getStringAttribute("tipContent", "对方撤回了一条消息"));
            } else {
                // The recalled content is read from the sender's own copy; when it is empty, no
                // re-edit link is shown.
                final String msgContent = message.getStringAttribute("msgContent", "");
                if (StringUtils.isNotEmpty(msgContent)) {
                    // Lets the sender put the recalled content back into the input
                    final LinkBuilder linkBuilder = LinkBuilder.from(holder.context, "你撤回了一条消息 重新编辑");
                    linkBuilder.addLink(new Link("重新编辑")
                            .setTextColor(Color.parseColor("#1691F7"))
                            .setUnderlined(false)
                            .setOnClickListener(new Link.OnClickListener() {
                                @Override
                                public void onClick(String clickedText) {
                                    try {
                                        // Content that parses to a JSON object is posted as
                                        // CHAT_ACTION_SET_INPUT_OBJECT. If parsing throws or
                                        // returns null, execution falls through and the raw string
                                        // is posted as CHAT_ACTION_SET_INPUT. The return stops
                                        // both events from being posted.
                                        JSONObject contentObject = JSON.parseObject(msgContent);
                                        if (contentObject != null) {
                                            Intent intent = new Intent();
                                            intent.putExtra("EXTRA_DO_ACTION", "CHAT_ACTION_SET_INPUT_OBJECT");
                                            intent.putExtra("content", contentObject);
                                            EventBus.getDefault().post(intent);
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("EXTRA_DO_ACTION", "CHAT_ACTION_SET_INPUT");
                                    intent.putExtra("content", msgContent);
                                    EventBus.getDefault().post(intent);
                                }
                            }));
                    // The movement method is needed for the re-edit link to receive taps.
                    holder.setTextView(R.id.android_base_tvMessage, linkBuilder.build())
                            .setMovementMethod(TouchableMovementMethod.getInstance());
                } else {
                    holder.setTextView(R.id.android_base_tvMessage, "你撤回了一条消息");
                }
            }
        } else if (action.equals("callBackAll") || action.equals("CHAT_ACTION_CALL_BACK_GROUP")) {
            // The group sync-delete branch mirrors the recall branch, without the re-edit link.
            String msgIds = JSON.parse(textMessageBody.getMessage()).toString();
            if (bravivioBaseChatAction != null) {
                bravivioBaseChatAction.removeMessage(msgIds);
            }
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                holder.setTextView(R.id.android_base_tvMessage,
                        message.getStringAttribute("tipContent", "对方同步删除了一条消息"));
            } else {
                holder.setTextView(R.id.android_base_tvMessage, "你同步删除了一条消息");
            }
        } else {
            // This branch covers CHAT_ACTION_DELETE_CHAT, CHAT_ACTION_NEW_JOIN_GROUP and "tipMsg"
            // texts; they show the body text as is.
            final TextView textView = holder.getView(R.id.android_base_tvMessage);
            final Map<String, Object> ext = message.ext();
            // A link is added only when both extras exist. The "clickText" value is the phrase
            // inside the body that becomes clickable.
            if (ext.containsKey("clickUrl") && ext.containsKey("clickText")) {
                textView.setMovementMethod(TouchableMovementMethod.getInstance());
                final LinkBuilder linkBuilder = LinkBuilder.from(holder.context, textMessageBody.getMessage());
                linkBuilder.addLink(new Link(String.valueOf(ext.get("clickText")))
                        .setTextColor(ATheme.getInstance().getColorAccent())
                        .setUnderlined(false)
                        .setOnClickListener(new Link.OnClickListener() {
                            @Override
                            public void onClick(String clickedText) {
                                // The address is read from the extras when the link is tapped, not
                                // when the row is bound.
                                String clickUrl = String.valueOf(ext.get("clickUrl"));
                                // Only http and https addresses open the browser; any other value
                                // is ignored.
                                if (!isWebUrl(clickUrl)) {
                                    return;
                                }
                                AIntent.startBrowser(textView.getContext(), clickUrl);
                            }
                        }));
                textView.setText(linkBuilder.build());
            } else {
                textView.setText(textMessageBody.getMessage());
            }
        }
    }

    /**
     * Blank input returns false. Otherwise the trimmed string's scheme is compared ignoring case,
     * so " HTTPS:..." passes. A string with no scheme yields a null scheme and fails.
     */
    private static boolean isWebUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean onChatShow(String action, EMMessage message) {
        // CHAT_ACTION_DELETE_CHAT and CHAT_ACTION_NEW_JOIN_GROUP are matched by action alone. The
        // "tipMsg" flag counts only on text-type messages.
        return action.equals("CHAT_ACTION_CALL_BACK")
                || action.equals("callBack")
                || action.equals("callBackAll")
                || action.equals("CHAT_ACTION_CALL_BACK_GROUP")
                || action.equals("CHAT_ACTION_DELETE_CHAT")
                || action.equals("CHAT_ACTION_NEW_JOIN_GROUP")
                || (message.getBooleanAttribute("tipMsg", false) && message.getType() == EMMessage.Type.TXT);
    }

    @Override
    public CharSequence onMessageTipRender(String action, EMMessage message) {
        // The delete-chat summary depends on direction; every other action uses the base summary.
        if (action.equals("CHAT_ACTION_DELETE_CHAT")) {
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                return "[对方同步清除了与你的所有聊天记录]";
            } else {
                return "[你同步清除了与对方的所有聊天记录]";
            }
        } else {
            return super.onMessageTipRender(action, message);
        }
    }

    @Override
    public ShareEntity onShareToOther(String action, EMMessage message) {
        // Returning a ShareEntity with doShare false blocks forwarding for every tip row.
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.setDoShare(false);
        return shareEntity;
    }
}
