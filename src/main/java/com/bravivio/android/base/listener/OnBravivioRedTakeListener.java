package com.bravivio.android.base.listener;

import com.bravivio.android.base.entity.red.RedEntity;

/**
 * A red packet was taken.
 */
public interface OnBravivioRedTakeListener {

    /**
     * @param red the taken red packet
     */
    void takeSuccess(RedEntity red);
}
