/*
 * Adapts EMCallBack by making its three methods final and empty, so subclasses override the
 * overloads that take an EMMessage instead. Those overloads do nothing by default.
 */
package com.bravivio.base.easemob.listener.impl;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMMessage;

public class BravivioMessageCallBack implements EMCallBack {

    public void onSuccess(EMMessage emMessage) {

    }

    public void onError(EMMessage emMessage, int code, String error) {

    }

    public void onProgress(EMMessage emMessage, int progress, String status) {

    }

    @Override
    public final void onSuccess() {

    }

    @Override
    public final void onError(int code, String error) {

    }

    @Override
    public final void onProgress(int progress, String status) {

    }
}
