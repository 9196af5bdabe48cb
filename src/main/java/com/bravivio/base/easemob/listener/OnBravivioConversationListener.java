/*
 * Receives taps on a conversation, with a boolean result, and changes in the unread count, passed
 * as one int.
 */
package com.bravivio.base.easemob.listener;

import com.bravivio.base.easemob.entity.EConversationEntity;

public interface OnBravivioConversationListener {

    /**
     * 对话会话点击
     *
     * @param conversation
     * @return
     */
    boolean onConversationClick(EConversationEntity conversation);

    /**
     * 未读数改变
     *
     * @param unReadCount
     */
    void onUnreadChange(int unReadCount);

}
