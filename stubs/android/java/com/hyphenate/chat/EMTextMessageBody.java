// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

/**
 * Text of a TXT message.
 */
public class EMTextMessageBody extends EMMessageBody {

    private static final long serialVersionUID = 1L;

    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return text(message);
    }
}
