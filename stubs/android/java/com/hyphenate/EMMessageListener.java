// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * Messages that reach the logged-in user; registered with EMChatManager.addMessageListener. Called on the thread that
 * delivered them (not the main thread), as the SDK does.
 */
public interface EMMessageListener {

    /**
     * Messages other than CMD, already stored in their conversations.
     */
    void onMessageReceived(List<EMMessage> messages);

    /**
     * CMD messages; they are never stored.
     */
    void onCmdMessageReceived(List<EMMessage> messages);
}
