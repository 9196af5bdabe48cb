// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The logged-in user's conversations, sending, and the message listeners. With nobody logged in there are no
 * conversations and nothing is stored or sent.
 */
public class EMChatManager {

    private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<>();

    EMChatManager() {
    }

    /**
     * The conversation with this peer, group or room id, or null when there is none.
     */
    public EMConversation getConversation(String id) {
        String user = EMClient.getInstance().loggedInUser();
        if (user == null) {
            return null;
        }
        synchronized (EMChatServer.getInstance()) {
            return EMChatServer.getInstance().conversations(user).get(id);
        }
    }

    /**
     * A copy of the conversations by id.
     */
    public Map<String, EMConversation> getAllConversations() {
        String user = EMClient.getInstance().loggedInUser();
        if (user == null) {
            return new HashMap<>();
        }
        synchronized (EMChatServer.getInstance()) {
            return new HashMap<>(EMChatServer.getInstance().conversations(user));
        }
    }

    /**
     * Removes the conversation and its messages; false when there was none.
     */
    public boolean deleteConversation(String username, boolean deleteMessages) {
        String user = EMClient.getInstance().loggedInUser();
        if (user == null) {
            return false;
        }
        synchronized (EMChatServer.getInstance()) {
            return EMChatServer.getInstance().conversations(user).remove(username) != null;
        }
    }

    /**
     * Stores the message without sending it (in place of a stored one with the same id).
     */
    public void saveMessage(EMMessage message) {
        String user = EMClient.getInstance().loggedInUser();
        if (user != null) {
            EMChatServer.getInstance().store(user, message);
        }
    }

    /**
     * Stores the message's new state; false when the logged-in user has no message with its id.
     */
    public boolean updateMessage(EMMessage message) {
        for (EMConversation conversation : getAllConversations().values()) {
            if (conversation.replace(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the message for the logged-in user and delivers it to its receivers (see {@link EMChatServer}), then
     * tells the message's status callback: onSuccess, or onError(USER_NOT_LOGIN) with nobody logged in. Called back on
     * the caller's thread.
     */
    public void sendMessage(EMMessage message) {
        String user = EMClient.getInstance().loggedInUser();
        EMCallBack callBack = message.getMessageStatusCallback();
        if (user == null) {
            if (callBack != null) {
                callBack.onError(EMError.USER_NOT_LOGIN, "User is not logged in");
            }
            return;
        }
        EMChatServer.getInstance().send(message, user);
        if (callBack != null) {
            callBack.onSuccess();
        }
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    void clearListeners() {
        messageListeners.clear();
    }

    /**
     * Tells the listeners of messages that reached the logged-in user: CMD ones through onCmdMessageReceived, the
     * others through onMessageReceived.
     */
    void tell(List<EMMessage> messages) {
        List<EMMessage> received = new ArrayList<>();
        List<EMMessage> commands = new ArrayList<>();
        for (EMMessage message : messages) {
            (message.getType() == EMMessage.Type.CMD ? commands : received).add(message);
        }
        for (EMMessageListener listener : messageListeners) {
            if (!received.isEmpty()) {
                listener.onMessageReceived(received);
            }
            if (!commands.isEmpty()) {
                listener.onCmdMessageReceived(commands);
            }
        }
    }
}
