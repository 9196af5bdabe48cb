package com.bravivio.android.base.listener;

import com.bravivio.android.base.entity.BaseEntity;

/**
 * 转账 confirmed.
 */
public interface OnBravivioForwardMoneyListener {

    /**
     * @param entity the transfer
     */
    void onConfirmForwardMoney(BaseEntity entity);
}
