package com.bravivio.stub.backend.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The caller's collected messages: collection/addCollection, deleteCollection, showCollection.
 */
public class CollectionHandlers {

    private final Store store;

    private final ChatTables tables;

    public CollectionHandlers(Store store, ChatTables tables) {
        this.store = store;
        this.tables = tables;
    }

    /**
     * targetUserCode (the conversation), collectionData (the message as EMessageEntity JSON).
     */
    public JSONObject add(ApiRequest request) {
        String caller = ChatTables.caller(request);
        if (caller == null) return Envelope.fail("请先登录！");
        String data = request.param("collectionData");
        if (data == null || data.isEmpty()) return Envelope.fail("收藏内容不可为空！");
        ChatTables.Collection collection = new ChatTables.Collection();
        collection.id = store.nextId();
        collection.owner = caller;
        collection.targetUserCode = request.param("targetUserCode");
        collection.data = data;
        collection.dateTime = ChatTables.now();
        tables.collections.put(collection.id, collection);
        return Envelope.ok("收藏成功！", collection.id);
    }

    /**
     * collectionId[i]: the caller's collections with those ids are deleted.
     */
    public JSONObject delete(ApiRequest request) {
        String caller = ChatTables.caller(request);
        int count = 0;
        for (String id : ChatTables.indexed(request, "collectionId")) {
            ChatTables.Collection collection = tables.collections.get(Long.valueOf(id));
            if (collection != null && collection.owner.equals(caller)) {
                tables.collections.remove(collection.id);
                count++;
            }
        }
        if (count == 0) return Envelope.fail("收藏不存在！");
        return Envelope.ok("删除成功！", count);
    }

    /**
     * page: the caller's collections, newest first (ECollectionEntity).
     */
    public JSONObject list(ApiRequest request) {
        String caller = ChatTables.caller(request);
        List<Object> rows = new ArrayList<>();
        for (ChatTables.Collection collection : tables.collections.values()) {
            if (!collection.owner.equals(caller)) continue;
            JSONObject row = new JSONObject();
            row.put("collectionId", collection.id);
            row.put("collectionData", collection.data);
            row.put("collectionDateTime", collection.dateTime);
            row.put("targetUserCode", collection.targetUserCode);
            rows.add(row);
        }
        Collections.reverse(rows);
        return Envelope.ok(new JSONArray(ChatTables.page(rows, ChatTables.intParam(request, "page", 1))));
    }
}
