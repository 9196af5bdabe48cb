package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ScreenTestSupport;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.chat.ChatTables;
import com.hyphenate.chat.EMChatServer;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the chat screen tests share: the module configured as the app configures it (全部功能)
 * against the backend replacement, two users 张三 (U1) and 李四 (U2), logins, screens started as
 * AIntent starts them (the Intents AIntent sends are kept in {@link #started}), and waiting for the
 * server's answers.
 */
public class ChatScreenTestSupport extends ScreenTestSupport {

    public static final String U1 = "U1";
    public static final String U2 = "U2";

    public final BackendServer server;

    /** Intents AIntent sent, in order */
    public final List<Intent> started = new ArrayList<>();

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    public ChatScreenTestSupport() throws Exception {
        server = new BackendServer().start();
        account(U1, "张三");
        account(U2, "李四");
        BravivioChatActivity.ChatListViewMap.clear();
        EConfig.initConfig("bravivio#wp", RuntimeEnvironment.getApplication(), server.getBaseUrl(), EConstant.ChatFunctionEnum.全部功能);
        AIntent.setOnIntentListener(new AIntent.OnIntentListener() {
            @Override
            public boolean onStartIntent(Intent intent) {
                started.add(intent);
                return true;
            }
        });
    }

    private void account(String code, String name) {
        JSONObject user = new JSONObject();
        user.put("userCode", code);
        user.put("userName", name);
        server.getStore().accounts.put(code, user);
    }

    /**
     * The user logs in to the chat and the app's requests carry the user's code, as after the app's login.
     */
    public void login(String code) {
        OKHttpUtils.addFinalParams("userCode", code);
        EConfig.eUserLogin(code, "123456", null);
    }

    /**
     * Destroys the screens started here and stops the server.
     */
    public void close() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        AIntent.setOnIntentListener(null);
        EConfig.eUserLogout();
        server.stop();
    }

    /**
     * A group of the backend (owner first) whose members the IM server knows, as after creating it.
     */
    public String group(String name, String... members) {
        ChatTables tables = server.getStore().module(ChatTables.class);
        ChatTables.Group group = new ChatTables.Group();
        group.id = server.getStore().nextId();
        group.code = "G" + group.id;
        group.name = name;
        group.owner = members[0];
        for (int i = 0; i < members.length; i++) {
            ChatTables.Member member = new ChatTables.Member();
            member.groupCode = group.code;
            member.userCode = members[i];
            member.role = i == 0 ? 2 : 0;
            group.members.put(members[i], member);
        }
        tables.groups.put(group.code, group);
        EMChatServer.getInstance().setGroupMembers(group.code, Arrays.asList(members));
        return group.code;
    }

    /**
     * The logged-in user sends a text as a page of the app does (EMessage.sendTextMessage), and it
     * reaches the IM server.
     */
    public void sendText(final String to, String text) throws InterruptedException {
        sendText(EMMessage.ChatType.Chat, to, text);
    }

    public void sendText(EMMessage.ChatType chatType, final String to, String text) throws InterruptedException {
        final int count = messageCount(to);
        EMessage.sendTextMessage(chatType, to, text, null);
        waitFor(() -> messageCount(to) > count);
    }

    /**
     * Messages the logged-in user has in this conversation.
     */
    public static int messageCount(String conversationId) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        return conversation == null ? 0 : conversation.loadMoreMsgFromDB(null, 1000).size();
    }

    /**
     * The newest message the logged-in user has in this conversation.
     */
    public static EMMessage lastMessage(String conversationId) {
        List<EMMessage> messages = EMClient.getInstance().chatManager().getConversation(conversationId).loadMoreMsgFromDB(null, 1);
        return messages.get(messages.size() - 1);
    }

    /**
     * The chat screen, started from the Intent AIntent sent for it, with its target loaded.
     */
    public BravivioChatActivity openChat(boolean group, String conversationId) throws InterruptedException {
        if (group) {
            AIntent.startChatGroup(RuntimeEnvironment.getApplication(), conversationId);
        } else {
            AIntent.startSingleChat(RuntimeEnvironment.getApplication(), conversationId);
        }
        Intent intent = lastStarted("BravivioChatActivity");
        ActivityController<BravivioChatActivity> controller = Robolectric.buildActivity(BravivioChatActivity.class, intent);
        controllers.add(controller);
        final BravivioChatActivity activity = controller.setup().get();
        waitFor(() -> activity.chatListView.getTargetEntity() != null);
        layout(activity);
        return activity;
    }

    /**
     * Opens the "+" panel of the chat screen, as the user does before tapping an action.
     */
    public static void openActions(BravivioChatActivity activity) {
        activity.findViewById(com.bravivio.base.easemob.R.id.android_base_imgAdd).performClick();
        layout(activity);
    }

    /**
     * Long-presses the view and taps the item of the menu that opens.
     */
    public static void longPressMenu(View view, String item) {
        assertTrue(view.performLongClick());
        tapInLatestDialog(item);
    }

    /**
     * Taps the clickable view showing this text in the latest dialog.
     */
    public static void tapInLatestDialog(String text) {
        View row = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertTrue("no " + text, row != null);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last Intent AIntent sent, which must have this action.
     */
    public Intent lastStarted(String action) {
        assertTrue("nothing started", started.size() > 0);
        Intent intent = started.get(started.size() - 1);
        assertEquals(action, intent.getAction());
        return intent;
    }

    /**
     * The texts of the visible TextViews under view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The first visible view under root showing exactly this text, or null.
     */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lays the screen out at a phone's size, so the lists bind their rows.
     */
    public static void layout(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
