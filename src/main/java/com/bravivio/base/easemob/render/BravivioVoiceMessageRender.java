/*
 * Shows voice messages as a bar whose width scales with duration. A tap plays or stops the voice
 * through MediaUtils and animates the speaker icon, and playback progress is published on
 * EventBus. Per-message state lives in ARecord under the message id: "play" marks a voice as
 * heard, "listening" marks it as playing, and "doPlay" asks the next bind to start it. The static
 * voiceMessage pool holds unheard received voices that have been bound. When a received voice
 * finishes, the next entry in the pool is flagged "doPlay" and the adapter is refreshed, so that
 * row's bind runs the click handler. Renders and clicks run on the main thread, while the progress
 * timer posts from its own thread.
 */
package com.bravivio.base.easemob.render;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.MediaUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.activity.BravivioChatActivity;
import com.bravivio.base.easemob.entity.message.EMVoiceEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import es.dmoral.toasty.Toasty;

/**
 * 语音消息体渲染器
 */
public class BravivioVoiceMessageRender extends BravivioBaseMessageRender {

    /**
     * Progress events are posted as plain strings, either bare (ACTION_STOP) or as "NAME|value",
     * so subscribers must split on "|".
     */
    public static String ACTION_PLAY = "ACTION_PLAY";
    public static String ACTION_STOP = "ACTION_STOP";
    public static String ACTION_MAX_DURATION = "ACTION_MAX_DURATION";
    /**
     * Static, so it is shared by every renderer instance. A manual stop clears it, which blocks
     * the auto-next chain, and each new start sets it again.
     */
    static boolean autoNext = true;
    /**
     * Keyed by message id and kept in insertion order; entries are added when an unheard received
     * voice is bound and removed once it is heard or has finished.
     */
    static LinkedHashMap<String, EMMessage> voiceMessage = new LinkedHashMap<>();

    public static void clearAutoPool() {
        voiceMessage.clear();
    }

    /**
     * Bound to the main looper so animation frames and auto-next steps touch views on the UI
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 取得获取播放的下一个语音的唯一标识；
     *
     * @param msgId 当前正在播放的语音标识
     * @return 下一个语音的唯一标识
     */
    final String getNextVoiceKey(String msgId) {
        // The pool is copied into a list and ordered by the inherited sortMessage, and the entry
        // after msgId is returned. If msgId is last or absent, the first entry is returned
        // instead, and the result is null only when the pool is empty. With a pool of A,B,C: B
        // gives C, C gives A, and X gives A.
        String key = null;
        List<EMMessage> messages = new ArrayList<>();
        for (Map.Entry<String, EMMessage> entry : voiceMessage.entrySet()) {
            messages.add(entry.getValue());
        }
        sortMessage(messages);
        for (int i = 0; i < messages.size(); i++) {
            EMMessage message = messages.get(i);
            if (message.getMsgId().equals(msgId)) {
                if (i < messages.size() - 1) {
                    key = messages.get(i + 1).getMsgId();
                    break;
                }
            }
        }
        if (key == null && messages.size() > 0) {
            key = messages.get(0).getMsgId();
        }
        return key;
    }

    /**
     * Set by startProgressNotify and cancelled by stopProgress.
     */
    private Timer timer;

    /**
     * level picks one of the three animation frames, and isLeft is true for received messages.
     */
    final void startPlay(final boolean isLeft, final String msgId, final int level) {
        try {
            // The loop ends once the icon's row has been bound again, to another message or anew.
            if (voiceImage == null || voiceImage.getTag(R.id.android_base_imgVoice) != this) {
                return;
            }
            if (isLeft) {
                voiceImage.setImageResource(leftVoiceResource[level]);
                // Once the message is no longer "listening", the icon is reset to the last frame
                // with the idle tint and no further frame is scheduled, which ends the loop.
                if (!ARecord.get(msgId).getBoolean("listening", false)) {
                    voiceImage.setImageResource(leftVoiceResource[2]);
                    ImageUtils.tintDrawable(voiceImage.getDrawable(),
                            ColorStateList.valueOf(EConfig.getLeftChatVoiceImageColor()));
                    return;
                }
                ImageUtils.tintDrawable(voiceImage.getDrawable(),
                        ColorStateList.valueOf(EConfig.getLeftChatVoicePlayImageColor()));
            } else {
                voiceImage.setImageResource(rightVoiceResource[level]);
                if (!ARecord.get(msgId).getBoolean("listening", false)) {
                    voiceImage.setImageResource(rightVoiceResource[2]);
                    ImageUtils.tintDrawable(voiceImage.getDrawable(),
                            ColorStateList.valueOf(EConfig.getRightChatVoiceImageColor()));
                    return;
                }

                ImageUtils.tintDrawable(voiceImage.getDrawable(),
                        ColorStateList.valueOf(EConfig.getRightChatVoicePlayImageColor()));
            }
            // Frames advance every 300ms and wrap after the last one: 0→1→2→0. The right array's
            // length also bounds the left frames because both arrays hold three entries.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (level + 1 >= rightVoiceResource.length) {
                        startPlay(isLeft, msgId, 0);
                    } else {
                        startPlay(isLeft, msgId, level + 1);
                    }
                }
            }, 300);
        } catch (Exception ignored) {

        }

    }

    /**
     * 语音播放动画图标
     */
    private ImageView voiceImage;

    /**
     * 开启进度条
     */
    final void startProgressNotify() {
        // Progress runs only if the voice progress-bar function is enabled and the cached
        // "KEY_VOICE_PLAY_BAR" setting, which defaults to "true", is not false.
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音进度条)) {
            return;
        }
        boolean playBar = Boolean.parseBoolean(BaseAppUtils.getCacheValue("KEY_VOICE_PLAY_BAR", "true"));
        if (!playBar) {
            return;
        }


        // The task fires immediately and then every 50ms on the timer's own thread. While the
        // player is playing, it posts the duration and then the position, for example
        // "ACTION_PLAY|1250" at 1.25s. Errors from the player are ignored.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (MediaUtils.getMediaPlayer() != null) {
                    try {
                        if (MediaUtils.getMediaPlayer().isPlaying()) {

                            EventBus.getDefault().post(ACTION_MAX_DURATION + "|" + MediaUtils.getMediaPlayer().getDuration());
                            EventBus.getDefault().post(ACTION_PLAY + "|" + MediaUtils.getMediaPlayer().getCurrentPosition());
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        };
        timer.schedule(task, 0, 50);
    }

    /**
     * ACTION_STOP is posted even when no timer was started, so listeners always get a stop signal.
     */
    final void stopProgress() {
        if (timer != null) {
            timer.cancel();
        }
        EventBus.getDefault().post(ACTION_STOP);
    }

    /**
     * 语音播放动画的图片序列
     */
    private int[] rightVoiceResource = new int[]{
            R.drawable.android_base_easemob_right_voice_0,
            R.drawable.android_base_easemob_right_voice_1,
            R.drawable.android_base_easemob_right_voice_2
    };
    private int[] leftVoiceResource = new int[]{
            R.drawable.android_base_easemob_left_voice_0,
            R.drawable.android_base_easemob_left_voice_1,
            R.drawable.android_base_easemob_left_voice_2
    };

    /**
     * 返回聊天列表的对应的layout布局
     */
    @Override
    public int getChatLayout(String appid, EMMessage message) {
        // Received voices use the left layout, and sent ones use the right.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            return R.layout.android_base_easemob_message_voice_left;
        } else {
            return R.layout.android_base_easemob_message_voice_right;
        }
    }


    /**
     * 渲染聊天列表中的布局
     *
     * @param appid    消息归属的APPID
     * @param message  消息信息
     * @param holder   布局
     * @param onAction 相关业务回调
     */
    @Override
    public void onChatRender(String appid, final EMMessage message, final BravivioViewHolder holder, BravivioBaseChatAction onAction) {
        // Body resolution follows the same rules as in the video renderer: VOICE messages are cast
        // directly, and other messages are parsed from their text payload.
        final EMVoiceMessageBody voiceMessageBody;
        if (message.getType() == EMMessage.Type.VOICE) {
            voiceMessageBody = (EMVoiceMessageBody) message.getBody();
        } else {
            EMTextMessageBody textMessageBody = (EMTextMessageBody) message.getBody();
            EMessageEntity emessageEntity = EMessageEntity.objectFromData(textMessageBody.getMessage());
            voiceMessageBody = (EMVoiceMessageBody) emessageEntity.checkEMMessageBody();
        }
        // The length is shown with a seconds mark, so 12 becomes 12".
        holder.setTextView(R.id.android_base_tvMessage, voiceMessageBody.getLength() + "\"");
        voiceImage = holder.getView(R.id.android_base_imgVoice);
        // Tags the icon with this renderer so that startPlay can tell whether the row still
        // belongs to it.
        voiceImage.setTag(R.id.android_base_imgVoice, this);
        FrameLayout androidBaseFlVoice = holder.getView(R.id.android_base_flVoice);
        // 语音条宽度按时长占比计算，满60秒为最大宽度
        double cutWidth = DensityUtils.getWidthInPx() - DensityUtils.dip2px(50);
        // Assigning the int cast to a double truncates the usable width to whole pixels.
        cutWidth = (int) (cutWidth * 0.8);
        double cutLength = NumberUtils.formatToDouble(voiceMessageBody.getLength()) / 60d;
        cutLength = Math.min(cutLength, 1);

        ViewGroup.LayoutParams layoutParams = androidBaseFlVoice.getLayoutParams();
        // For example, on a 1080px screen where dip2px(50) is 150, cutWidth is (1080-150)*0.8 =
        // 744. A 15s voice gives 744*0.25 = 186px, which the 100dp floor raises (300px at 3x). A
        // 90s voice is capped at the full 744px.
        layoutParams.width = Math.max((int) (cutWidth * cutLength), DensityUtils.dip2px(100));
        androidBaseFlVoice.setLayoutParams(layoutParams);

        LinearLayout llVoiceMessageBodyContainer =
                holder.getView(R.id.android_base_llVoiceContainer);

        // Only received voices take part in the red dot and the auto-play pool. Heard ones leave
        // the pool, and unheard ones join it.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            if (ARecord.get(message.getMsgId()).getBoolean("play", false)) {
                holder.setVisibility(R.id.android_base_red, View.GONE);
                voiceMessage.remove(message.getMsgId());
            } else {
                holder.setVisibility(R.id.android_base_red, View.VISIBLE);
                voiceMessage.put(message.getMsgId(), message);
            }
            // Bubble background and idle icon tint depend on direction.
            llVoiceMessageBodyContainer.setBackgroundColor(EConfig.getLeftChatBackgroundColor());
            ImageUtils.tintDrawable(voiceImage.getDrawable(),
                    ColorStateList.valueOf(EConfig.getLeftChatVoiceImageColor()));
        } else {
            llVoiceMessageBodyContainer.setBackgroundColor(EConfig.getRightChatBackgroundColor());
            ImageUtils.tintDrawable(voiceImage.getDrawable(),
                    ColorStateList.valueOf(EConfig.getRightChatVoiceImageColor()));
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached in-call flag selects earpiece playback and triggers a toast saying
                // so.
                boolean isInCall = Boolean.parseBoolean(BaseAppUtils.getCacheValue("KEY_IN_CALL_VOICE", "false"));
                // A tap while playing acts as stop. Clearing autoNext means a completion callback
                // that runs after this does not chain to the next voice.
                if (ARecord.get(message.getMsgId()).getBoolean("listening", false)) {
                    autoNext = false;
                    ARecord.get(message.getMsgId()).setAttr("listening", false);
                    MediaUtils.stopMedia(v.getContext());
                } else {
                    if (isInCall) {
                        Toasty.normal(holder.context, "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                    }
                    autoNext = true;
                    ARecord.get(message.getMsgId()).setAttr("play", true);
                    ARecord.get(message.getMsgId()).setAttr("listening", true);
                    holder.setVisibility(R.id.android_base_red, View.GONE);
                    String path = EMVoiceEntity.checkVoiceUrl(voiceMessageBody);
                    // On completion: clear "listening", which also ends the icon loop; stop
                    // progress; and notify EConfig. Then, for received voices, chain only if the
                    // chat screen is active, the cached auto-next setting allows it, and autoNext
                    // was not cleared by a manual stop.
                    MediaUtils.playUrl(v.getContext(), path, false, isInCall, new Runnable() {
                        @Override
                        public void run() {
                            ARecord.get(message.getMsgId()).setAttr("listening", false);
                            stopProgress();
                            EConfig.playVoicePlayDone();
                            if (message.direct() == EMMessage.Direct.RECEIVE) {
                                boolean autoNextBool = Boolean.parseBoolean(BaseAppUtils.getCacheValue("KEY_AUTO_NEXT_VOICE", "true"));
                                // 语音播放完毕，自动播放下一条
                                if (BravivioChatActivity.ISCHATING && autoNextBool && autoNext) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            String nextVoiceKey
                                                    = getNextVoiceKey(message.getMsgId());
                                            // The next key is computed before the current id is
                                            // removed, because getNextVoiceKey needs the current
                                            // id to find its position. If the current voice was
                                            // the only entry, the key is its own id. After
                                            // removal, the lookup returns null, so nothing plays.
                                            voiceMessage.remove(message.getMsgId());
                                            if (nextVoiceKey != null && voiceMessage.get(nextVoiceKey) != null && !ARecord.get(voiceMessage.get(nextVoiceKey).getMsgId()).getBoolean("listening", false)) {
                                                ARecord.get(voiceMessage.get(nextVoiceKey).getMsgId()).setAttr("doPlay", true);
                                                holder.getAdapter().notifyDataSetChanged();
                                            }
                                        }
                                    }, 300);
                                }
                            }
                        }
                    });
                    // Animation and progress start after playUrl has been called.
                    startPlay(message.direct() == EMMessage.Direct.RECEIVE, message.getMsgId(), 0);
                    startProgressNotify();
                }
            }
        };
        androidBaseFlVoice.setOnClickListener(onClickListener);
        // "doPlay" is consumed by one bind: the row clicks itself and clears the flag, so later
        // rebinds do not restart it.
        if (ARecord.get(message.getMsgId()).getBoolean("doPlay", false)) {
            onClickListener.onClick(androidBaseFlVoice);
            ARecord.get(message.getMsgId()).setAttr("doPlay", false);
        }

        // The forward item is hidden for voice messages.
        if (onAction != null) {
            onAction.getLongClickMenu(message.getMsgId())
                    .setItemHidden("转发消息", true)
                    .bindLongClick(androidBaseFlVoice);
        }

        // A row rebound while its voice is still playing restarts the icon animation on the newly
        // bound view.
        if (ARecord.get(message.getMsgId()).getBoolean("listening", false)) {
            startPlay(message.direct() == EMMessage.Direct.RECEIVE, message.getMsgId(), 0);
        }

    }

    /**
     * 该消息体是否支持展示
     *
     * @param appid   消息归属appid
     * @param message 消息体
     * @return 如果当前专属于渲染器的消息，请返回true
     */
    @Override
    public boolean onChatShow(String appid, EMMessage message) {
        // Claims voice-typed messages, and text messages that carry a voice (appid "voice").
        return message.getType() == EMMessage.Type.VOICE || "voice".equals(appid);
    }

    /**
     * 该消息体专属的提示
     *
     * @param appid   消息所属的appid
     * @param message 消息体
     * @return 在消息列表和系统推送的提示消息
     */
    @Override
    public CharSequence onMessageTipRender(String appid, EMMessage message) {
        // Only the "voice" appid gets the voice tip. A VOICE-typed message with another appid gets
        // the base tip.
        if (appid.equals("voice")) {
            return "[语音]";
        }
        return super.onMessageTipRender(appid, message);
    }

    /**
     * 将该消息[转为分享对象]
     * 语音消息不支持分享
     *
     * @param appid   消息所属的appid
     * @param message 消息体
     * @return 分享的分享实体
     */
    @Override
    public ShareEntity onShareToOther(String appid, EMMessage message) {
        // Every call returns a non-shareable entity, whatever the appid, and never defers to the
        // base class.
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.setDoShare(false);
        return shareEntity;
    }
}
