// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the Hyphenate chat server for every EMClient user of this process: it keeps each user's conversations in
 * memory and carries a sent message into the store of each receiver (the peer of a one-to-one chat; the other members
 * of a group or room). A receiver who is the logged-in user is told at once through the message listeners; any other
 * receiver is told when next logging in. CMD messages are never stored, only told.
 * Group members are the users named by {@link #setGroupMembers} plus every user who has sent to the group.
 * A new Application (EMClient.init) starts with an empty server.
 */
public class EMChatServer {

    private static final EMChatServer INSTANCE = new EMChatServer();

    /**
     * user name → (conversation id → conversation)
     */
    private final Map<String, Map<String, EMConversation>> stores = new HashMap<>();

    /**
     * user name → messages that reached the user while not logged in, not yet told
     */
    private final Map<String, List<EMMessage>> untold = new HashMap<>();

    /**
     * group or room id → member user names
     */
    private final Map<String, Set<String>> groupMembers = new HashMap<>();

    private EMChatServer() {
    }

    public static EMChatServer getInstance() {
        return INSTANCE;
    }

    /**
     * Sends a message as the server API does, on behalf of message.getFrom() (the app's backend uses it): no sender
     * copy is stored, and every receiver gets it, the logged-in user included.
     */
    public void sendMessage(EMMessage message) {
        deliver(message, null);
    }

    /**
     * The members of a group or room, as the app's backend registers them.
     */
    public synchronized void setGroupMembers(String groupId, Collection<String> userNames) {
        groupMembers.put(groupId, new LinkedHashSet<>(userNames));
    }

    /**
     * Stores the sender's own message in the sender's store, then delivers it.
     */
    void send(EMMessage message, String sender) {
        if (message.getType() != EMMessage.Type.CMD) {
            store(sender, message);
        }
        deliver(message, sender);
    }

    /**
     * Stores a copy for each receiver (except the sending user), then tells the logged-in one.
     */
    private void deliver(EMMessage message, String sender) {
        String current = EMClient.getInstance().loggedInUser();
        List<EMMessage> told = new ArrayList<>();
        synchronized (this) {
            for (String receiver : receivers(message, sender)) {
                EMMessage copy = message.copy();
                copy.setDirection(EMMessage.Direct.RECEIVE);
                copy.setUnread(true);
                copy.setListened(false);
                if (copy.getType() != EMMessage.Type.CMD) {
                    store(receiver, copy);
                }
                if (receiver.equals(current)) {
                    told.add(copy);
                } else {
                    untold(receiver).add(copy);
                }
            }
        }
        if (!told.isEmpty()) {
            EMClient.getInstance().chatManager().tell(told);
        }
    }

    private Set<String> receivers(EMMessage message, String sender) {
        Set<String> receivers = new LinkedHashSet<>();
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            receivers.add(message.getTo());
        } else {
            Set<String> members = groupMembers.get(message.getTo());
            if (members == null) {
                members = new LinkedHashSet<>();
                groupMembers.put(message.getTo(), members);
            }
            if (sender != null) {
                members.add(sender);
            }
            receivers.addAll(members);
        }
        receivers.remove(sender);
        receivers.remove("");
        return receivers;
    }

    private List<EMMessage> untold(String user) {
        List<EMMessage> messages = untold.get(user);
        if (messages == null) {
            messages = new ArrayList<>();
            untold.put(user, messages);
        }
        return messages;
    }

    /**
     * Takes the messages the user has not been told of yet.
     */
    synchronized List<EMMessage> takeUntold(String user) {
        List<EMMessage> messages = untold.remove(user);
        return messages == null ? new ArrayList<EMMessage>() : messages;
    }

    /**
     * The user's conversations by id (created empty).
     */
    synchronized Map<String, EMConversation> conversations(String user) {
        Map<String, EMConversation> conversations = stores.get(user);
        if (conversations == null) {
            conversations = new LinkedHashMap<>();
            stores.put(user, conversations);
        }
        return conversations;
    }

    /**
     * Stores the message in the user's conversation with its peer, group or room, creating the conversation.
     */
    synchronized void store(String user, EMMessage message) {
        String conversationId;
        if (message.getChatType() != EMMessage.ChatType.Chat || message.getFrom().equals(user)) {
            conversationId = message.getTo();
        } else if (message.getTo().equals(user)) {
            conversationId = message.getFrom();
        } else {
            conversationId = message.getTo();
        }
        Map<String, EMConversation> conversations = conversations(user);
        EMConversation conversation = conversations.get(conversationId);
        if (conversation == null) {
            conversation = new EMConversation(
                    EMConversation.msgType2ConversationType(conversationId, message.getChatType()));
            conversations.put(conversationId, conversation);
        }
        conversation.store(message);
    }

    /**
     * Forgets all users, messages and groups.
     */
    synchronized void clear() {
        stores.clear();
        untold.clear();
        groupMembers.clear();
    }
}
