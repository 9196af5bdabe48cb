/*
 * Lets web pages drive chat features through a JavaScript bridge. Each method acts on the
 * conversation with the given id, or posts an event, and then answers the page through the
 * WebResponse callback. chat opens a single or group chat, chatConfig sets pinning or muting or
 * asks before clearing history, getChatConfig reads pinning or muting, and setChatInput broadcasts
 * the text over EventBus for a chat screen to place in its input.
 */
package com.bravivio.base.easemob.server;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.base.easemob.EConfig;

import org.greenrobot.eventbus.EventBus;

public class ChatWebJavaScript  extends BravivioBaseJavaScript {

    /**
     * 打开聊天界面，type 为 0 时单聊，否则群聊
     */
    public void chat(final WebResponse callBack, final String id, String type) {
        // A type of "0" opens a single chat and any other number, such as "1", opens a group chat.
        if (NumberUtils.formatToInt(type) == 0) {
            AIntent.startSingleChat(webView.getActivity(), id);
        } else {
            AIntent.startChatGroup(webView.getActivity(), id);
        }
        callBack.callBack(true, id);
    }

    public void chatConfig(final WebResponse callBack, final String id, String configName, String value) {
        Log.d("STAG", "type:" + configName + "value:" + value);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes" turn
        // the setting off.
        if (configName.equals("top")) {
            EConfig.setConversationTop(id, Boolean.parseBoolean(value));
        } else if (configName.equals("mute")) {
            EConfig.setConversationMute(id, Boolean.parseBoolean(value));
        } else if (configName.equals("clear")) {
            // History is cleared only when the user confirms the dialog, but the callback below is
            // sent at once, before the user answers.
            DialogUtils.confirm(webView.getActivity(), "系统提醒", "将清除与该联系人的聊天记录！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EConfig.clearConversation(id);
                    Toast.makeText(webView.getActivity(), "清理成功！", Toast.LENGTH_LONG).show();
                }
            });
        }
        // An unknown config name still reports success with the id.
        callBack.callBack(true, id);
    }

    /**
     * Only "top" and "mute" get an answer; for any other name the page receives no callback.
     */
    public void getChatConfig(final WebResponse callBack, String id, String configName) {
        if (configName.equals("top")) {
            callBack.callBack(true, EConfig.isConversationTop(id));
        } else if (configName.equals("mute")) {
            callBack.callBack(true, EConfig.isConversationMute(id));
        }

    }

    public void setChatInput(WebResponse callBack, String content) {
        Intent intent = new Intent();
        // The action tag lets EventBus subscribers that receive Intents pick out this request, and
        // "content" carries the text to place in the input.
        intent.putExtra("EXTRA_DO_ACTION", "CHAT_ACTION_SET_INPUT");
        intent.putExtra("content", content);
        EventBus.getDefault().post(intent);
        callBack.callBack(true, content);
    }
}
