// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import java.io.Serializable;

/**
 * Content of a message. The stand-in keeps bodies as plain values, so a message can be parcelled and copied into the
 * receiver's store; fastjson writes a body through its getters (the app reads that JSON back with its entity classes).
 */
public abstract class EMMessageBody implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The SDK's strings are never null: unset ones read as "".
     */
    static String text(String value) {
        return value == null ? "" : value;
    }
}
