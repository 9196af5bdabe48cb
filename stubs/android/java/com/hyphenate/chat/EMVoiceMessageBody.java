// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

/**
 * Body of a VOICE message: the recording and its length (seconds).
 */
public class EMVoiceMessageBody extends EMFileMessageBody {

    private static final long serialVersionUID = 1L;

    private final int length;

    public EMVoiceMessageBody(EMAVoiceMessageBody body) {
        super(body.getLocalUrl());
        this.length = body.getLength();
    }

    public int getLength() {
        return length;
    }
}
