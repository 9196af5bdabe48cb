/*
 * Renders call-record messages for cancelled, rejected and ended calls. Their text body holds JSON
 * with a "type" field and, for ended calls, a "duration" field. onChatShow claims exactly these
 * three actions. getChatLayout picks the right or left layout by direction, matching the direction
 * part of the view type from checkRenderType. onChatRender sets the icon and status text, and
 * makes the item start a new call of the same type with the message's user. onMessageTipRender
 * gives the chat-list preview.
 */
package com.bravivio.base.easemob.render;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 功能：音视频通话消息的渲染器
 */
public class BravivioCallMessageRender extends BravivioBaseMessageRender{
    @Override
    public int getChatLayout(String action, EMMessage emMessage) {
        // Sent messages use the right-aligned layout; every other direction uses the left one.
        if (emMessage.direct() == EMMessage.Direct.SEND) {
            return R.layout.android_base_easemob_message_call_right;
        }else{
            return R.layout.android_base_easemob_message_call_left;
        }
    }
    /**
     * Each instance has its own formatter, since the base class creates a new renderer per call.
     * The duration is treated as milliseconds, so 125000 formats as "02:05".
     */
    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("mm:ss");
    @Override
    public boolean onChatShow(String action, EMMessage message) {
        return action.equals("CHAT_ACTION_CALL_CANCEL") || action.equals("CHAT_ACTION_CALL_REJECT") || action.equals("CHAT_ACTION_CALL_END");
    }

    @Override
    public void onChatRender(String action, final EMMessage message, final BravivioViewHolder holder, BravivioBaseChatAction bravivioBaseChatAction) {
        EMTextMessageBody textMessageBody = (EMTextMessageBody) message.getBody();
        Map<String,Object> map= JSON.parseObject(textMessageBody.getMessage());
        // A body without a "type" key throws here. doRender catches that and reports that no
        // renderer was found.
        final String type=map.get("type").toString();
        // Any type other than "video" gets the voice icon. The tip text, by contrast, separates
        // "voice", "video" and anything else.
        if(type.equals("video")){
            holder.displayImage(R.id.android_base_imgType, R.drawable.android_base_call_video);
        }else {
            holder.displayImage(R.id.android_base_imgType, R.drawable.android_base_call_voice);
        }
        if(action.equals("CHAT_ACTION_CALL_END")){
            long duration=NumberUtils.formatToLong(map.get("duration"));
            holder.setTextView(R.id.android_base_tvMessage, "聊天时长 "+ simpleDateFormat.format(new Date(duration)));
        }else{
            // The cancel and reject text depends on direction: received messages name the other
            // party, and sent ones use the short form.
            if(message.direct() == EMMessage.Direct.RECEIVE){
                if(action.equals("CHAT_ACTION_CALL_CANCEL")){
                    holder.setTextView(R.id.android_base_tvMessage, "对方已取消");
                }else if(action.equals("CHAT_ACTION_CALL_REJECT")){
                    holder.setTextView(R.id.android_base_tvMessage, "对方已拒绝");
                }
            }else{
                if(action.equals("CHAT_ACTION_CALL_CANCEL")){
                    holder.setTextView(R.id.android_base_tvMessage, "已取消");
                }else if(action.equals("CHAT_ACTION_CALL_REJECT")){
                    holder.setTextView(R.id.android_base_tvMessage, "已拒绝");
                }
            }
        }
        holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping starts a call of the recorded type to the message's user name, which is
                // captured as final for the listener.
                if(type.equals("video")){
                    EMessage.startCallVideo(holder.context, message.getUserName());
                }else{
                    EMessage.startCallVoice(holder.context, message.getUserName());
                }
            }
        });
    }

    @Override
    public CharSequence onMessageTipRender(String action, EMMessage emMessage) {
        // The tip chain never calls onChatShow, so this repeats the same three-action test. Any
        // other action goes to super, which returns null, so the search continues to lower
        // classes.
        if(action.equals("CHAT_ACTION_CALL_CANCEL") || action.equals("CHAT_ACTION_CALL_REJECT") || action.equals("CHAT_ACTION_CALL_END")) {
            EMTextMessageBody textMessageBody = (EMTextMessageBody) emMessage.getBody();
            Map<String,Object> map=JSON.parseObject(textMessageBody.getMessage());
            String type=map.get("type").toString();
            if(type.equals("voice")){
                return "[语音聊天]";
            }else if(type.equals("video")){
                return "[视频聊天]";
            }else{
                return "[通话聊天]";
            }
        }
        return super.onMessageTipRender(action, emMessage);
    }
}
