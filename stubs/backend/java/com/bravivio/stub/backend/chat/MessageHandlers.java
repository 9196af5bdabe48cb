package com.bravivio.stub.backend.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;

/**
 * Messages handed to the server: message/sendMessage, sendAdminMessage, sendGroupRemoveUser are
 * kept in ChatTables.serverMessages; message/showPushTags answers the caller's push tags (the
 * codes of their groups).
 */
public class MessageHandlers {

    private final ChatTables tables;

    public MessageHandlers(ChatTables tables) {
        this.tables = tables;
    }

    /**
     * Keeps the posted params (conversationId and messageData, or groupCode and removeUserCode)
     * with the path and the sender.
     */
    public JSONObject keep(String path, ApiRequest request) {
        String caller = ChatTables.caller(request);
        if (caller == null) return Envelope.fail("请先登录！");
        JSONObject message = new JSONObject();
        message.putAll(request.params());
        message.put("path", path);
        message.put("from", caller);
        tables.serverMessages.add(message);
        return Envelope.ok("发送成功！", null);
    }

    public JSONObject showPushTags(ApiRequest request) {
        String caller = ChatTables.caller(request);
        JSONArray tags = new JSONArray();
        for (ChatTables.Group group : tables.groups.values()) {
            if (caller != null && group.members.containsKey(caller)) tags.add(group.code);
        }
        return Envelope.ok(tags);
    }
}
