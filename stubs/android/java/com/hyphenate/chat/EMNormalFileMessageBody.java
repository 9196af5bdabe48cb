// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import java.io.File;

/**
 * Body of a FILE message.
 */
public class EMNormalFileMessageBody extends EMFileMessageBody {

    private static final long serialVersionUID = 1L;

    public EMNormalFileMessageBody(File file) {
        super(file.getPath());
        fileLength = file.length();
    }

    /**
     * Length in bytes.
     */
    public long getFileSize() {
        return fileLength;
    }
}
