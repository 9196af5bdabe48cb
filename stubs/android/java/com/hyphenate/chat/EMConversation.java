// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The messages one user has with one peer, group or room, kept in memory by {@link EMChatServer}.
 */
public class EMConversation {

    public enum EMConversationType {
        Chat, GroupChat, ChatRoom, DiscussionGroup, HelpDesk
    }

    private final EMConversationType type;

    /**
     * In the order stored.
     */
    private final List<EMMessage> messages = new ArrayList<>();

    private String extField = "";

    EMConversation(EMConversationType type) {
        this.type = type;
    }

    public static EMConversationType msgType2ConversationType(String username, EMMessage.ChatType type) {
        if (type == EMMessage.ChatType.GroupChat) {
            return EMConversationType.GroupChat;
        } else if (type == EMMessage.ChatType.ChatRoom) {
            return EMConversationType.ChatRoom;
        }
        return EMConversationType.Chat;
    }

    public EMConversationType getType() {
        return type;
    }

    /**
     * Free text kept with the conversation; "" until set.
     */
    public synchronized String getExtField() {
        return extField;
    }

    public synchronized void setExtField(String extField) {
        this.extField = EMMessageBody.text(extField);
    }

    /**
     * Received messages not yet marked read.
     */
    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.isUnread() && message.direct() == EMMessage.Direct.RECEIVE) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.setUnread(false);
        }
    }

    public synchronized void markMessageAsRead(String messageId) {
        EMMessage message = find(messageId);
        if (message != null) {
            message.setUnread(false);
        }
    }

    /**
     * The message with this id, or null; marks it read when markAsRead.
     */
    public synchronized EMMessage getMessage(String messageId, boolean markAsRead) {
        EMMessage message = find(messageId);
        if (message != null && markAsRead) {
            message.setUnread(false);
        }
        return message;
    }

    /**
     * Up to pageSize messages older than startMsgId (the latest ones when startMsgId is empty), oldest first; empty
     * when startMsgId is not in this conversation.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        List<EMMessage> sorted = sorted();
        int end = sorted.size();
        if (startMsgId != null && !startMsgId.isEmpty()) {
            end = sorted.indexOf(find(startMsgId));
        }
        if (end < 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(sorted.subList(Math.max(0, end - pageSize), end));
    }

    public synchronized void removeMessage(String messageId) {
        EMMessage message = find(messageId);
        if (message != null) {
            messages.remove(message);
        }
    }

    /**
     * Drops every message; the conversation itself stays.
     */
    public synchronized void clearAllMessages() {
        messages.clear();
    }

    /**
     * Stores the message, in place of a stored one with the same id.
     */
    synchronized void store(EMMessage message) {
        EMMessage stored = find(message.getMsgId());
        if (stored != null) {
            messages.set(messages.indexOf(stored), message);
        } else {
            messages.add(message);
        }
    }

    /**
     * Puts the message in place of the stored one with its id; false when there is none.
     */
    synchronized boolean replace(EMMessage message) {
        EMMessage stored = find(message.getMsgId());
        if (stored == null) {
            return false;
        }
        messages.set(messages.indexOf(stored), message);
        return true;
    }

    private EMMessage find(String messageId) {
        for (EMMessage message : messages) {
            if (message.getMsgId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    private List<EMMessage> sorted() {
        List<EMMessage> sorted = new ArrayList<>(messages);
        Collections.sort(sorted, new Comparator<EMMessage>() {
            @Override
            public int compare(EMMessage lhs, EMMessage rhs) {
                return Long.compare(lhs.getMsgTime(), rhs.getMsgTime());
            }
        });
        return sorted;
    }
}
