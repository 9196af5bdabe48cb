package com.bravivio.stub.backend.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

import java.util.ArrayList;
import java.util.List;

/**
 * The blacklist: mobile/blacklist/addFinalBlackList, deleteFinalBlackList, removeBlack, showBlack.
 * A user on someone's blacklist may not chat with them (user/checkTarget).
 */
public class BlackHandlers {

    private final Store store;

    private final ChatTables tables;

    public BlackHandlers(Store store, ChatTables tables) {
        this.store = store;
        this.tables = tables;
    }

    /**
     * userCode (else the caller), targetUserCode → EBlackEntity.
     */
    public JSONObject add(ApiRequest request) {
        String user = request.param("userCode");
        if (user == null || user.isEmpty()) user = ChatTables.caller(request);
        String target = request.param("targetUserCode");
        if (user == null) return Envelope.fail("请先登录！");
        if (target == null || !store.accounts.containsKey(target) || target.equals(user)) return Envelope.fail("该用户不存在！");
        ChatTables.Black black = find(user, target);
        if (black == null) {
            black = new ChatTables.Black();
            black.id = store.nextId();
            black.userCode = user;
            black.targetUserCode = target;
            tables.blacks.put(black.id, black);
        }
        return Envelope.ok("已加入黑名单！", json(black));
    }

    /**
     * blackId: one of the caller's rows is removed.
     */
    public JSONObject delete(ApiRequest request) {
        ChatTables.Black black = tables.blacks.get((long) ChatTables.intParam(request, "blackId", -1));
        if (black == null || !black.userCode.equals(ChatTables.caller(request))) return Envelope.fail("该用户不在黑名单中！");
        tables.blacks.remove(black.id);
        return Envelope.ok("移出成功！", null);
    }

    /**
     * targetUserCode, userCoe (the key ERequestHelper.removeBlack posts; else the caller).
     */
    public JSONObject remove(ApiRequest request) {
        String user = request.param("userCoe");
        if (user == null || user.isEmpty()) user = ChatTables.caller(request);
        ChatTables.Black black = user == null ? null : find(user, request.param("targetUserCode"));
        if (black == null) return Envelope.fail("该用户不在黑名单中！");
        tables.blacks.remove(black.id);
        return Envelope.ok("移出成功！", null);
    }

    /**
     * page: the caller's blacklist.
     */
    public JSONObject show(ApiRequest request) {
        String caller = ChatTables.caller(request);
        List<Object> rows = new ArrayList<>();
        for (ChatTables.Black black : tables.blacks.values()) {
            if (black.userCode.equals(caller) && store.accounts.containsKey(black.targetUserCode)) rows.add(json(black));
        }
        return Envelope.ok(new JSONArray(ChatTables.page(rows, ChatTables.intParam(request, "page", 1))));
    }

    private ChatTables.Black find(String user, String target) {
        for (ChatTables.Black black : tables.blacks.values()) {
            if (black.userCode.equals(user) && black.targetUserCode.equals(target)) return black;
        }
        return null;
    }

    private JSONObject json(ChatTables.Black black) {
        JSONObject row = new JSONObject();
        row.put("blackId", black.id);
        row.put("targetUser", tables.user(store, black.targetUserCode, black.userCode, null));
        return row;
    }
}
