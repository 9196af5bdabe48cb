package com.bravivio.stub.backend.chat;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiHandler;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;
import com.bravivio.stub.backend.handler.UploadHandler;
import com.bravivio.stub.backend.link.LinkTables;

/**
 * Registers every URL of the chat's ERequestHelper. The nine URL fields the app sets to its own
 * paths (WPApplication: "chat/…", "upload") answer under both those paths and the module's
 * defaults ("mobile/easemob/…"); the other URLs are built from the main URL at call time.
 */
public class ChatApi {

    private static final String MS = "mobile/easemob/";

    public static void register(BackendServer server) {
        final Store store = server.getStore();
        final ChatTables tables = store.module(ChatTables.class);
        TargetHandlers targets = new TargetHandlers(store, tables);
        ContactHandlers contacts = new ContactHandlers(store, tables);
        GroupHandlers groups = new GroupHandlers(store, tables);
        CollectionHandlers collections = new CollectionHandlers(store, tables);
        BlackHandlers blacks = new BlackHandlers(store, tables);
        final MessageHandlers messages = new MessageHandlers(tables);

        register(server, tables, targets::showTargets, MS + "user/showTargets", "chat/user/showTargets");
        register(server, tables, targets::checkTarget, MS + "user/checkTarget", "chat/user/checkTarget");
        register(server, tables, targets::showUserInfo, MS + "user/showUserInfo");

        register(server, tables, contacts::countUnread, MS + "contact/countUnread", "chat/contact/countUnread");
        register(server, tables, contacts::addContact, MS + "contact/addContact");
        register(server, tables, contacts::agreeContact, MS + "contact/agreeContact");
        register(server, tables, contacts::missContact, MS + "contact/missContact");
        register(server, tables, contacts::deleteContact, MS + "contact/deleteContact");
        register(server, tables, contacts::setContactState, MS + "contact/setContactState");
        register(server, tables, contacts::showContact, MS + "contact/showContact");
        register(server, tables, contacts::checkContact, MS + "contact/checkContact");

        register(server, tables, groups::checkMute, MS + "chat/group/checkMute", "chat/group/checkMute");
        register(server, tables, groups::addGroup, MS + "chat/group/addGroup");
        register(server, tables, groups::deleteGroup, MS + "chat/group/deleteGroup");
        register(server, tables, groups::updateGroup, MS + "chat/group/updateGroup");
        register(server, tables, groups::updateGNickName, MS + "chat/group/updateGNickName");
        register(server, tables, groups::addGroupUser, MS + "chat/group/addGroupUser");
        register(server, tables, groups::removeGroupUser, MS + "chat/group/removeGroupUser");
        register(server, tables, groups::addAdmin, MS + "chat/group/addAnim");
        register(server, tables, groups::removeAdmin, MS + "chat/group/removeAnim");
        register(server, tables, groups::addMute, MS + "chat/group/addMute");
        register(server, tables, groups::removeMute, MS + "chat/group/removeMute");
        register(server, tables, groups::showAdminUser, MS + "chat/group/showAdminUser");
        register(server, tables, groups::showMuteUser, MS + "chat/group/showMuteUser");
        register(server, tables, groups::showGroupUsers, MS + "chat/group/showGroupUsers");
        register(server, tables, groups::showGroupDetails, MS + "chat/group/showGroupDetails");
        register(server, tables, groups::showAllGroup, MS + "chat/group/showAllGroup");
        register(server, tables, groups::showRoundGroup, MS + "chat/group/showRoundGroup");
        register(server, tables, groups::countGroupUser, MS + "chat/group/countGroupUser");

        register(server, tables, collections::list, MS + "collection/showCollection", "chat/collection/list");
        register(server, tables, collections::delete, MS + "collection/deleteCollection", "chat/collection/delete");
        register(server, tables, collections::add, MS + "collection/addCollection", "chat/collection/add");

        register(server, tables, blacks::add, "mobile/blacklist/addFinalBlackList");
        register(server, tables, blacks::delete, "mobile/blacklist/deleteFinalBlackList");
        register(server, tables, blacks::remove, "mobile/blacklist/removeBlack");
        register(server, tables, blacks::show, "mobile/blacklist/showBlack");

        for (final String path : new String[]{"message/sendMessage", "message/sendAdminMessage", "message/sendGroupRemoveUser"}) {
            register(server, tables, new ApiHandler() {
                @Override
                public JSONObject handle(ApiRequest request) {
                    return messages.keep(path, request);
                }
            }, MS + path);
        }
        register(server, tables, messages::showPushTags, MS + "message/showPushTags");

        // "upload" is registered by BackendServer; this is the module's default upload URL.
        server.register(MS + "file/uploadFile", new UploadHandler(server, store));

        final LinkTables linkTables = store.module(LinkTables.class);
        ApiHandler checkRedState = new ApiHandler() {
            @Override
            public JSONObject handle(ApiRequest request) {
                return checkRedState(linkTables, request);
            }
        };
        server.register("mobile/bravivio/red/checkRedState", checkRedState);
        server.register("chat/red/check", checkRedState);
        server.register("mobile/link/forward/checkForwardState", new ApiHandler() {
            @Override
            public JSONObject handle(ApiRequest request) {
                return checkForwardState(linkTables, request);
            }
        });
    }

    /**
     * Each path answers with the handler while holding the chat tables' lock.
     */
    private static void register(BackendServer server, final ChatTables tables, final ApiHandler handler, String... paths) {
        for (String path : paths) {
            server.register(path, new ApiHandler() {
                @Override
                public JSONObject handle(ApiRequest request) {
                    synchronized (tables) {
                        return handler.handle(request);
                    }
                }
            });
        }
    }

    /**
     * redId → the red packet's state as the link tables hold it (0 open), its text as the message.
     */
    static JSONObject checkRedState(LinkTables linkTables, ApiRequest request) {
        synchronized (linkTables) {
            JSONObject red = linkTables.reds.get(ChatTables.intParam(request, "redId", -1));
            if (red == null) return Envelope.fail("红包不存在！");
            return Envelope.ok(red.getString("redStateStr"), red.getIntValue("redState"));
        }
    }

    /**
     * forwardId → the transfer's state (0 waiting, 1 received, 2 expired) with its text.
     */
    static JSONObject checkForwardState(LinkTables linkTables, ApiRequest request) {
        synchronized (linkTables) {
            JSONObject transfer = linkTables.transfers.get(ChatTables.intParam(request, "forwardId", -1));
            if (transfer == null) return Envelope.fail("转账不存在！");
            int state = transfer.getIntValue("forwardState");
            return Envelope.ok(state == 1 ? "已收款" : state == 2 ? "已过期" : "待收款", state);
        }
    }
}
