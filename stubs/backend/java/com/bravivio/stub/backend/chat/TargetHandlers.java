package com.bravivio.stub.backend.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

/**
 * Chat targets (users and groups as the chat shows them): user/showTargets, user/checkTarget,
 * user/showUserInfo.
 */
public class TargetHandlers {

    private final Store store;

    private final ChatTables tables;

    public TargetHandlers(Store store, ChatTables tables) {
        this.store = store;
        this.tables = tables;
    }

    /**
     * code[i] (users or groups) → ETargetEntity list seen by the caller; unknown codes are left
     * out, so a code the server doesn't know answers an empty list. With conversationId a group,
     * a member's group nickname names the user there.
     */
    public JSONObject showTargets(ApiRequest request) {
        String caller = ChatTables.caller(request);
        ChatTables.Group conversationGroup = request.param("conversationId") == null ? null
                : tables.groups.get(request.param("conversationId"));
        JSONArray targets = new JSONArray();
        for (String code : ChatTables.indexed(request, "code")) {
            ChatTables.Group group = tables.groups.get(code);
            JSONObject target = group != null ? groupTarget(group, caller)
                    : userTarget(code, caller, conversationGroup);
            if (target != null) {
                targets.add(target);
            }
        }
        return Envelope.ok(targets);
    }

    private JSONObject groupTarget(ChatTables.Group group, String caller) {
        ChatTables.Member member = caller == null ? null : group.members.get(caller);
        JSONObject target = new JSONObject();
        target.put("code", group.code);
        target.put("name", group.name);
        target.put("headImg", group.image);
        target.put("type", 1);
        target.put("group", true);
        target.put("countUser", group.members.size());
        target.put("owner", member != null && member.role == 2);
        target.put("manager", member != null && member.role == 1);
        target.put("mute", member != null && (member.mute || (group.state == 1 && member.role == 0)));
        target.put("removed", member == null);
        target.put("nick", false);
        target.put("server", false);
        return target;
    }

    private JSONObject userTarget(String code, String caller, ChatTables.Group conversationGroup) {
        JSONObject account = store.accounts.get(code);
        if (account == null) return null;
        String name = ChatTables.accountName(account);
        ChatTables.Member member = conversationGroup == null ? null : conversationGroup.members.get(code);
        if (member != null && member.gNickName != null && !member.gNickName.isEmpty()) {
            name = member.gNickName;
        }
        ChatTables.Contact contact = caller == null ? null : tables.friend(caller, code);
        if (contact != null && contact.markName != null && !contact.markName.isEmpty()) {
            name = contact.markName;
        }
        JSONObject target = new JSONObject();
        target.put("code", code);
        target.put("name", name);
        target.put("headImg", ChatTables.accountHead(account));
        target.put("type", 0);
        target.put("group", false);
        target.put("countUser", 1);
        return target;
    }

    /**
     * targetCode, type (1 group, 0 user): fails with the reason when the caller may not chat there
     * (group gone or left, user unknown or has blacklisted the caller).
     */
    public JSONObject checkTarget(ApiRequest request) {
        String caller = ChatTables.caller(request);
        String code = request.param("targetCode");
        if (ChatTables.intParam(request, "type", 0) == 1) {
            ChatTables.Group group = tables.groups.get(code);
            if (group == null) return Envelope.fail("该群已解散！");
            if (caller == null || !group.members.containsKey(caller)) return Envelope.fail("您已不在该群中！");
            return Envelope.ok(true);
        }
        if (code == null || !store.accounts.containsKey(code)) return Envelope.fail("该用户不存在！");
        for (ChatTables.Black black : tables.blacks.values()) {
            if (black.userCode.equals(code) && black.targetUserCode.equals(caller)) {
                return Envelope.fail("对方已将您加入黑名单，无法发送消息！");
            }
        }
        return Envelope.ok(true);
    }

    /**
     * targetUserCode → EUserEntity seen by the caller (mark name, contact row).
     */
    public JSONObject showUserInfo(ApiRequest request) {
        JSONObject user = tables.user(store, request.param("targetUserCode"), ChatTables.caller(request), null);
        if (user == null) return Envelope.fail("该用户不存在！");
        return Envelope.ok(user);
    }
}
