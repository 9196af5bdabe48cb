/*
 * Initialises JPush and keeps a process-wide set of push tags mirrored as JSON in the cache entry
 * "PushTags". initConfig must run first: it stores the context, starts JPush, loads the cached
 * tags, registers an event-bus listener and installs a tag handler on AConfig. Both the listener
 * and the handler change pushTags, write it back to the cache, then pass the change to JPush,
 * directly or through JPushTagAliasUtils.
 */
package com.bravivio.base.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import androidx.collection.ArraySet;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.push.receiver.JPushTagAliasUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PHConfig {
    /**
     * Shared by the bus listener and the AConfig handler and reassigned in several places, so a
     * held reference can go stale.
     */
    public static Set<String> pushTags = new ArraySet<>();

    // Handles tag add/remove requests posted on the event bus
    public static class OnEventListener {
        @Subscribe
        public void onEvent(Intent intent) {
            // Intents without the "EXTRA_DO_ACTION" key are ignored.
            if (intent.getExtras().containsKey("EXTRA_DO_ACTION")) {
                String type = intent.getStringExtra("EXTRA_DO_ACTION");
                if (type.equals("ACTION_SET_TAG")) {
                    String tag = intent.getStringExtra("EXTRA_DATA");
                    pushTags.add(tag);
                    // The filtered result replaces the set, and the whole set is sent, not only
                    // the new tag.
                    pushTags = JPushInterface.filterValidTags(pushTags);
                    // The current time cast to int serves as the request's sequence number;
                    // truncation is harmless since it only needs to vary between calls.
                    JPushInterface.setTags(context, (int) System.currentTimeMillis(), pushTags);
                    BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                } else if (type.equals("ACTION_REMOVE_TAG")) {
                    String tag = intent.getStringExtra("EXTRA_DATA");
                    pushTags.remove(tag);
                    // Removal sends just the removed tag, wrapped in its own set.
                    Set<String> tags = new HashSet<String>();
                    tags.add(tag);
                    JPushInterface.deleteTags(context, (int) System.currentTimeMillis(), tags);
                    BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                }
            }
        }
    }

    /**
     * Assigned by initConfig and read by the listener, so events must arrive after initConfig.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    public static OnPushListener getOnPushListener() {
        return onPushListener;
    }

    private static OnPushListener onPushListener;

    public static void initConfig(final Context context){
        initConfig(context, false);
    }

    public static void setOnPushListener(OnPushListener onPushListener) {
        PHConfig.onPushListener = onPushListener;
    }

    public interface OnPushListener {
        boolean onPush(Context context, Intent intent);
    }

    public static void initConfig(final Context context, boolean debug) {
        PHConfig.context = context;
        JPushInterface.setDebugMode(debug);
        JPushInterface.init(context);
        // A missing cache entry parses to null, which the next check turns into an empty set.
        pushTags = JSON.parseObject(BaseAppUtils.getCacheValue("PushTags"), Set.class);
        if(pushTags == null) {
            pushTags = new HashSet<>();
        }

        JPushInterface.getAllTags(context, (int) System.currentTimeMillis());
        // Each call registers a new listener, so calling initConfig twice handles every event
        // twice.
        EventBus.getDefault().register(new OnEventListener());
        AConfig.onTagsListener = new AConfig.OnPushListener() {
            @Override
            public void setTags(String... tags) {
                if(tags.length == 0){
                    return;
                }
                // setTags replaces all tags; an empty argument list leaves them unchanged.
                pushTags.clear();
                Collections.addAll(pushTags, tags);
                pushTags = JPushInterface.filterValidTags(pushTags);
                BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                JPushTagAliasUtils.getInstance(context).setTags(tags);
            }

            @Override
            public void addTags(String... tags) {
                if(tags.length == 0){
                    return;
                }
                // Unlike setTags, added tags are merged into the set and not filtered.
                Collections.addAll(pushTags, tags);
                BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                JPushTagAliasUtils.getInstance(context).addTags(tags);
            }

            @Override
            public void removeTags(String... tags) {
                if(tags.length == 0){
                    return;
                }
                for (String tag : tags){
                    pushTags.remove(tag);
                }
                BaseAppUtils.setCacheValue("PushTags", JSON.toJSONString(pushTags));
                JPushTagAliasUtils.getInstance(context).removeTags(tags);
            }

            @Override
            public Set<String> getAllTags() {
                // Merges cached tags into memory rather than replacing it, and returns the live
                // set, so changes by the caller alter pushTags.
                Set<String> cachedTags = JSON.parseObject(BaseAppUtils.getCacheValue("PushTags"), Set.class);
                if (cachedTags != null) {
                    pushTags.addAll(cachedTags);
                }
                return pushTags;
            }
        };
    }

}
