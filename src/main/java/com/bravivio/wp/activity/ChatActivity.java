/*
 * Adds an action panel to the chat screen whose button slides up a web view with the chat-text
 * page. A "ClientType" value stored in ARecord under a key ending in the conversation id shapes
 * both that page's URL and whether chat info is shown.
 */
package com.bravivio.wp.activity;

import android.view.LayoutInflater;
import android.view.View;

import com.bravivio.android.base.ARecord;
import com.bravivio.base.easemob.activity.BravivioChatActivity;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.wp.R;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.views.BrowserView;

import org.apache.commons.lang3.StringUtils;

public class ChatActivity extends BravivioChatActivity {

    /**
     * 构建常用操作
     */
    private View buildNormalAction() {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_action_message, null);
        view.findViewById(R.id.action_shake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserView browserView = new BrowserView(context);
                // When a client type is stored for this conversation it is appended as the
                // clientType query parameter; otherwise the plain chat-text URL is loaded.
                String clientType = ARecord.get().getString("ClientType" + conversationId);
                if (StringUtils.isEmpty(clientType)) {
                    browserView.loadUrl(ServerRequest.chatTextUrl());
                } else {
                    browserView.loadUrl(ServerRequest.chatTextUrl() + "?clientType=" + clientType);
                }
                // The web view is shown from the bottom without a mask, at the height of the chat
                // edit layout's other container.
                browserView.showFromBottomNoMask(chatEditLayout.getFlOtherContainer().getHeight());
            }
        });

        return view;
    }

    @Override
    public void onInitAction() {
        super.onInitAction();
        // The extra action is added after the superclass sets up its own actions.
        addAction(buildNormalAction());
        checkAppVersion();
    }

    @Override
    public void onStartChat(ETargetEntity targetEntity) {
        super.onStartChat(targetEntity);
        // Chat info is hidden whenever a client type is stored for this conversation.
        if (StringUtils.isNotEmpty(ARecord.get().getString("ClientType" + conversationId))) {
            hideChatInfo();
        }
    }
}
