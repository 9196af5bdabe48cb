// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat.adapter.message;

/**
 * The file an image body is made from (handed to EMImageMessageBody). The thumbnail path is not kept: the app shows
 * the local image or the body's thumbnail URL.
 */
public class EMAImageMessageBody {

    private final String localPath;

    public EMAImageMessageBody(String localPath, String thumbnailPath) {
        this.localPath = localPath;
    }

    public String getLocalUrl() {
        return localPath;
    }
}
