/*
 * Base for per-message chat actions: subclasses must build the long-press popup menu for a message
 * id. The list view, message removal and the forward click handler have overridable defaults or a
 * stored value.
 */
package com.bravivio.base.easemob.render;

import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.views.BravivioEChatListView;

public abstract class BravivioBaseChatAction {

    private OnBravivioMenuClick onForwardClick;

    /**
     * Returns the width DensityUtils reports in pixels, cast to int.
     */
    public int getMaxWidth() {
        return (int) DensityUtils.getWidthInPx();
    }

    /**
     * 绘制消息长按的menu
     *
     * @return
     */
    public abstract BravivioPopupMenu getLongClickMenu(String messageId);

    public BravivioEChatListView getChatListView() {
        return null;
    }

    /**
     * The default returns false, so callers treat the message as not removed.
     */
    public boolean removeMessage(String messageId) {
        return false;
    }

    public OnBravivioMenuClick getOnForwardClick() {
        return onForwardClick;
    }

    public void setOnForwardClick(OnBravivioMenuClick onForwardClick) {
        this.onForwardClick = onForwardClick;
    }
}
