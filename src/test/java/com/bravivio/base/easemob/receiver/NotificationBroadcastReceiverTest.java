/*
 * Checks that an incoming chat message raises a system notification keyed by its sender, and that
 * the notification's delete intent is a broadcast to NotificationBroadcastReceiver which cancels
 * it. A conversation listed in EConfig.conversationIds as on screen gets no notification. receive
 * builds each incoming message. The single test configures the chat, logs u2 in, then runs the
 * three cases in order against Robolectric's notification manager.
 */
package com.bravivio.base.easemob.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.hyphenate.chat.EMChatServer;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest {

    /**
     * Builds a text message to u2 whose sender is from and whose action attribute is "text", then
     * hands it to EMChatServer; the assertions expect it to arrive as an incoming message for the
     * logged-in u2.
     */
    private static void receive(String from, String text) {
        EMMessage message = EMMessage.createTxtSendMessage(text, "u2");
        message.setFrom(from);
        message.setAttribute("action", "text");
        EMChatServer.getInstance().sendMessage(message);
    }

    @Test
    public void newMessageIsNotifiedAndDismissingItCancelsIt() {
        Application app = RuntimeEnvironment.getApplication();
        EConfig.initConfig("APP_KEY", app, "http://127.0.0.1/", EConstant.ChatFunctionEnum.全部功能);
        // no chat is on screen (statics outlive the screens of earlier tests in this JVM)
        EConfig.eUserLogout();
        EConfig.eUserLogin("u2", "pwd", null);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        receive("u1", "你好");
        // The notification id is the sender's hashCode, so each sender has one notification slot.
        Notification notification = notifications.getNotification("u1".hashCode());
        assertNotNull(notification);
        assertEquals("你好", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the notification's delete intent is this receiver's broadcast for the conversation
        Intent deleteIntent = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), deleteIntent.getComponent().getClassName());
        // Delivering the saved delete intent directly runs the receiver the way a dismissal would.
        new NotificationBroadcastReceiver().onReceive(app, deleteIntent);
        assertNull(notifications.getNotification("u1".hashCode()));

        // a chat on screen is not notified
        EConfig.conversationIds.add("u3");
        // The finally removes u3 even if receive throws, because conversationIds is static and
        // would otherwise keep u3 unnotified in later tests.
        try {
            receive("u3", "在吗");
        } finally {
            EConfig.conversationIds.remove("u3");
        }
        assertNull(notifications.getNotification("u3".hashCode()));
    }
}
