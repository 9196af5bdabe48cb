/*
 * Keeps the alias and tags only in static fields of this process, with no push service behind
 * them, and broadcasts each result to the app's own JPushMessageReceiver.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the JPush Android client (not served by any registry): alias and tags are kept on this device, and each
 * operation's result is broadcast to the app's JPushMessageReceiver, as the push service reports it.
 */
public class JPushInterface {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_OPERATION = "cn.jpush.android.OPERATION";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String OPERATION_TAG = "tag";
    public static final String OPERATION_ALIAS = "alias";

    private static final Pattern VALID_TAG = Pattern.compile("[\\p{L}\\p{N}_!@#$&*+=.|]{1,40}");
    private static final Set<String> tags = new LinkedHashSet<>();
    private static String alias;
    private static boolean initialized;

    /**
     * Does nothing in this stub, unlike the JPush client, which turns on its debug logging.
     */
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
        report(context, OPERATION_ALIAS, new JPushMessage(sequence, 0, alias, null));
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
        report(context, OPERATION_ALIAS, new JPushMessage(sequence, 0, null, null));
    }

    public static void cleanTags(Context context, int sequence) {
        tags.clear();
        report(context, OPERATION_TAG, new JPushMessage(sequence, 0, null, tags));
    }

    public static void addTags(Context context, int sequence, Set<String> added) {
        tags.addAll(added);
        report(context, OPERATION_TAG, new JPushMessage(sequence, 0, null, tags));
    }

    public static void deleteTags(Context context, int sequence, Set<String> removed) {
        tags.removeAll(removed);
        report(context, OPERATION_TAG, new JPushMessage(sequence, 0, null, tags));
    }

    public static void setTags(Context context, int sequence, Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
        report(context, OPERATION_TAG, new JPushMessage(sequence, 0, null, tags));
    }

    public static void getAllTags(Context context, int sequence) {
        report(context, OPERATION_TAG, new JPushMessage(sequence, 0, null, tags));
    }

    /**
     * Tags of letters, digits and _!@#$&*+=.| up to 40 characters each; the others are left out.
     */
    public static Set<String> filterValidTags(Set<String> candidates) {
        Set<String> valid = new LinkedHashSet<>();
        for (String tag : candidates) {
            if (tag != null && VALID_TAG.matcher(tag).matches()) {
                valid.add(tag);
            }
        }
        return valid;
    }

    private static void report(Context context, String operation, JPushMessage message) {
        if (!initialized || context == null) {
            message.setErrorCode(6001);
        }
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_OPERATION, operation);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
