/*
 * Reports a tap on a contact, returning a boolean chosen by the implementer.
 */
package com.bravivio.base.easemob.listener;

import com.bravivio.base.easemob.entity.EContactEntity;

public interface OnBravivioContactListener {

    /**
     * 联系人点击
     *
     * @param contact
     * @return
     */
    boolean onContactClick(EContactEntity contact);

}
