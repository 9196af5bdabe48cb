package com.bravivio.stub.backend.app;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;
import com.hyphenate.chat.EMChatServer;
import com.hyphenate.chat.EMMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * user/notice/unread, recruiter/notice/unread ({count}); system/sendChat: the server sends a chat
 * message from one account to the caller, through the IM server (EMChatServer).
 */
public class NoticeHandlers {

    private final Store store;

    private final AppTables tables;

    public NoticeHandlers(Store store, AppTables tables) {
        this.store = store;
        this.tables = tables;
    }

    public JSONObject userUnread(ApiRequest request) {
        JSONObject user = AppTables.user(store, request);
        return user == null ? Envelope.fail("请先登录！") : unread(user.getString("userCode"));
    }

    public JSONObject recruiterUnread(ApiRequest request) {
        JSONObject recruiter = AppTables.recruiter(store, request);
        return recruiter == null ? Envelope.fail("请先登录！") : unread(recruiter.getString("recruiterCode"));
    }

    private JSONObject unread(String code) {
        JSONObject data = new JSONObject();
        data.put("count", tables.unreadNotices.getOrDefault(code, 0));
        return Envelope.ok(data);
    }

    /**
     * fromUser, toUser (the caller: user or recruiter code), content: a text message from fromUser
     */
    public JSONObject sendChat(ApiRequest request) {
        String from = request.param("fromUser");
        String to = request.param("toUser");
        String content = request.param("content");
        if (to == null || !(to.equals(request.param("userCode")) || to.equals(request.param("recruiterCode")))) {
            return Envelope.fail("请先登录！");
        }
        if (from == null || !store.accounts.containsKey(from)) return Envelope.fail("该用户不存在！");
        if (StringUtils.isEmpty(content)) return Envelope.fail("请输入消息内容！");
        EMMessage message = EMMessage.createTxtSendMessage(content, to);
        message.setFrom(from);
        EMChatServer.getInstance().sendMessage(message);
        JSONObject chat = new JSONObject();
        chat.put("fromUser", from);
        chat.put("toUser", to);
        chat.put("content", content);
        tables.chats.add(chat);
        return Envelope.ok("发送成功！", null);
    }
}
