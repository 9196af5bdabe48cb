// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

/**
 * Settings given to EMClient.init. The app key names the app on the chat server; the in-memory server serves this
 * app alone, so nothing reads it.
 */
public class EMOptions {

    private String appKey;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
