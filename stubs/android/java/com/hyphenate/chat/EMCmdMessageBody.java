// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

/**
 * Action of a CMD message.
 */
public class EMCmdMessageBody extends EMMessageBody {

    private static final long serialVersionUID = 1L;

    private final String action;

    public EMCmdMessageBody(String action) {
        this.action = action;
    }

    public String action() {
        return text(action);
    }
}
