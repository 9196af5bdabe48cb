/*
 * Chat settings screen. It holds four switches whose states are stored as strings in the app cache
 * under the KEY_* constants, plus actions to clear all chat history and set the chat background.
 * initView attaches the switch listeners before initValue sets the stored states, so loading fires
 * onCheckedChanged and writes the same values back. Background changes are stored under
 * KEY_CHAT_BG and announced with the "ACTION_REFRESH_CHAT_BG" event. The album picker's result
 * returns through onDefaultEvent.
 */
package com.bravivio.base.easemob.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.dao.AppCacheHelper;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;

import java.util.Map;

public class BravivioMessageChatSetActivity extends BravivioBaseSlidingActivity implements CompoundButton.OnCheckedChangeListener {

    private Switch stInCallVoice;
    private Switch stReturnSend;
    private Switch stAutoNextVoice;
    private Switch stPlayBar;

    /**
     * Cache keys shared with code that reads these settings; the defaults for missing values live
     * in initValue.
     */
    public static final String KEY_IN_CALL_VOICE = "KEY_IN_CALL_VOICE";
    public static final String KEY_RETURN_SEND = "KEY_RETURN_SEND";
    public static final String KEY_AUTO_NEXT_VOICE = "KEY_AUTO_NEXT_VOICE";
    public static final String KEY_CHAT_BG = "KEY_CHAT_BG";
    public static final String KEY_VOICE_PLAY_BAR = "KEY_VOICE_PLAY_BAR";

    /**
     * Values are cached as strings and parsed with Boolean.parseBoolean, so anything other than
     * "true" (ignoring case) reads as false. Missing entries default to off for in-call voice and
     * return-to-send, and on for auto-next voice and the play bar.
     */
    public void initValue() {
        boolean inCallVoice = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_IN_CALL_VOICE, "false"));
        boolean returnSend = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_RETURN_SEND, "false"));
        boolean autoNextVoice = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_AUTO_NEXT_VOICE, "true"));
        boolean playBar = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_VOICE_PLAY_BAR, "true"));
        stInCallVoice.setChecked(inCallVoice);
        stReturnSend.setChecked(returnSend);
        stAutoNextVoice.setChecked(autoNextVoice);
        stPlayBar.setChecked(playBar);
        // Only the play-bar row is hidden when the feature is off; its switch is still loaded and
        // keeps its stored value.
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音进度条)) {
            findViewById(R.id.android_base_llPlayBar).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_message_chat_set);
        // Marks this screen as taking part in event delivery, which the album result in
        // onDefaultEvent depends on.
        isEvent = true;
        initView();
    }

    public void initView() {
        stInCallVoice = getView(R.id.android_base_stInCallVoice);
        stReturnSend = getView(R.id.android_base_stReturnSend);
        stAutoNextVoice = getView(R.id.android_base_stAutoNextVoice);
        stPlayBar = getView(R.id.android_base_stPlayBar);
        stInCallVoice.setOnCheckedChangeListener(this);
        stReturnSend.setOnCheckedChangeListener(this);
        stAutoNextVoice.setOnCheckedChangeListener(this);
        stPlayBar.setOnCheckedChangeListener(this);
        findViewById(R.id.android_base_llClearAll).setOnClickListener(this);
        findViewById(R.id.android_base_llChatBg).setOnClickListener(this);
        initValue();
    }

    /**
     * Switches are matched by identity, so each one writes only its own key.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton == stInCallVoice) {
            BaseAppUtils.setCacheValue(KEY_IN_CALL_VOICE, isChecked);
        } else if (compoundButton == stReturnSend) {
            BaseAppUtils.setCacheValue(KEY_RETURN_SEND, isChecked);
        } else if (compoundButton == stAutoNextVoice) {
            BaseAppUtils.setCacheValue(KEY_AUTO_NEXT_VOICE, isChecked);
        } else if (compoundButton == stPlayBar) {
            BaseAppUtils.setCacheValue(KEY_VOICE_PLAY_BAR, isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.android_base_llClearAll) {
            DialogUtils.confirm(context, "清空聊天记录", "将清空所有个人和群的聊天记录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Deletes the messages in every conversation the chat manager returns, then
                    // asks conversation lists to refresh.
                    Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
                    for (EMConversation conversation : conversations.values()) {
                        conversation.clearAllMessages();
                    }
                    toast("清空成功！");
                    org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_conversation");
                }
            });
        } else if (view.getId() == R.id.android_base_llChatBg) {
            BravivioPopupMenu.newInstance(context)
                    .setTitle("设置聊天背景")
                    .setLineColor(Color.parseColor("#cccccc"))
                    .addItem("重置聊天背景", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem item, View anchor) {
                            // Resetting stores null under KEY_CHAT_BG, then chat screens are told
                            // to reload their background.
                            BaseAppUtils.setCacheValue(KEY_CHAT_BG, null);
                            toast("聊天背景重置成功！");
                            org.greenrobot.eventbus.EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
                        }
                    })
                    .addItem("从相册中选择图片", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem item, View anchor) {
                            Bundle bundle = new Bundle();
                            bundle.putInt(AConstant.BravivioAlbumActivity.EXTRA_MAX_SELECT.name(), 1);
                            // The "SetChatBg" tag travels with the album request and comes back as
                            // the action in onDefaultEvent, which is how the picked image is
                            // recognised.
                            bundle.putString("EXTRA_DO_ACTION", "SetChatBg");
                            AIntent.startAlbum(context, bundle);
                        }
                    })
                    .addItem("将已选择的背景图应用到所有聊天场景", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem item, View anchor) {
                            toast("已将当前聊天应用到所有聊天场景！");
                            // Removes every cache entry tagged "ChatBg", then asks chat screens to
                            // reload their background.
                            AppCacheHelper.deleteCacheByTag("ChatBg");
                            org.greenrobot.eventbus.EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
                        }
                    })
                    .showFromCenterMask();
        }
    }

    @Override
    public void onDefaultEvent(String action, Intent intent) {
        super.onDefaultEvent(action, intent);
        // Stores the single picked image path as the chat background and announces the change.
        if (action.equals("SetChatBg")) {
            BaseAppUtils.setCacheValue(KEY_CHAT_BG, intent.getStringExtra(AConstant.BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH.name()));
            toast("聊天背景设置成功！");
            org.greenrobot.eventbus.EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
        }
    }
}
