/*
 * Receives JPush alias and tag operation results and forwards each one to the JPushTagAliasUtils
 * singleton, which matches it to its request by sequence, before the base class handles it.
 */
package com.bravivio.base.push.receiver;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

//继承 JPushMessageReceiver 类，接收处理后的回调。
public class BaseJPushTagReceiver extends JPushMessageReceiver {

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        // getInstance creates the singleton with this context only if none exists yet.
        JPushTagAliasUtils.getInstance(context).onAliasOperatorResult(context, jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        JPushTagAliasUtils.getInstance(context).onCheckTagOperatorResult(context, jPushMessage);
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        JPushTagAliasUtils.getInstance(context).onTagOperatorResult(context, jPushMessage);
        super.onTagOperatorResult(context, jPushMessage);
    }

}
