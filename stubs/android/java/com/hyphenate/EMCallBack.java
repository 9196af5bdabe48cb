// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate;

/**
 * Result of a login, logout or message send.
 */
public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    /**
     * Progress of a long operation; the stand-in sends at once and never reports progress.
     */
    default void onProgress(int progress, String status) {
    }
}
