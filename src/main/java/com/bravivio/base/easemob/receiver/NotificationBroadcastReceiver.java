/*
 * Dismisses a chat notification when its broadcast arrives. It reads the conversation id extra,
 * logs it, and cancels the notification whose id is that string's hashCode, so the code that posts
 * the notification must use the same id.
 */
package com.bravivio.base.easemob.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.utils.BaseAppUtils;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String conversationId = intent.getStringExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name());
        Log.d("STAG", "取消回话通知消息：" + conversationId);
        BaseAppUtils.cancelNotify(context, conversationId.hashCode());
    }
}
