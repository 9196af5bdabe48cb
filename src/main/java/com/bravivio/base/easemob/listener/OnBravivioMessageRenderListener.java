package com.bravivio.base.easemob.listener;

import com.hyphenate.chat.EMMessage;

/**
 * Lets callers rewrite message text after emoji detection. Returning defaultContent unchanged
 * keeps the default rendering.
 */
public interface OnBravivioMessageRenderListener {

    /**
     * 渲染消息内容
     *
     * @param defaultContent -检测表情文本后的消息，如果需要渲染请在defaultContent的基础上渲染
     * @param emMessage      消息对象
     * @return 渲染后的消息内容
     */
    String onRenderFirstMessage(String defaultContent, EMMessage emMessage);

}
