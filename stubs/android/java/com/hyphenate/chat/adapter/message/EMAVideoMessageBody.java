// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat.adapter.message;

/**
 * The paths a video body is made from (handed to EMVideoMessageBody).
 */
public class EMAVideoMessageBody {

    private final String localPath;

    private final String thumbnailPath;

    public EMAVideoMessageBody(String localPath, String thumbnailPath) {
        this.localPath = localPath;
        this.thumbnailPath = thumbnailPath;
    }

    public String getLocalUrl() {
        return localPath;
    }

    public String getLocalThumb() {
        return thumbnailPath;
    }
}
