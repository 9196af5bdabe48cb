// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate;

/**
 * Connection state of the logged-in user; registered with EMClient.addConnectionListener.
 */
public interface EMConnectionListener {

    /**
     * Told after each successful login.
     */
    void onConnected();

    /**
     * Told when the connection is lost, with an {@link EMError} code (USER_LOGIN_ANOTHER_DEVICE, USER_REMOVED …). The
     * stand-in's one in-process device never loses its connection, so it never tells this.
     */
    void onDisconnected(int errorCode);
}
