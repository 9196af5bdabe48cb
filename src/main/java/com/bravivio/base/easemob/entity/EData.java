/*
 * Event object carrying a batch of received messages over EventBus; the list reference is kept
 * exactly as passed in.
 */
package com.bravivio.base.easemob.entity;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * 收到的新消息，由 EConfig 的消息监听发到 EventBus，打开的聊天界面各自取出自己会话的消息
 */
public class EData {

    private final List<EMMessage> messages;

    public EData(List<EMMessage> messages) {
        this.messages = messages;
    }

    public List<EMMessage> getMessages() {
        return messages;
    }
}
