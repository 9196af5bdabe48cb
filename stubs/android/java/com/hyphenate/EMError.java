// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate;

/**
 * Error codes given to {@link EMCallBack#onError} and {@link EMConnectionListener#onDisconnected}, with the SDK's values.
 */
public class EMError {

    public static final int EM_NO_ERROR = 0;

    public static final int INVALID_USER_NAME = 101;

    public static final int USER_ALREADY_LOGIN = 200;

    public static final int USER_NOT_LOGIN = 201;

    public static final int USER_LOGIN_ANOTHER_DEVICE = 206;

    public static final int USER_REMOVED = 207;
}
