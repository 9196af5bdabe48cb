/*
 * Static setup and shared state of the chat module. initConfig stores the application context,
 * rebases the request URLs, records the enabled functions, initialises the chat SDK client,
 * registers the connection and message listeners, adds the built-in message renders and subscribes
 * the share listener on EventBus; methods that use context rely on it having run. Incoming
 * messages arrive through messageListener: ordinary ones are posted on EventBus and, if
 * conversationIds, mute, the silence window and the cached notice settings allow it, become
 * notifications in notifyMessage. Command messages go to doCmdMessage, which posts them on and
 * handles mentions, read receipts, cleared chats, removed contacts and joined groups. Further
 * helpers turn face placeholders and links into spans, play short tones, manage pin, mute and
 * clearing of conversations, and log chat users in and out.
 */
package com.bravivio.base.easemob;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareImageEntity;
import com.bravivio.android.base.entity.share.ShareTextEntity;
import com.bravivio.android.base.entity.share.ShareWebEntity;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.base.easemob.activity.BravivioMessageNoticeSetActivity;
import com.bravivio.base.easemob.activity.BravivioMessageSilenceActivity;
import com.bravivio.base.easemob.activity.BravivioTextEditorActivity;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EData;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.base.easemob.receiver.NotificationBroadcastReceiver;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.render.BravivioCallMessageRender;
import com.bravivio.base.easemob.render.BravivioFileMessageRender;
import com.bravivio.base.easemob.render.BravivioForwardMoneyMessageRender;
import com.bravivio.base.easemob.render.BravivioImageMessageRender;
import com.bravivio.base.easemob.render.BravivioLocationMessageRender;
import com.bravivio.base.easemob.render.BravivioRedMessageRender;
import com.bravivio.base.easemob.render.BravivioTextMessageRender;
import com.bravivio.base.easemob.render.BravivioTipMessageRender;
import com.bravivio.base.easemob.render.BravivioUserCardMessageRender;
import com.bravivio.base.easemob.render.BravivioVideoMessageRender;
import com.bravivio.base.easemob.render.BravivioVoiceMessageRender;
import com.bravivio.base.easemob.render.BravivioWebUrlMessageRender;
import com.bravivio.base.easemob.server.ChatWebJavaScript;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主要功能：聊天模块的配置信息，聊天SDK的初始化、登录与消息监听
 */
public class EConfig {

    /**
     * Application context, set by initConfig.
     */
    public static Context context;

    /**
     * 正在显示的会话ID：这些会话收到消息时不发通知
     */
    public static Set<String> conversationIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 通知渠道
     */
    private static final String NOTIFY_CHANNEL_ID = "BravivioChat";

    /**
     * The placeholder form written by BravivioBaseFaceView.getFacePlaceHolder: [face:key].
     */
    private static final Pattern FACE_PATTERN = Pattern.compile("\\[face:(.+?)\\]");

    /**
     * http/https addresses in a text; brackets end one so that face placeholders stay whole.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\\[\\]]+");

    /**
     * Main-thread handler, used to show the forced-logout Toast and to release tone generators.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by initConfig; read through isOpenFunction.
     */
    private static Set<EConstant.ChatFunctionEnum> functions = new HashSet<>();
    /**
     * Render classes, not instances; getMessageRenders returns this same list.
     */
    private static List<Class<? extends BravivioBaseMessageRender>> messageRenders = new ArrayList<>();
    /**
     * Copy-on-write, so loops over the callbacks see a snapshot and do not throw
     * ConcurrentModificationException when callbacks are added or removed meanwhile.
     */
    private static List<BravivioMessageCallBack> msgCallBacks = new CopyOnWriteArrayList<>();
    private static OnChatListener onChatListener;
    private static OnSendMessageListener onSendMessageListener;
    private static Runnable onExitUser;
    /**
     * One instance for the whole process, so the isRegistered check in initConfig keeps repeated
     * calls from subscribing twice.
     */
    private static final OnShareListener onShareListener = new OnShareListener();

    /**
     * Face images loaded so far, by face key.
     */
    private static final Map<String, Bitmap> faceBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * 聊天气泡与文字颜色
     */
    private static int leftChatBackgroundColor = Color.parseColor("#FFFFFF");
    private static int rightChatBackgroundColor = Color.parseColor("#1E88E5");
    private static int leftChatTextColor = Color.parseColor("#333333");
    private static int rightChatTextColor = Color.parseColor("#FFFFFF");
    private static int leftChatVoiceImageColor = Color.parseColor("#333333");
    private static int rightChatVoiceImageColor = Color.parseColor("#FFFFFF");
    private static int leftChatVoicePlayImageColor = Color.parseColor("#1E88E5");
    private static int rightChatVoicePlayImageColor = Color.parseColor("#FFE082");

    /**
     * 输入框最多字数
     */
    private static int editMaxLength = 500;

    /**
     * 收到的消息：普通消息发到打开的聊天界面并通知，指令消息分发给各界面
     */
    private static EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            // The whole batch goes out as one EData event, then the conversation list is asked to
            // refresh; notifications come last.
            EventBus.getDefault().post(new EData(messages));
            EventBus.getDefault().post("action_refresh_conversation");
            for (EMMessage message : messages) {
                notifyMessage(message);
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            for (EMMessage message : messages) {
                // Command messages are neither posted as EData nor notified; each goes through
                // doCmdMessage.
                doCmdMessage(message);
            }
        }
    };

    /**
     * 账号在其他设备登录或被移除时退出
     */
    private static EMConnectionListener connectionListener = new EMConnectionListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(final int errorCode) {
            // Any other disconnect reason is ignored; the user stays logged in.
            if (errorCode != EMError.USER_LOGIN_ANOTHER_DEVICE && errorCode != EMError.USER_REMOVED) {
                return;
            }
            // The Toast and the exit callback run on the main thread through mHandler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, errorCode == EMError.USER_REMOVED ? "您的账号已被移除！" : "您的账号已在其他设备登录！",
                            Toast.LENGTH_LONG).show();
                    if (onExitUser != null) {
                        onExitUser.run();
                    }
                }
            });
        }
    };

    /**
     * 初始化配置
     *
     * @param appKey    聊天SDK的AppKey
     * @param context   上下文
     * @param mainUrl   服务器主地址
     * @param functions 开启的功能
     */
    public static void initConfig(String appKey, Context context, String mainUrl, EConstant.ChatFunctionEnum... functions) {
        // Keeps the application context so that the static field does not hold on to an Activity;
        // the given context is used when there is none.
        EConfig.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Adds a trailing slash when missing, e.g. "x" becomes "x/".
        initUrl(mainUrl.endsWith("/") ? mainUrl : mainUrl + "/");
        // Cleared first, so a repeated initConfig replaces the set instead of adding to it.
        EConfig.functions.clear();
        Collections.addAll(EConfig.functions, functions);
        EMOptions options = new EMOptions();
        options.setAppKey(appKey);
        // The listeners below are registered only after the client is initialised.
        EMClient.getInstance().init(EConfig.context, options);
        EMClient.getInstance().addConnectionListener(connectionListener);
        notifyMsgListener();
        // addMessageRender skips classes already present, so a repeated initConfig does not list
        // the built-in renders twice.
        initDefaultMessageRender();
        AConfig.addTargetJavaScriptClass(ChatWebJavaScript.class);
        if (!EventBus.getDefault().isRegistered(onShareListener)) {
            EventBus.getDefault().register(onShareListener);
        }
    }

    /**
     * Sets the main URL and puts it in front of the URL fields that are relative, or that were
     * built from the previous main URL; absolute URLs the app set stay as they are.
     */
    private static void initUrl(String mainUrl) {
        String lastMainUrl = ERequestHelper.mainUrl;
        // Every URL field goes through the same rebase; a new request URL needs its own line here
        // to follow the main URL.
        ERequestHelper.mainUrl = mainUrl;
        ERequestHelper.showTargetsUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.showTargetsUrl);
        ERequestHelper.checkMuteUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.checkMuteUrl);
        ERequestHelper.checkRedStateUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.checkRedStateUrl);
        ERequestHelper.countUnreadUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.countUnreadUrl);
        ERequestHelper.checkTargetUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.checkTargetUrl);
        ERequestHelper.showPushTagsUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.showPushTagsUrl);
        ERequestHelper.complainUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.complainUrl);
        ERequestHelper.collectionUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.collectionUrl);
        ERequestHelper.deleteCollectionUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.deleteCollectionUrl);
        ERequestHelper.addCollectionUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.addCollectionUrl);
        ERequestHelper.uploadFileUrl = BaseRequest.withMainUrl(lastMainUrl, ERequestHelper.mainUrl, ERequestHelper.uploadFileUrl);
    }

    /**
     * 内置的消息渲染：文字最先添加，后添加的先被询问
     */
    private static void initDefaultMessageRender() {
        // Renders an app adds after initConfig are placed after these and so are asked before
        // them.
        addMessageRender(BravivioTextMessageRender.class);
        addMessageRender(BravivioTipMessageRender.class);
        addMessageRender(BravivioImageMessageRender.class);
        addMessageRender(BravivioVideoMessageRender.class);
        addMessageRender(BravivioVoiceMessageRender.class);
        addMessageRender(BravivioFileMessageRender.class);
        addMessageRender(BravivioLocationMessageRender.class);
        addMessageRender(BravivioUserCardMessageRender.class);
        addMessageRender(BravivioRedMessageRender.class);
        addMessageRender(BravivioForwardMoneyMessageRender.class);
        addMessageRender(BravivioCallMessageRender.class);
        addMessageRender(BravivioWebUrlMessageRender.class);
    }

    public static boolean isOpenFunction(EConstant.ChatFunctionEnum functionEnum) {
        // 全部功能 turns on every function; otherwise only the functions passed to initConfig are on.
        return functions.contains(functionEnum) || functions.contains(EConstant.ChatFunctionEnum.全部功能);
    }

    /**
     * Renders in the order added; the last one is asked first.
     */
    public static List<Class<? extends BravivioBaseMessageRender>> getMessageRenders() {
        return messageRenders;
    }

    /**
     * 添加消息渲染；已添加的不再重复添加
     */
    public static void addMessageRender(Class<? extends BravivioBaseMessageRender> renderClass) {
        // Classes are compared with equals, so a class keeps its first place and is never listed
        // twice.
        if (!messageRenders.contains(renderClass)) {
            messageRenders.add(renderClass);
        }
    }

    /**
     * 将属性写入消息。Gson reads numbers as Double, so whole numbers go back in as int (or long
     * when they don't fit); maps and lists become JSON attributes.
     */
    public static void pullAttr(EMMessage emMessage, Map<String, Object> attributes) {
        // A null map adds nothing, and null values are skipped rather than stored.
        if (attributes == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof Boolean) {
                emMessage.setAttribute(key, (Boolean) value);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                // Byte and Short are widened to int, since the message takes int, long, double,
                // boolean, String and JSON values.
                emMessage.setAttribute(key, ((Number) value).intValue());
            } else if (value instanceof Long) {
                emMessage.setAttribute(key, (Long) value);
            } else if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                // Math.rint tests that the number is whole. Examples: Double 3.0 is stored as int
                // 3, Double 3.0E9 as long 3000000000, Double 2.5 as double; Float 1.0f also
                // becomes int 1.
                if (number == Math.rint(number) && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    emMessage.setAttribute(key, (int) number);
                } else if (number == Math.rint(number) && Math.abs(number) < 9.0E15) {
                    emMessage.setAttribute(key, (long) number);
                } else {
                    emMessage.setAttribute(key, number);
                }
            } else if (value instanceof JSONObject) {
                emMessage.setAttribute(key, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                emMessage.setAttribute(key, (JSONArray) value);
            } else if (value instanceof Map) {
                // Maps and collections are turned into JSON objects and arrays through the
                // org.json constructors.
                emMessage.setAttribute(key, new JSONObject((Map) value));
            } else if (value instanceof Collection) {
                emMessage.setAttribute(key, new JSONArray((Collection) value));
            } else {
                // Any other object is stored as its String.valueOf text.
                emMessage.setAttribute(key, String.valueOf(value));
            }
        }
    }

    public static List<BravivioMessageCallBack> getMsgCallBacks() {
        return msgCallBacks;
    }

    public static void addMessageCallBack(BravivioMessageCallBack messageCallBack) {
        // The same callback object is not added twice.
        if (!msgCallBacks.contains(messageCallBack)) {
            msgCallBacks.add(messageCallBack);
        }
    }

    public static void removeMessageCallBack(BravivioMessageCallBack messageCallBack) {
        msgCallBacks.remove(messageCallBack);
    }

    public static OnSendMessageListener getOnSendMessageListener() {
        return onSendMessageListener;
    }

    public static void setOnSendMessageListener(OnSendMessageListener onSendMessageListener) {
        EConfig.onSendMessageListener = onSendMessageListener;
    }

    public static OnChatListener getOnChatListener() {
        return onChatListener;
    }

    public static void setOnChatListener(OnChatListener onChatListener) {
        EConfig.onChatListener = onChatListener;
    }

    /**
     * 账号被迫下线（在其他设备登录、被移除）时执行
     */
    public static void setOnExitUser(Runnable onExitUser) {
        EConfig.onExitUser = onExitUser;
    }

    /**
     * 打开会话时将全部消息标为已读
     */
    public static boolean isMarkAllMsgRead() {
        // Always true; there is no setting for it.
        return true;
    }

    /**
     * 不作为会话显示的ID：转发和收藏构建的消息保存在 TO_NONE_USER 下
     */
    public static boolean isHideConversation(String code) {
        return StringUtils.isEmpty(code) || EMessage.TO_NONE_USER.equals(code);
    }

    /**
     * 当前用户已被移出群组：提示，并关闭该群的聊天界面
     */
    public static void notifyGroupUserRemoved(String code, String name) {
        Toast.makeText(context, "您已被移出群组：" + name, Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        // Posted as an Intent event whose EXTRA_DO_ACTION is CHAT_ACTION_QUIT + "_" + the group
        // code.
        intent.putExtra("EXTRA_DO_ACTION", EConstant.CHAT_ACTION_QUIT + "_" + code);
        EventBus.getDefault().post(intent);
    }

    /**
     * 注册消息监听（已注册的不重复注册）
     */
    public static void notifyMsgListener() {
        // Called from initConfig and again before each login.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    /**
     * 聊天界面收到新消息的提示音（新消息声音提醒开启时）
     */
    public static void playInMsgTip() {
        // The cached setting is a "true"/"false" string that defaults to on.
        if (Boolean.parseBoolean(BaseAppUtils.getCacheValue(BravivioMessageNoticeSetActivity.KEY_NOTIFY_VOICE, "true"))) {
            playTone(ToneGenerator.TONE_PROP_BEEP2, 150);
        }
    }

    /**
     * 语音消息发送成功的提示音
     */
    public static void playVoiceSendSuccess() {
        playTone(ToneGenerator.TONE_PROP_ACK, 150);
    }

    /**
     * 开始录音的提示音
     */
    public static void playVoiceStartRecord() {
        playTone(ToneGenerator.TONE_PROP_BEEP, 100);
    }

    /**
     * 语音播放结束的提示音
     */
    public static void playVoicePlayDone() {
        playTone(ToneGenerator.TONE_PROP_PROMPT, 100);
    }

    private static void playTone(int tone, int durationMs) {
        try {
            // Each call creates its own generator on the notification stream at volume 80 out of
            // 100.
            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            toneGenerator.startTone(tone, durationMs);
            // Released 100 ms after the tone's own duration, so the tone is not cut short.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.release();
                }
            }, durationMs + 100);
        } catch (RuntimeException e) {
            // A generator that cannot be created throws a RuntimeException, which is only logged;
            // no tone plays.
            Log.d("STAG", "提示音播放失败：" + e.getMessage());
        }
    }

    /**
     * 将文字中的表情占位文本显示为表情图片（默认大小20dp）
     */
    public static CharSequence formatTextContent(CharSequence content) {
        return formatTextContent(content, false, DensityUtils.dip2px(20));
    }

    /**
     * 将文字中的表情占位文本显示为 size 像素的表情图片；isNotify 时（通知栏）显示为“[表情]”文字。
     * A remote face not loaded yet stays as text and shows from the next call on.
     */
    public static CharSequence formatTextContent(CharSequence content, boolean isNotify, int size) {
        // null gives an empty string rather than null.
        if (content == null) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        // All matches are collected before editing, because the builder changes while the matcher
        // runs over the original text.
        Matcher matcher = FACE_PATTERN.matcher(content.toString());
        List<int[]> faces = new ArrayList<>();
        List<String> faceKeys = new ArrayList<>();
        while (matcher.find()) {
            faces.add(new int[]{matcher.start(), matcher.end()});
            faceKeys.add(matcher.group(1));
        }
        // Runs from the last match to the first, so replacing a placeholder with text of another
        // length does not shift the offsets of those still to be done. Example:
        // "[face:a]x[face:b]" is edited from offset 9 first, then offset 0.
        for (int i = faces.size() - 1; i >= 0; i--) {
            int[] face = faces.get(i);
            if (isNotify) {
                builder.replace(face[0], face[1], "[表情]");
            } else {
                Drawable drawable = getFaceDrawable(faceKeys.get(i), size);
                // A face with no image leaves its placeholder visible as text.
                if (drawable != null) {
                    builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), face[0], face[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return builder;
    }

    /**
     * The face image at this size: assets and files are read at once, remote ones are loaded for
     * later; null while not loaded.
     */
    private static Drawable getFaceDrawable(final String face, int size) {
        // A missing key and a remote load still in progress both give null here; containsKey below
        // tells them apart.
        Bitmap bitmap = faceBitmaps.get(face);
        if (bitmap == null) {
            try {
                // Assets are read by the path after the asset URL prefix.
                if (face.startsWith("file:///android_asset/")) {
                    InputStream inputStream = context.getAssets().open(face.substring("file:///android_asset/".length()));
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } else if (face.startsWith("http://") || face.startsWith("https://")) {
                    // A null entry marks the load as started, so later calls do not start it
                    // again; loads are started only on the main thread.
                    if (!faceBitmaps.containsKey(face) && Looper.myLooper() == Looper.getMainLooper()) {
                        faceBitmaps.put(face, null);
                        Glide.with(context).asBitmap().load(face).into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // Later calls find this bitmap and draw the face.
                                faceBitmaps.put(face, resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
                    }
                    // Remote faces return null on this call even when the load has just started.
                    return null;
                } else {
                    bitmap = BitmapFactory.decodeFile(face.replace("file://", ""));
                }
            } catch (Exception e) {
                // A missing asset, unreadable file or stream error is logged and leaves the face
                // as text.
                Log.d("STAG", "表情加载失败：" + face);
            }
            if (bitmap == null) {
                return null;
            }
            // Cached by key only; the bitmap is shared between sizes, and each call scales it
            // through the drawable's bounds.
            faceBitmaps.put(face, bitmap);
        }
        // A new drawable per call, so spans of different sizes do not share bounds.
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    /**
     * 文字中的网址显示为 color 颜色的链接，点击在浏览器界面打开
     */
    public static CharSequence formatUrlText(final int color, String content) {
        SpannableString spannable = new SpannableString(content == null ? "" : content);
        Matcher matcher = URL_PATTERN.matcher(spannable);
        while (matcher.find()) {
            // Each span captures its own matched address.
            final String url = matcher.group();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Opens the address through AIntent.startBrowser using the clicked view's
                    // context.
                    AIntent.startBrowser(widget.getContext(), url);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Drawn in the given colour and underlined instead of the TextView's link
                    // style.
                    ds.setColor(color);
                    ds.setUnderlineText(true);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * 双击文字时全屏查看全文（只读）
     */
    public static void bindShowMaxText(final TextView textView) {
        final GestureDetector gestureDetector = new GestureDetector(textView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Intent intent = new Intent(textView.getContext(), BravivioTextEditorActivity.class);
                intent.putExtra("EXTRA_TITLE", "查看全文");
                intent.putExtra("EXTRA_EDIT", false);
                intent.putExtra(BravivioTextEditorActivity.EXTRA_DEFAULT_VALUE, textView.getText().toString());
                // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an
                // activity.
                if (!(textView.getContext() instanceof android.app.Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                textView.getContext().startActivity(intent);
                return true;
            }
        });
        // Returns false so that links, the long-press menu and clicks still work.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event is fed to the detector so it can recognise the double tap.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    public static int getEditMaxLength() {
        return editMaxLength;
    }

    public static int getLeftChatBackgroundColor() {
        return leftChatBackgroundColor;
    }

    public static int getRightChatBackgroundColor() {
        return rightChatBackgroundColor;
    }

    public static int getLeftChatTextColor() {
        return leftChatTextColor;
    }

    public static int getRightChatTextColor() {
        return rightChatTextColor;
    }

    public static int getLeftChatVoiceImageColor() {
        return leftChatVoiceImageColor;
    }

    public static int getRightChatVoiceImageColor() {
        return rightChatVoiceImageColor;
    }

    public static int getLeftChatVoicePlayImageColor() {
        return leftChatVoicePlayImageColor;
    }

    public static int getRightChatVoicePlayImageColor() {
        return rightChatVoicePlayImageColor;
    }

    public static int getChatMenuAlbumResource() {
        return R.drawable.android_base_easemob_menu_album;
    }

    public static int getChatMenuCallResource() {
        return R.drawable.android_base_easemob_menu_call;
    }

    public static int getChatMenuRedPackageResource() {
        return R.drawable.android_base_easemob_menu_red;
    }

    public static int getChatMenuUserCardResource() {
        return R.drawable.android_base_easemob_menu_user_card;
    }

    public static int getChatMenuVideoResource() {
        return R.drawable.android_base_easemob_menu_video;
    }

    public static int getChatMenuForwardMoneyResource() {
        return R.drawable.android_base_easemob_menu_forward_money;
    }

    /**
     * 会话置顶：会话的扩展字段为 "TOP"+置顶时间，取消时为空
     */
    public static void setConversationTop(String conversationId, boolean isTop) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        if (conversation != null) {
            // Pinned conversations get "TOP" followed by the current time in milliseconds;
            // unpinning stores an empty string.
            conversation.setExtField(isTop ? "TOP" + System.currentTimeMillis() : "");
        }
        EventBus.getDefault().post("action_refresh_conversation");
    }

    public static boolean isConversationTop(String conversationId) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        // startsWith handles a null ext field as not pinned.
        return conversation != null && StringUtils.startsWith(conversation.getExtField(), "TOP");
    }

    /**
     * 消息免打扰：缓存 conversationId+"Notice"，与聊天详情界面的开关相同
     */
    public static void setConversationMute(String conversationId, boolean isMute) {
        // Stored as a boolean and read back by isConversationMute with parseBoolean, defaulting to
        // not muted.
        BaseAppUtils.setCacheValue(conversationId + "Notice", isMute);
        EventBus.getDefault().post("action_refresh_conversation");
    }

    public static boolean isConversationMute(String conversationId) {
        return Boolean.parseBoolean(BaseAppUtils.getCacheValue(conversationId + "Notice", "false"));
    }

    /**
     * 清空会话的聊天记录，并通知打开的聊天界面与会话列表
     */
    public static void clearConversation(String conversationId) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        if (conversation != null) {
            conversation.clearAllMessages();
        }
        // The Intent event is posted even when the conversation does not exist locally; its action
        // and extra key are both CLEAR_MESSAGE.
        Intent intent = new Intent(EConstant.CLEAR_MESSAGE);
        intent.putExtra(EConstant.CLEAR_MESSAGE, conversationId);
        EventBus.getDefault().post(intent);
        EventBus.getDefault().post("action_refresh_conversation");
    }

    /**
     * 刷新未读：好友申请数（OnChatListener.onNewContact）与会话列表的未读消息数
     */
    public static void refreshUnread() {
        ERequestHelper.refreshUnRead();
        EventBus.getDefault().post("action_refresh_conversation");
    }

    /**
     * 聊天用户登录；已登录的其他账号（切换身份时）先退出
     */
    public static void eUserLogin(String userName, String password, final EMCallBack emCallBack) {
        // Logs out only when a different user is logged in; the same user logs in again without
        // logging out first.
        String currentUser = EMClient.getInstance().getCurrentUser();
        if (StringUtils.isNotEmpty(currentUser) && !currentUser.equals(userName)) {
            EMClient.getInstance().logout(true);
        }
        // Registers the message listener again before the login.
        notifyMsgListener();
        EMClient.getInstance().login(userName, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                Log.d("STAG", "聊天登录成功！");
                // The caller's callback runs first; a successful login then asks the conversation
                // list to refresh.
                if (emCallBack != null) {
                    emCallBack.onSuccess();
                }
                EventBus.getDefault().post("action_refresh_conversation");
            }

            @Override
            public void onError(int code, String error) {
                Log.d("STAG", "聊天登录失败：" + error);
                if (emCallBack != null) {
                    emCallBack.onError(code, error);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (emCallBack != null) {
                    emCallBack.onProgress(progress, status);
                }
            }
        });
    }

    /**
     * 聊天用户退出
     */
    public static void eUserLogout() {
        EMClient.getInstance().logout(true);
        conversationIds.clear();
    }

    /**
     * 指令消息：在会话中转发给打开的界面（"会话ID@指令"），并处理提醒、已读、清除记录、删除好友
     */
    private static void doCmdMessage(EMMessage message) {
        // Assumes a command message body, which is what onCmdMessageReceived delivers.
        String action = ((EMCmdMessageBody) message.getBody()).action();
        String conversationId = EConversationEntity.getConversionId(message);
        Intent intent = new Intent();
        // Every command is posted first as "conversationId@action", whatever it is.
        intent.putExtra("EXTRA_DO_ACTION", conversationId + "@" + action);
        EventBus.getDefault().post(intent);
        // Mentions arrive as CHAT_ACTION_ALERT + "_" + user id; only a mention of the current user
        // sets the cached flag.
        if (action.startsWith(EConstant.CHAT_ACTION_ALERT + "_")) {
            // 群中@了当前用户
            if (action.equals(EConstant.CHAT_ACTION_ALERT + "_" + EMClient.getInstance().getCurrentUser())) {
                // The cache key is CHAT_ACTION_ALERT followed directly by the conversation id,
                // with no separator.
                BaseAppUtils.setCacheValue(EConstant.CHAT_ACTION_ALERT + conversationId, true);
                EventBus.getDefault().post("action_refresh_conversation");
            }
        } else if (action.equals(EConstant.CHAT_ACTION_READ_MSG)) {
            // The command carries the read message's id in "msgId"; its sender is the reader.
            readMessage(conversationId, message.getStringAttribute("msgId", ""), message.getFrom());
        } else if (action.equals(EConstant.CHAT_ACTION_DELETE_CHAT)) {
            // 对方同步清除了聊天记录：清除本地记录并留下提示
            clearConversation(conversationId);
            // Built after clearing, so the tip survives; it is saved locally as a message received
            // from the other side and is not sent.
            EMMessage tipMessage = EMMessage.createTxtSendMessage("对方同步清除了与你的所有聊天记录", EMClient.getInstance().getCurrentUser());
            tipMessage.setFrom(conversationId);
            tipMessage.setChatType(EMMessage.ChatType.Chat);
            tipMessage.setDirection(EMMessage.Direct.RECEIVE);
            tipMessage.setMsgTime(System.currentTimeMillis());
            tipMessage.setAttribute("tipChat", true);
            tipMessage.setAttribute("action", EConstant.CHAT_ACTION_DELETE_CHAT);
            EMClient.getInstance().chatManager().saveMessage(tipMessage);
            EventBus.getDefault().post("action_refresh_chat");
        } else if (action.equals(EConstant.CHAT_ACTION_DELETE_CONTACT)) {
            // 对方删除了好友
            Intent deleteIntent = new Intent();
            // Posted twice: as an Intent carrying the conversation id, and as the bare action
            // string.
            deleteIntent.putExtra("EXTRA_DO_ACTION", EConstant.CHAT_ACTION_DELETE_CONTACT);
            deleteIntent.putExtra(EConstant.CHAT_ACTION_DELETE_CONTACT, conversationId);
            EventBus.getDefault().post(deleteIntent);
            EventBus.getDefault().post(EConstant.CHAT_ACTION_DELETE_CONTACT);
        } else if (action.equals(EConstant.CHAT_JOIN_GROUP)) {
            EventBus.getDefault().post("action_refresh_group");
            EventBus.getDefault().post("action_refresh_conversation");
        }
    }

    /**
     * 群消息已读回执：记下读过的用户（readUser，逗号分隔）与人数（readCount）
     */
    private static void readMessage(String conversationId, String msgId, String reader) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        // A conversation or message that is not stored locally is ignored.
        EMMessage readMessage = conversation == null ? null : conversation.getMessage(msgId, false);
        if (readMessage == null) {
            return;
        }
        String readUser = readMessage.getStringAttribute("readUser", "");
        List<String> readers = new ArrayList<>();
        // An empty readUser splits into one empty entry, which is dropped.
        for (String user : readUser.split(",")) {
            if (StringUtils.isNotEmpty(user)) {
                readers.add(user);
            }
        }
        // A repeated receipt from the same reader changes nothing.
        if (readers.contains(reader)) {
            return;
        }
        readers.add(reader);
        // Example: readUser "a,b" and reader c give "a,b,c" with readCount 3.
        readMessage.setAttribute("readUser", StringUtils.join(readers, ","));
        readMessage.setAttribute("readCount", readers.size());
        EMClient.getInstance().chatManager().updateMessage(readMessage);
        EventBus.getDefault().post("ACTION_REFRESH_CHAT_LIST");
    }

    /**
     * 新消息通知：打开的会话、免打扰的会话、免打扰时段与关闭提醒时不通知。
     * 通知ID为会话ID的hashCode；划掉通知时由 NotificationBroadcastReceiver 清除。
     */
    private static void notifyMessage(EMMessage message) {
        String conversationId = EConversationEntity.getConversionId(message);
        // No notification for a conversation open on screen, a muted conversation, the silence
        // window, or when notices are turned off.
        if (conversationIds.contains(conversationId) || isConversationMute(conversationId) || isSilence()
                || !Boolean.parseBoolean(BaseAppUtils.getCacheValue(BravivioMessageNoticeSetActivity.KEY_NOTIFY, "true"))) {
            return;
        }
        if (isOpenFunction(EConstant.ChatFunctionEnum.消息提醒控制)) {
            // 打开会话前只提醒一次
            if (ARecord.get("BravivioChatNotice").getBoolean(conversationId, false)) {
                return;
            }
            ARecord.get("BravivioChatNotice").setAttr(conversationId, true);
        }
        String title = BaseAppUtils.getApplicationName(context);
        CharSequence content = "您收到一条新消息";
        if (Boolean.parseBoolean(BaseAppUtils.getCacheValue(BravivioMessageNoticeSetActivity.KEY_NOTIFY_DETAILS, "true"))) {
            try {
                // With details on, the "name" in the extern object of "em_apns_ext" replaces the
                // app name as title; a parse error only logs and keeps the app name.
                JSONObject extern = new JSONObject(message.getStringAttribute("em_apns_ext", "{}")).optJSONObject("extern");
                if (extern != null && StringUtils.isNotEmpty(extern.optString("name"))) {
                    title = extern.optString("name");
                }
            } catch (Exception e) {
                Log.d("STAG", "推送扩展解析失败：" + e.getMessage());
            }
            content = BravivioBaseMessageRender.doMessageTipRender(context, message.getStringAttribute("action", "none"), message, true);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on each notification; on older releases there are no channels.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL_ID, "聊天消息", NotificationManager.IMPORTANCE_HIGH));
        }
        // FLAG_IMMUTABLE is added only where the platform has it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // One id per conversation, so a newer message replaces the conversation's previous
        // notification; the same number is the request code of both PendingIntents, keeping them
        // apart per conversation.
        int notifyId = conversationId.hashCode();

        // Implicit intent whose action is the chat activity's simple class name, limited to this
        // app's package.
        Intent chatIntent = new Intent(AConstant.BravivioChatActivity.class.getSimpleName());
        chatIntent.setPackage(context.getPackageName());
        chatIntent.putExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name(), conversationId);
        chatIntent.putExtra(AConstant.BravivioChatActivity.EXTRA_CHAT_TYPE.name(), message.getChatType().ordinal());
        // Needed because the activity is started from the application context.
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Explicit broadcast to NotificationBroadcastReceiver with the conversation id, sent when
        // the notification is swiped away.
        Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
        deleteIntent.putExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name(), conversationId);

        // Sound and vibration are each added only when their cached setting is on; both default to
        // on.
        int defaults = 0;
        if (Boolean.parseBoolean(BaseAppUtils.getCacheValue(BravivioMessageNoticeSetActivity.KEY_NOTIFY_VOICE, "true"))) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (Boolean.parseBoolean(BaseAppUtils.getCacheValue(BravivioMessageNoticeSetActivity.KEY_NOTIFY_VIBRATE, "true"))) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        // Falls back to the platform chat icon when the app has no icon.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        Notification notification = new NotificationCompat.Builder(context, NOTIFY_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setContentIntent(PendingIntent.getActivity(context, notifyId, chatIntent, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, notifyId, deleteIntent, flags))
                .build();
        notificationManager.notify(notifyId, notification);
    }

    /**
     * 是否在免打扰时段（按一天中的时分比较，可跨零点）
     */
    private static boolean isSilence() {
        if (!Boolean.parseBoolean(BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE, "false"))) {
            return false;
        }
        // The stored times are milliseconds, but only their hour and minute count; the date is
        // ignored.
        int start = minuteOfDay(Long.parseLong(BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE_START_TIME, "0")));
        int stop = minuteOfDay(Long.parseLong(BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE_STOP_TIME, "0")));
        int now = minuteOfDay(System.currentTimeMillis());
        // Example: start 22:00 (1320) and stop 07:00 (420) wrap past midnight, so 23:30 (1410) and
        // 06:00 (360) are silent while 12:00 (720) is not; equal start and stop mean never silent.
        return start <= stop ? now >= start && now < stop : now >= start || now < stop;
    }

    private static int minuteOfDay(long millis) {
        // Uses the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * 其他应用分享的内容（AIntent.startForwardText/Image/WebUrl）做成消息，打开转发界面
     */
    public static class OnShareListener {
        @Subscribe
        public void onEvent(ShareEntity share) {
            // Text, image and web shares are forwarded; any other ShareEntity subtype is ignored.
            if (share instanceof ShareTextEntity) {
                EMessage.forwardTextMessage(((ShareTextEntity) share).getText());
            } else if (share instanceof ShareImageEntity) {
                EMessage.forwardImageMessage(((ShareImageEntity) share).getImageUrl());
            } else if (share instanceof ShareWebEntity) {
                // the body that BravivioWebUrlMessageRender shows
                Map<String, Object> web = new HashMap<>();
                web.put("title", share.getTitle());
                web.put("content", share.getContent());
                web.put("url", ((ShareWebEntity) share).getWebUrl());
                web.put("imgUrl", share.getThumbUrl());
                // Sent as a message with action CHAT_ACTION_WEB_URL and this map as its body.
                EMessage.forwardOtherMessage(EConstant.CHAT_ACTION_WEB_URL, web);
            }
        }
    }

    /**
     * 好友申请数的监听（ERequestHelper.refreshUnRead）
     */
    public interface OnChatListener {
        void onNewContact(int unreadCount);
    }

    /**
     * 消息发送成功的监听
     */
    public interface OnSendMessageListener {
        void onSendMessage(String conversationId, EMMessage emMessage);
    }
}
