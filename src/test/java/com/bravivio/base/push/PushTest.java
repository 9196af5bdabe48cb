/*
 * Checks two paths through the push module under Robolectric. First, tags and an alias given to
 * AConfig.onTagsListener or posted on the EventBus end up in the push client. Second, broadcasts
 * in the push service's format reach the app's receiver and come back as EventBus events or a
 * higher BaseApplication.notifyCount. The test instance is itself a bus subscriber whose handlers
 * record into one shared list. Broadcasts, bus deliveries and client callbacks all wait on the
 * paused main looper, so each step idles it before asserting.
 */
package com.bravivio.base.push;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.BaseApplication;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.push.receiver.JPushTagAliasUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tags and alias go to the push client and its answers come back through the app's receiver;
 * a push message broadcast by the push service reaches the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Everything the bus delivers to this test, in arrival order; the second test tells Intents
     * from action strings by type.
     */
    private final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onIntent(Intent intent) {
        posted.add(intent);
    }

    @Subscribe
    public void onAction(String action) {
        posted.add(action);
    }

    @Before
    public void setUp() {
        PHConfig.initConfig(context);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Clears the listener that pushMessagesReachTheApp installs, so it cannot swallow pushes
        // in a later test.
        PHConfig.setOnPushListener(null);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsAndAliasReachThePushClient() {
        // The test expects the tag containing a space to be left out; only the other two appear in
        // the tag set and the "PushTags" cache.
        AConfig.onTagsListener.setTags("vip", "city_wuhan", "no spaces");
        idle();
        assertEquals(new HashSet<>(Arrays.asList("vip", "city_wuhan")), AConfig.onTagsListener.getAllTags());
        assertTrue(BaseAppUtils.getCacheValue("PushTags").contains("city_wuhan"));

        // a tag posted on the event bus, as another module asks for it
        Intent addTag = new Intent();
        // The EXTRA_DO_ACTION / EXTRA_DATA pair is the request form another module uses; the
        // three-tag check below shows it adds to the earlier tags instead of replacing them.
        addTag.putExtra("EXTRA_DO_ACTION", "ACTION_SET_TAG");
        addTag.putExtra("EXTRA_DATA", "job_seeker");
        EventBus.getDefault().post(addTag);
        idle();

        // A final set, because the anonymous callback cannot assign a local variable.
        final Set<String> clientTags = new HashSet<>();
        JPushTagAliasUtils.getInstance(context).getAllTags(new JPushTagAliasUtils.TagAlisCallBack() {
            @Override
            public void onReturnAllTags(Set<String> tags) {
                clientTags.addAll(tags);
            }
        });
        idle();
        assertEquals(new HashSet<>(Arrays.asList("vip", "city_wuhan", "job_seeker")), clientTags);

        JPushTagAliasUtils.getInstance(context).setAlias("User12");
        idle();
        boolean aliasAnswered = false;
        // The alias answer is only visible as a log line under the tag "STAG".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("STAG")) {
            // With |=, any one matching line is enough.
            aliasAnswered |= item.msg.startsWith("setAlias操作成功") && item.msg.contains("User12");
        }
        assertTrue(aliasAnswered);
    }

    @Test
    public void pushMessagesReachTheApp() {
        Intent chat = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        chat.putExtra("cn.jpush.android.MSG_ID", "1");
        chat.putExtra("cn.jpush.android.EXTRA", "{\"action\":\"ACTION_CHAT_MESSAGE\",\"data\":\"u2\"}");
        context.sendBroadcast(chat);
        Intent custom = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        custom.putExtra("cn.jpush.android.MSG_ID", "2");
        custom.putExtra("cn.jpush.android.EXTRA", "{\"action\":\"OnWorkRemind\",\"data\":\"\"}");
        context.sendBroadcast(custom);
        // Read just before the notification broadcast, so the check is relative to whatever
        // earlier tests left in this static.
        int count = BaseApplication.notifyCount;
        Intent notification = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED");
        notification.putExtra("cn.jpush.android.NOTIFICATION_ID", 7);
        context.sendBroadcast(notification);
        idle();

        List<Object> intents = new ArrayList<>();
        for (Object event : posted) {
            if (event instanceof Intent) intents.add(event);
        }
        assertEquals(1, intents.size());
        assertEquals("u2", ((Intent) intents.get(0)).getStringExtra("EXTRA_DATA"));
        // Everything posted that is not an Intent: 2 events minus 1 Intent leaves the single
        // action string.
        assertEquals(1, posted.size() - intents.size());
        assertTrue(posted.contains("OnWorkRemind"));
        assertEquals(count + 1, BaseApplication.notifyCount);

        // a listener that takes the push stops the receiver's own handling
        PHConfig.setOnPushListener(new PHConfig.OnPushListener() {
            @Override
            public boolean onPush(Context context, Intent intent) {
                return true;
            }
        });
        context.sendBroadcast(custom);
        idle();
        // The intents list is not recomputed, so any new event of either kind would raise this
        // above 1.
        assertEquals(1, posted.size() - intents.size());
    }
}
