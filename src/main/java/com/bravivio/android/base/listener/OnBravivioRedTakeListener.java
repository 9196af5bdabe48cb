package com.bravivio.android.base.listener;

import com.bravivio.android.base.entity.red.RedEntity;

import java.io.Serializable;

/**
 * A red packet was taken. It travels in the Intent that opens the red packet, so it is Serializable.
 */
public interface OnBravivioRedTakeListener extends Serializable {

    /**
     * @param red the taken red packet
     */
    void takeSuccess(RedEntity red);
}
