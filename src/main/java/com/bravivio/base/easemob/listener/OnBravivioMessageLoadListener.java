/*
 * Tracks the loading of one message: the constructor stores its id in a public field, and each
 * abstract callback also receives a message id.
 */
package com.bravivio.base.easemob.listener;

public abstract class OnBravivioMessageLoadListener {

    public OnBravivioMessageLoadListener(String msgId) {
        this.msgId = msgId;
    }

    public String msgId;

    public abstract void onStartLoad(String msgId);

    public abstract void onLoading(String msgId, String progress, int loadType);

    public abstract void onLoadDone(String msgId);

    public abstract void onLoadFail(String msgId);

}
