// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat.adapter.message;

/**
 * The file and length (seconds) a voice body is made from (handed to EMVoiceMessageBody).
 */
public class EMAVoiceMessageBody {

    private final String localPath;

    private final int length;

    public EMAVoiceMessageBody(String localPath, int length) {
        this.localPath = localPath;
        this.length = length;
    }

    public String getLocalUrl() {
        return localPath;
    }

    public int getLength() {
        return length;
    }
}
