package com.bravivio.stub.backend.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;
import com.hyphenate.chat.EMChatServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Group chats: chat/group/addGroup, deleteGroup, updateGroup, updateGNickName, addGroupUser,
 * removeGroupUser, addAnim, removeAnim, addMute, removeMute, checkMute, showAdminUser,
 * showMuteUser, showGroupUsers, showGroupDetails, showAllGroup, showRoundGroup, countGroupUser.
 * Roles: 2 owner, 1 admin, 0 member. Membership changes are registered with the chat server
 * replacement (EMChatServer.setGroupMembers), as the backend registers them with the IM server.
 */
public class GroupHandlers {

    private final Store store;

    private final ChatTables tables;

    public GroupHandlers(Store store, ChatTables tables) {
        this.store = store;
        this.tables = tables;
    }

    /**
     * cgroupName, cgroupDetails, cgroupTag, cgroupMembers[i], the file cgroupImage and an optional
     * place: a new group owned by the caller with those members.
     */
    public JSONObject addGroup(ApiRequest request) {
        String caller = ChatTables.caller(request);
        if (caller == null || !store.accounts.containsKey(caller)) return Envelope.fail("请先登录！");
        String name = request.param("cgroupName");
        if (name == null || name.isEmpty()) return Envelope.fail("请输入群名称！");
        ChatTables.Group group = new ChatTables.Group();
        group.id = store.nextId();
        group.code = "G" + group.id;
        group.name = name;
        group.details = request.param("cgroupDetails");
        group.tag = request.param("cgroupTag");
        group.owner = caller;
        group.dateTime = ChatTables.now();
        group.image = image(request);
        if (request.param("cgroupLatitude") != null && request.param("cgroupLongitude") != null) {
            group.latitude = Double.valueOf(request.param("cgroupLatitude"));
            group.longitude = Double.valueOf(request.param("cgroupLongitude"));
            group.address = request.param("cgroupAddress");
        }
        addMember(group, caller, 2);
        for (String code : ChatTables.indexed(request, "cgroupMembers")) {
            if (store.accounts.containsKey(code)) addMember(group, code, 0);
        }
        tables.groups.put(group.code, group);
        syncMembers(group);
        return Envelope.ok("群组创建成功！", groupJson(group, caller, false));
    }

    /**
     * cgroupCode: the owner dissolves the group.
     */
    public JSONObject deleteGroup(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        if (!group.owner.equals(ChatTables.caller(request))) return Envelope.fail("只有群主可以解散本群！");
        tables.groups.remove(group.code);
        group.members.clear();
        syncMembers(group);
        return Envelope.ok("群组已解散！", null);
    }

    /**
     * cgroupCode and what is sent of cgroupName, cgroupDetails, the file cgroupImage, cgroupState:
     * the owner changes them; an admin may change only cgroupState (all muted).
     */
    public JSONObject updateGroup(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        int role = role(group, ChatTables.caller(request));
        boolean owner = role == 2;
        if (!owner && (role != 1 || request.param("cgroupName") != null || request.param("cgroupDetails") != null
                || request.file("cgroupImage") != null)) {
            return Envelope.fail("您没有权限修改群信息！");
        }
        if (request.param("cgroupName") != null) group.name = request.param("cgroupName");
        if (request.param("cgroupDetails") != null) group.details = request.param("cgroupDetails");
        if (request.file("cgroupImage") != null) group.image = image(request);
        if (request.param("cgroupState") != null) group.state = ChatTables.intParam(request, "cgroupState", group.state);
        return Envelope.ok("修改成功！", groupJson(group, ChatTables.caller(request), false));
    }

    /**
     * cgroupCode, userGNickName: the caller's nickname in the group.
     */
    public JSONObject updateGNickName(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        ChatTables.Member member = group == null ? null : group.members.get(ChatTables.caller(request));
        if (member == null) return Envelope.fail("您已不在该群中！");
        member.gNickName = request.param("userGNickName");
        return Envelope.ok("修改成功！", null);
    }

    /**
     * cgroupCode, cgroupMembers[i]: any member adds users to the group.
     */
    public JSONObject addGroupUser(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        if (role(group, ChatTables.caller(request)) < 0) return Envelope.fail("您已不在该群中！");
        for (String code : ChatTables.indexed(request, "cgroupMembers")) {
            if (store.accounts.containsKey(code) && !group.members.containsKey(code)) addMember(group, code, 0);
        }
        syncMembers(group);
        return Envelope.ok("添加成功！", group.members.size());
    }

    /**
     * cgroupCode, cgroupMembers[i]: the owner or an admin removes members (never the owner; an
     * admin only plain members); anyone but the owner may remove themselves (leave).
     */
    public JSONObject removeGroupUser(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        String caller = ChatTables.caller(request);
        int callerRole = role(group, caller);
        for (String code : ChatTables.indexed(request, "cgroupMembers")) {
            int role = role(group, code);
            if (role < 0) continue;
            if (role == 2) return Envelope.fail("群主不能退出或被移出群组！");
            if (!code.equals(caller) && callerRole <= role) return Envelope.fail("您没有权限移除该成员！");
        }
        group.members.keySet().removeAll(ChatTables.indexed(request, "cgroupMembers"));
        syncMembers(group);
        return Envelope.ok("移除成功！", group.members.size());
    }

    /**
     * cgroupCode, cgroupMembers[i]: the owner makes members admins.
     */
    public JSONObject addAdmin(ApiRequest request) {
        return setRole(request, 1);
    }

    /**
     * cgroupCode, cgroupMembers[i]: the owner makes admins plain members again.
     */
    public JSONObject removeAdmin(ApiRequest request) {
        return setRole(request, 0);
    }

    private JSONObject setRole(ApiRequest request, int newRole) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        if (role(group, ChatTables.caller(request)) != 2) return Envelope.fail("只有群主可以设置管理员！");
        for (String code : ChatTables.indexed(request, "cgroupMembers")) {
            ChatTables.Member member = group.members.get(code);
            if (member != null && member.role != 2) member.role = newRole;
        }
        return Envelope.ok("设置成功！", null);
    }

    /**
     * cgroupCode, cgroupMembers[i]: the owner or an admin mutes members below them.
     */
    public JSONObject addMute(ApiRequest request) {
        return setMute(request, true);
    }

    /**
     * cgroupCode, cgroupMembers[i]: the owner or an admin lets muted members speak again.
     */
    public JSONObject removeMute(ApiRequest request) {
        return setMute(request, false);
    }

    private JSONObject setMute(ApiRequest request, boolean mute) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        int callerRole = role(group, ChatTables.caller(request));
        if (callerRole < 1) return Envelope.fail("只有群主和管理员可以设置禁言！");
        for (String code : ChatTables.indexed(request, "cgroupMembers")) {
            ChatTables.Member member = group.members.get(code);
            if (member != null && member.role < callerRole) member.mute = mute;
        }
        return Envelope.ok("设置成功！", null);
    }

    /**
     * cgroupCode: whether the caller may not speak there (data true/false); the message is the
     * text shown over the input. Any code that is not a group answers false.
     */
    public JSONObject checkMute(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        ChatTables.Member member = group == null ? null : group.members.get(ChatTables.caller(request));
        if (member == null) return Envelope.ok("", false);
        if (member.mute) return Envelope.ok("您已被禁言！", true);
        if (group.state == 1 && member.role == 0) return Envelope.ok("全员禁言中！", true);
        return Envelope.ok("", false);
    }

    /**
     * cgroupCode: the admins (EUserEntity with the member fields).
     */
    public JSONObject showAdminUser(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        List<Object> users = new ArrayList<>();
        for (ChatTables.Member member : group.members.values()) {
            if (member.role == 1) addUser(users, member, ChatTables.caller(request));
        }
        return Envelope.ok(new JSONArray(users));
    }

    /**
     * cgroupCode: the muted members.
     */
    public JSONObject showMuteUser(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        List<Object> users = new ArrayList<>();
        for (ChatTables.Member member : group.members.values()) {
            if (member.mute) addUser(users, member, ChatTables.caller(request));
        }
        return Envelope.ok(new JSONArray(users));
    }

    /**
     * cgroupCode, page, searchKey: the members, owner first, then admins, then in joining order.
     */
    public JSONObject showGroupUsers(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        String searchKey = request.param("searchKey");
        List<Object> users = new ArrayList<>();
        for (ChatTables.Member member : sortedMembers(group)) {
            JSONObject user = tables.user(store, member.userCode, ChatTables.caller(request), member);
            if (user == null) continue;
            if (searchKey != null && !searchKey.isEmpty() && !member.userCode.contains(searchKey)
                    && !String.valueOf(user.getString("userNickName")).contains(searchKey)
                    && !String.valueOf(member.gNickName).contains(searchKey)) {
                continue;
            }
            users.add(user);
        }
        return Envelope.ok(new JSONArray(ChatTables.page(users, ChatTables.intParam(request, "page", 1))));
    }

    /**
     * cgroupCode: the group as EChatGroupEntity reads it, seen by the caller, with its first
     * members.
     */
    public JSONObject showGroupDetails(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("cgroupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        return Envelope.ok(groupJson(group, ChatTables.caller(request), true));
    }

    /**
     * groupTag (optional): the groups of the caller, those they own first.
     */
    public JSONObject showAllGroup(ApiRequest request) {
        final String caller = ChatTables.caller(request);
        String tag = request.param("groupTag");
        List<ChatTables.Group> groups = new ArrayList<>();
        for (ChatTables.Group group : tables.groups.values()) {
            if (caller == null || !group.members.containsKey(caller)) continue;
            if (tag != null && !tag.isEmpty() && !tag.equals(group.tag)) continue;
            groups.add(group);
        }
        Collections.sort(groups, new Comparator<ChatTables.Group>() {
            @Override
            public int compare(ChatTables.Group a, ChatTables.Group b) {
                return Boolean.compare(!a.owner.equals(caller), !b.owner.equals(caller));
            }
        });
        JSONArray list = new JSONArray();
        for (ChatTables.Group group : groups) {
            list.add(groupJson(group, caller, false));
        }
        return Envelope.ok(list);
    }

    /**
     * latitude, longitude: the groups that have a place, nearest first.
     */
    public JSONObject showRoundGroup(ApiRequest request) {
        final double latitude = Double.parseDouble(request.param("latitude"));
        final double longitude = Double.parseDouble(request.param("longitude"));
        List<ChatTables.Group> groups = new ArrayList<>();
        for (ChatTables.Group group : tables.groups.values()) {
            if (group.latitude != null) groups.add(group);
        }
        Collections.sort(groups, new Comparator<ChatTables.Group>() {
            @Override
            public int compare(ChatTables.Group a, ChatTables.Group b) {
                return Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
            }
        });
        JSONArray list = new JSONArray();
        for (ChatTables.Group group : groups) {
            list.add(groupJson(group, ChatTables.caller(request), false));
        }
        return Envelope.ok(list);
    }

    /**
     * groupCode: the number of members.
     */
    public JSONObject countGroupUser(ApiRequest request) {
        ChatTables.Group group = tables.groups.get(request.param("groupCode"));
        if (group == null) return Envelope.fail("该群已解散！");
        return Envelope.ok(group.members.size());
    }

    private static double distance(ChatTables.Group group, double latitude, double longitude) {
        double dLat = group.latitude - latitude;
        double dLng = group.longitude - longitude;
        return dLat * dLat + dLng * dLng;
    }

    private static void syncMembers(ChatTables.Group group) {
        EMChatServer.getInstance().setGroupMembers(group.code, new ArrayList<>(group.members.keySet()));
    }

    private String image(ApiRequest request) {
        Store.StoredFile file = request.file("cgroupImage");
        return file == null ? null : store.putFile(file.name, file.contentType, file.bytes);
    }

    private void addMember(ChatTables.Group group, String code, int role) {
        ChatTables.Member member = new ChatTables.Member();
        member.id = store.nextId();
        member.groupCode = group.code;
        member.userCode = code;
        member.role = role;
        member.dateTime = ChatTables.now();
        group.members.put(code, member);
    }

    /**
     * The caller's role in the group, -1 when not a member.
     */
    private static int role(ChatTables.Group group, String code) {
        ChatTables.Member member = code == null ? null : group.members.get(code);
        return member == null ? -1 : member.role;
    }

    private static List<ChatTables.Member> sortedMembers(ChatTables.Group group) {
        List<ChatTables.Member> members = new ArrayList<>(group.members.values());
        Collections.sort(members, new Comparator<ChatTables.Member>() {
            @Override
            public int compare(ChatTables.Member a, ChatTables.Member b) {
                return b.role - a.role;
            }
        });
        return members;
    }

    private void addUser(List<Object> users, ChatTables.Member member, String viewer) {
        JSONObject user = tables.user(store, member.userCode, viewer, member);
        if (user != null) users.add(user);
    }

    /**
     * EChatGroupEntity: the group fields, userCode = the owner, the counts and the caller's
     * standing; with details the first PAGE_SIZE members (joinGroup) and the caller (currUser).
     */
    private JSONObject groupJson(ChatTables.Group group, String caller, boolean details) {
        JSONObject json = new JSONObject();
        json.put("cgroupId", group.id);
        json.put("cgroupCode", group.code);
        json.put("cgroupName", group.name);
        json.put("cgroupDetails", group.details);
        json.put("cgroupImage", group.image);
        json.put("cgroupTag", group.tag);
        json.put("cgroupState", group.state);
        json.put("cgroupDateTime", group.dateTime);
        json.put("cgroupLatitude", group.latitude);
        json.put("cgroupLongitude", group.longitude);
        json.put("cgroupAddress", group.address);
        json.put("cgroupCount", group.members.size());
        json.put("countUser", group.members.size());
        int countAdmin = 0;
        int countMute = 0;
        for (ChatTables.Member member : group.members.values()) {
            if (member.role == 1) countAdmin++;
            if (member.mute) countMute++;
        }
        json.put("countAdmin", countAdmin);
        json.put("countMute", countMute);
        json.put("userCode", group.owner);
        JSONObject ownerAccount = store.accounts.get(group.owner);
        if (ownerAccount != null) {
            json.put("userNickName", ChatTables.accountName(ownerAccount));
            json.put("userHeadImg", ChatTables.accountHead(ownerAccount));
        }
        json.put("joined", role(group, caller) >= 0);
        json.put("admin", role(group, caller) == 1);
        if (details) {
            List<Object> members = new ArrayList<>();
            for (ChatTables.Member member : sortedMembers(group)) {
                addUser(members, member, caller);
            }
            json.put("joinGroup", new JSONArray(ChatTables.page(members, 1)));
            ChatTables.Member member = caller == null ? null : group.members.get(caller);
            if (member != null) {
                json.put("currUser", tables.user(store, caller, caller, member));
            }
        }
        return json;
    }
}
