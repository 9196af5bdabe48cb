/*
 * Conversation-list item that caches a conversation's id, target, last message and time, group and
 * receive flags, and a string extField whose "TOP" prefix makes isTop true. getUnreadCount asks
 * the Hyphenate chat manager each time and uses the stored count only when the SDK has no such
 * conversation. The static getConversionId derives the conversation key from a message.
 */
package com.bravivio.base.easemob.entity;

import com.bravivio.base.easemob.EMessage;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class EConversationEntity implements Serializable {

    private String conversationId;

    private String extField;

    private boolean group;

    private String lastDateTime;

    private CharSequence lastMessage;

    private long lastTime;

    private ETargetEntity target;

    private boolean receive;

    private int unreadCount;

    /**
     * Group chats and chat rooms are keyed by the message's getTo, which is the group or room id.
     * Every other chat type is keyed by whatever EMessage.getMsgUserName returns for the message.
     */
    public static String getConversionId(EMMessage emMessage) {
        String conversationId = null;
        if (emMessage.getChatType() == EMMessage.ChatType.GroupChat || emMessage.getChatType() == EMMessage.ChatType.ChatRoom) {
            conversationId = emMessage.getTo();
        } else {
            conversationId = EMessage.getMsgUserName(emMessage);
        }
        return conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getExtField() {
        // Null is replaced with "" and stored, so isTop and other callers never see null from this
        // getter.
        if (extField == null) {
            extField = "";
        }
        return extField;
    }

    public String getLastDateTime() {
        return lastDateTime;
    }

    public CharSequence getLastMessage() {
        // A null or empty value is replaced by a placeholder text and kept in the field, so the
        // first read changes the stored state.
        if (StringUtils.isEmpty(lastMessage)) {
            lastMessage = "暂无消息";
        }
        return lastMessage;
    }

    public long getLastTime() {
        return lastTime;
    }

    public ETargetEntity getTarget() {
        return target;
    }

    public int getUnreadCount() {
        // The live SDK count takes priority, and a later setUnreadCount has no effect while the
        // SDK holds a conversation with this id.
        EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(this.conversationId);
        if (emConversation != null) {
            return emConversation.getUnreadMsgCount();
        } else {
            return unreadCount;
        }
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isReceive() {
        return receive;
    }

    public boolean isTop() {
        // Examples: "TOP" and "TOP123" give true, while "", null (read as "") and "xTOP" give
        // false.
        return StringUtils.isNotEmpty(getExtField()) && getExtField().startsWith("TOP");
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setExtField(String extField) {
        this.extField = extField;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setLastDateTime(String lastDateTime) {
        this.lastDateTime = lastDateTime;
    }

    public void setLastMessage(CharSequence lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setReceive(boolean receive) {
        this.receive = receive;
    }

    public void setTarget(ETargetEntity target) {
        this.target = target;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
