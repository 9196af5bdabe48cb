package com.bravivio.base.easemob.listener;

/**
 * Callbacks from the chat input bar. OnBravivioChatEditImpl gives onLoadMoreFace an empty default.
 */
public interface OnBravivioChatEditListener {


    /**
     * 加载图片表情选项
     */
    void onLoadMoreFace();

    /**
     * 发送文本内容
     *
     * @param inputContent
     */
    void onSendTextContent(CharSequence inputContent);
}
