// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat client of this device: login, the logged-in user and the chat manager. Accounts are not checked: any
 * non-empty user name logs in, with any password, and finds the conversations it had in this process
 * ({@link EMChatServer}). Callbacks run on the caller's thread.
 */
public class EMClient {

    private static final EMClient INSTANCE = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();

    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    private Context appContext;

    private volatile String currentUser;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the client for the application. A new Application is a new process: nobody is logged in, no listener is
     * registered and the server is empty.
     */
    public synchronized void init(Context context, EMOptions options) {
        // options only name the app on the server; the in-memory server serves this app alone
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != appContext) {
            appContext = application;
            currentUser = null;
            connectionListeners.clear();
            chatManager.clearListeners();
            EMChatServer.getInstance().clear();
        }
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    /**
     * Logs the user in: onSuccess, then the connection listeners' onConnected, then the message listeners hear of the
     * messages that reached the user while logged out. Logging in again as the logged-in user succeeds; as another
     * user it fails with USER_ALREADY_LOGIN until logout.
     */
    public void login(String username, String password, EMCallBack callback) {
        if (username == null || username.isEmpty()) {
            callback.onError(EMError.INVALID_USER_NAME, "Invalid user name");
            return;
        }
        synchronized (this) {
            if (currentUser != null && !currentUser.equals(username)) {
                callback.onError(EMError.USER_ALREADY_LOGIN, "User is already login");
                return;
            }
            currentUser = username;
        }
        callback.onSuccess();
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        List<EMMessage> untold = EMChatServer.getInstance().takeUntold(username);
        if (!untold.isEmpty()) {
            chatManager.tell(untold);
        }
    }

    /**
     * Logs out; the user's conversations stay for the next login.
     */
    public int logout(boolean unbindToken) {
        currentUser = null;
        return EMError.EM_NO_ERROR;
    }

    /**
     * The logged-in user's name, "" when nobody is logged in.
     */
    public String getCurrentUser() {
        String user = currentUser;
        return user == null ? "" : user;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /**
     * The logged-in user's name, or null.
     */
    String loggedInUser() {
        return currentUser;
    }
}
