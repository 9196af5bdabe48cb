/*
 * Reports a tap on a group chat entry, returning a boolean chosen by the implementer.
 */
package com.bravivio.base.easemob.listener;

import com.bravivio.base.easemob.entity.EChatGroupEntity;

public interface OnBravivioGroupListener {

    /**
     * 群组聊天信息点击
     *
     * @param group
     * @return
     */
    boolean onGroupClick(EChatGroupEntity group);

}
