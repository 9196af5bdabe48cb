// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

/**
 * A body that carries a file: its local path, its remote URL, name, secret and length.
 */
public abstract class EMFileMessageBody extends EMMessageBody {

    private static final long serialVersionUID = 1L;

    private String localUrl;

    private String remoteUrl;

    private String fileName;

    private String secret;

    long fileLength;

    EMFileMessageBody(String localUrl) {
        this.localUrl = localUrl;
        if (localUrl != null) {
            this.fileName = new java.io.File(localUrl).getName();
        }
    }

    public String getLocalUrl() {
        return text(localUrl);
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return text(remoteUrl);
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getFileName() {
        return text(fileName);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSecret() {
        return text(secret);
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
}
