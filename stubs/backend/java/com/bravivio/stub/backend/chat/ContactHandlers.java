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
 * Friends: contact/addContact, agreeContact, missContact, deleteContact, setContactState,
 * showContact, checkContact, countUnread. A request is a row requester → target; accepting it
 * adds the row back, so a friendship is one accepted row each way.
 */
public class ContactHandlers {

    private final Store store;

    private final ChatTables tables;

    public ContactHandlers(Store store, ChatTables tables) {
        this.store = store;
        this.tables = tables;
    }

    /**
     * pUserCode (the requester, else the caller), sUserCode, markName, checkMessage; contactState=1
     * adds the friend at once, otherwise the request waits for sUserCode.
     */
    public JSONObject addContact(ApiRequest request) {
        String owner = request.param("pUserCode");
        if (owner == null || owner.isEmpty()) owner = ChatTables.caller(request);
        String target = request.param("sUserCode");
        if (owner == null || !store.accounts.containsKey(owner)) return Envelope.fail("请先登录！");
        if (target == null || !store.accounts.containsKey(target)) return Envelope.fail("该用户不存在！");
        if (owner.equals(target)) return Envelope.fail("不能添加自己为好友！");
        if (tables.friend(owner, target) != null) return Envelope.fail("对方已是您的好友！");
        boolean agree = ChatTables.intParam(request, "contactState", 0) == 1;
        ChatTables.Contact contact = null;
        for (ChatTables.Contact row : tables.contacts.values()) {
            if (row.state == 0 && row.owner.equals(owner) && row.target.equals(target)) contact = row;
        }
        if (contact == null) {
            contact = newContact(owner, target);
            contact.request = true;
        }
        contact.markName = request.param("markName");
        contact.checkMessage = request.param("checkMessage");
        contact.dateTime = ChatTables.now();
        if (agree) {
            contact.state = 1;
            addBack(contact, null);
            return Envelope.ok("添加成功！", contact.id);
        }
        return Envelope.ok("好友申请已发送，请等待对方验证！", contact.id);
    }

    /**
     * contactId (a request to the caller), markName: the request is accepted and the requester
     * is added back under markName.
     */
    public JSONObject agreeContact(ApiRequest request) {
        ChatTables.Contact contact = received(request);
        if (contact == null) return Envelope.fail("好友申请不存在！");
        if (contact.state == 1) return Envelope.fail("已添加过该好友！");
        contact.state = 1;
        addBack(contact, request.param("markName"));
        return Envelope.ok("添加成功！", contact.id);
    }

    /**
     * contactId (a request to the caller): ignored.
     */
    public JSONObject missContact(ApiRequest request) {
        ChatTables.Contact contact = received(request);
        if (contact == null) return Envelope.fail("好友申请不存在！");
        if (contact.state == 1) return Envelope.fail("已添加过该好友！");
        contact.state = 2;
        return Envelope.ok("已忽略！", contact.id);
    }

    /**
     * targetUserCode: the friendship ends both ways.
     */
    public JSONObject deleteContact(ApiRequest request) {
        String caller = ChatTables.caller(request);
        String target = request.param("targetUserCode");
        if (caller == null || tables.friend(caller, target) == null) return Envelope.fail("对方不是您的好友！");
        List<Long> ids = new ArrayList<>();
        for (ChatTables.Contact row : tables.contacts.values()) {
            if ((row.owner.equals(caller) && row.target.equals(target)) || (row.owner.equals(target) && row.target.equals(caller))) {
                ids.add(row.id);
            }
        }
        tables.contacts.keySet().removeAll(ids);
        return Envelope.ok("删除成功！", null);
    }

    /**
     * contactId (-1 when unknown), contactState (absent = unchanged), targetUserCode, markName: sets
     * what the caller calls targetUserCode; a user who is not yet a friend is added as one.
     */
    public JSONObject setContactState(ApiRequest request) {
        String caller = ChatTables.caller(request);
        String target = request.param("targetUserCode");
        if (caller == null) return Envelope.fail("请先登录！");
        ChatTables.Contact contact = tables.contacts.get((long) ChatTables.intParam(request, "contactId", -1));
        if (contact == null || !contact.owner.equals(caller)) {
            contact = tables.friend(caller, target);
        }
        if (contact == null) {
            if (target == null || !store.accounts.containsKey(target) || target.equals(caller)) return Envelope.fail("该用户不存在！");
            contact = newContact(caller, target);
            contact.state = 1;
            contact.dateTime = ChatTables.now();
            addBack(contact, null);
        }
        if (request.param("contactState") != null) {
            contact.state = ChatTables.intParam(request, "contactState", contact.state);
        }
        if (request.param("markName") != null) {
            contact.markName = request.param("markName");
        }
        return Envelope.ok("设置成功！", contact.id);
    }

    /**
     * page, searchKey (name, mark name or code), cgroupCode (friends not yet in that group):
     * the caller's friends, one EContactEntity each (sUser = the friend).
     */
    public JSONObject showContact(ApiRequest request) {
        String caller = ChatTables.caller(request);
        String searchKey = request.param("searchKey");
        ChatTables.Group group = request.param("cgroupCode") == null ? null : tables.groups.get(request.param("cgroupCode"));
        List<JSONObject> rows = new ArrayList<>();
        for (ChatTables.Contact contact : tables.contacts.values()) {
            if (contact.state != 1 || !contact.owner.equals(caller)) continue;
            if (group != null && group.members.containsKey(contact.target)) continue;
            JSONObject row = contactJson(contact, caller);
            if (row == null) continue;
            if (searchKey != null && !searchKey.isEmpty()) {
                String name = row.getJSONObject("sUser").getString("userNickName");
                if (!contact.target.contains(searchKey) && (name == null || !name.contains(searchKey))
                        && (contact.markName == null || !contact.markName.contains(searchKey))) {
                    continue;
                }
            }
            rows.add(row);
        }
        return Envelope.ok(new JSONArray(new ArrayList<Object>(ChatTables.page(rows, ChatTables.intParam(request, "page", 1)))));
    }

    /**
     * The requests sent to the caller, newest first (pUser = the requester).
     */
    public JSONObject checkContact(ApiRequest request) {
        String caller = ChatTables.caller(request);
        List<Object> rows = new ArrayList<>();
        for (ChatTables.Contact contact : tables.contacts.values()) {
            if (!contact.request || !contact.target.equals(caller)) continue;
            JSONObject row = contactJson(contact, caller);
            if (row != null) rows.add(row);
        }
        Collections.reverse(rows);
        return Envelope.ok(new JSONArray(rows));
    }

    /**
     * Requests waiting for the caller, under "W0" (the key ERequestHelper.refreshUnRead reads).
     */
    public JSONObject countUnread(ApiRequest request) {
        String caller = ChatTables.caller(request);
        int count = 0;
        for (ChatTables.Contact contact : tables.contacts.values()) {
            if (contact.request && contact.state == 0 && contact.target.equals(caller)) count++;
        }
        JSONObject data = new JSONObject();
        data.put("W0", count);
        return Envelope.ok(data);
    }

    private ChatTables.Contact received(ApiRequest request) {
        ChatTables.Contact contact = tables.contacts.get((long) ChatTables.intParam(request, "contactId", -1));
        String caller = ChatTables.caller(request);
        return contact == null || !contact.request || !contact.target.equals(caller) ? null : contact;
    }

    private ChatTables.Contact newContact(String owner, String target) {
        ChatTables.Contact contact = new ChatTables.Contact();
        contact.id = store.nextId();
        contact.owner = owner;
        contact.target = target;
        tables.contacts.put(contact.id, contact);
        return contact;
    }

    /**
     * The accepted row back from the request's target to its requester.
     */
    private void addBack(ChatTables.Contact request, String markName) {
        ChatTables.Contact back = tables.friend(request.target, request.owner);
        if (back == null) {
            back = newContact(request.target, request.owner);
            back.state = 1;
            back.dateTime = ChatTables.now();
        }
        if (markName != null) {
            back.markName = markName;
        }
    }

    private JSONObject contactJson(ChatTables.Contact contact, String viewer) {
        JSONObject pUser = tables.user(store, contact.owner, viewer, null);
        JSONObject sUser = tables.user(store, contact.target, viewer, null);
        if (pUser == null || sUser == null) return null;
        String name = contact.markName != null && !contact.markName.isEmpty() ? contact.markName : sUser.getString("userNickName");
        JSONObject row = new JSONObject();
        row.put("contactId", contact.id);
        row.put("contactState", contact.state);
        row.put("contactDateTime", contact.dateTime);
        row.put("checkMessage", contact.checkMessage);
        row.put("markName", contact.markName);
        row.put("markNameLetter", name);
        row.put("pUser", pUser);
        row.put("sUser", sUser);
        return row;
    }
}
