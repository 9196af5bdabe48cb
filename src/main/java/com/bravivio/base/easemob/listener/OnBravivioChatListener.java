package com.bravivio.base.easemob.listener;

import com.bravivio.base.easemob.entity.ETargetEntity;
import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * Chat screen callbacks, in order: chat started, first page loaded, new messages received.
 */
public interface OnBravivioChatListener {

    /**
     * 开始对话
     *
     * @param target 对话体
     */
    void onStartChat(ETargetEntity target);

    /**
     * 加载好了第一屏内容
     *
     * @param emMessages
     */
    void onLoadMessage(List<EMMessage> emMessages);

    /**
     * 接收新消息
     *
     * @param messages
     */
    void onReceiveMessage(List<EMMessage> messages);
}
