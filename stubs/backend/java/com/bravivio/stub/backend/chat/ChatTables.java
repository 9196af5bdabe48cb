package com.bravivio.stub.backend.chat;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat's tables in the backend replacement (store.module(ChatTables.class)): groups with their
 * members, contact rows (friend requests and friendships), collections, the blacklist and the
 * messages handed to the server. Users are the shared Store.accounts, by user code (the IM user
 * name). Every chat handler runs while holding this object's lock.
 */
public class ChatTables {

    /** Rows per page of every paged list */
    public static final int PAGE_SIZE = 20;

    /** Groups by code (the IM group id) */
    public final Map<String, Group> groups = new LinkedHashMap<>();

    /** Contact rows by id, oldest first */
    public final Map<Long, Contact> contacts = new LinkedHashMap<>();

    /** Collections by id, oldest first */
    public final Map<Long, Collection> collections = new LinkedHashMap<>();

    /** Blacklist rows by id */
    public final Map<Long, Black> blacks = new LinkedHashMap<>();

    /**
     * Messages handed to the server (sendMessage, sendAdminMessage, sendGroupRemoveUser), as
     * posted, with the path under "path" and the sender under "from".
     */
    public final List<JSONObject> serverMessages = new ArrayList<>();

    /**
     * 群组
     */
    public static class Group {
        public long id;
        public String code;
        public String name;
        public String details;
        /** Path of the stored image, relative to the main URL (the app puts the main URL in front) */
        public String image;
        public String tag;
        /** Code of the owner */
        public String owner;
        /** 1 = everyone but the owner and the admins muted */
        public int state;
        public Double latitude;
        public Double longitude;
        public String address;
        public String dateTime;
        /** Members by user code, in the order they joined */
        public final Map<String, Member> members = new LinkedHashMap<>();
    }

    /**
     * 群成员
     */
    public static class Member {
        public long id;
        public String groupCode;
        public String userCode;
        /** 2 owner, 1 admin, 0 member */
        public int role;
        public String gNickName;
        public boolean mute;
        public String dateTime;
    }

    /**
     * A request of owner to add target; a friendship is one accepted row each way. markName is
     * what owner calls target.
     */
    public static class Contact {
        public long id;
        public String owner;
        public String target;
        public String markName;
        public String checkMessage;
        /** 0 pending, 1 added, 2 ignored */
        public int state;
        /** Sent by addContact (listed to the target by checkContact), not added back */
        public boolean request;
        public String dateTime;
    }

    /**
     * 收藏
     */
    public static class Collection {
        public long id;
        public String owner;
        public String targetUserCode;
        public String data;
        public String dateTime;
    }

    /**
     * userCode has blacklisted targetUserCode
     */
    public static class Black {
        public long id;
        public String userCode;
        public String targetUserCode;
    }

    /**
     * The caller: the user's code, or the recruiter's when no user is signed in (the final params
     * of the app's requests); null when neither is sent.
     */
    public static String caller(ApiRequest request) {
        String code = request.param("userCode");
        if (code == null || code.isEmpty()) {
            code = request.param("recruiterCode");
        }
        return code == null || code.isEmpty() ? null : code;
    }

    /**
     * The values of the indexed params name[0], name[1], … in order.
     */
    public static List<String> indexed(ApiRequest request, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; request.param(name + "[" + i + "]") != null; i++) {
            values.add(request.param(name + "[" + i + "]"));
        }
        return values;
    }

    /**
     * The int param, or def when absent or not a number.
     */
    public static int intParam(ApiRequest request, String name, int def) {
        try {
            return Integer.parseInt(request.param(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * One page (1-based, PAGE_SIZE rows) of a list.
     */
    public static <T> List<T> page(List<T> rows, int page) {
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        if (from >= rows.size()) return new ArrayList<>();
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
    }

    /**
     * The display name of an account of either role.
     */
    public static String accountName(JSONObject account) {
        String name = account.getString("userName");
        return name != null ? name : account.getString("recruiterName");
    }

    /**
     * The head image of an account of either role.
     */
    public static String accountHead(JSONObject account) {
        String head = account.getString("userHeadImg");
        return head != null ? head : account.getString("recruiterHeadImg");
    }

    /**
     * The accepted contact row of owner for target, or null.
     */
    public Contact friend(String owner, String target) {
        for (Contact contact : contacts.values()) {
            if (contact.state == 1 && contact.owner.equals(owner) && contact.target.equals(target)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * A user as EUserEntity reads it, seen by viewer (mark name and contact row of viewer), with
     * the member fields when member is given; null for an unknown code.
     */
    public JSONObject user(Store store, String code, String viewer, Member member) {
        JSONObject account = store.accounts.get(code);
        if (account == null) return null;
        JSONObject user = new JSONObject();
        user.put("userCode", code);
        user.put("userNickName", accountName(account));
        user.put("userHeadImg", accountHead(account));
        Contact contact = viewer == null ? null : friend(viewer, code);
        if (contact != null) {
            user.put("markName", contact.markName);
            JSONObject contactJson = new JSONObject();
            contactJson.put("contactId", contact.id);
            contactJson.put("contactState", contact.state);
            contactJson.put("markName", contact.markName);
            user.put("contact", contactJson);
        }
        if (member != null) {
            user.put("cgroupCode", member.groupCode);
            user.put("memberId", member.id);
            user.put("memberDateTime", member.dateTime);
            user.put("userGNickName", member.gNickName);
            user.put("userGRole", member.role);
            user.put("userGState", member.mute ? 1 : 0);
        }
        return user;
    }
}
