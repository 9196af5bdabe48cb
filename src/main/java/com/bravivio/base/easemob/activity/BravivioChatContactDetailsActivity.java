/*
 * Shows the chat settings for one contact: onCreate reads the user code, initView wires the rows
 * and hides those whose chat functions are off, and showUserInfo loads the user so that initValue
 * can fill the views once the entity arrives. The pin and do-not-disturb switches write their
 * state through onCheckedChanged, storing it in the conversation's ext field or in the app cache.
 * onClick turns row taps into switch toggles, dialogs, history clearing, QR display or background
 * selection. Changes are announced as EventBus posts of plain strings or Intents, and
 * onDefaultEvent handles the album result and contact deletion. initView must run before
 * showUserInfo because the load callback writes into the views it finds.
 */
package com.bravivio.base.easemob.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.dao.AppCacheHelper;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.server.BaseAppScheme;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 聊天好友信息页面
 */
public class BravivioChatContactDetailsActivity extends BravivioBaseSlidingActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Extra key for the user code, built from the enum constant's name so it matches the key used
     * by AConstant.BravivioUserInfoActivity.
     */
    public static String EXTRA_USER_CODE = AConstant.BravivioUserInfoActivity.EXTRA_USER_CODE.name();


    protected TextView tvName, tvMarkName;


    protected Switch switchNotice, switchTop;

    /**
     * Serves as the conversation id and as the prefix of cache keys such as userCode + "Notice"
     * and userCode + "ChatBg"; it stays null when the intent has no extras.
     */
    protected String userCode;

    /**
     * Null until the showUserInfo callback succeeds; onClick checks it before handling the head,
     * mark-name and QR code rows.
     */
    protected EUserEntity userEntity;
    protected ImageView imgHead;

    /**
     * Called only from the success branch of showUserInfo's callback, so the views from initView
     * already exist; it does nothing while userEntity is null.
     */
    protected void initValue() {
        if (userEntity != null) {
            tvName.setText(userEntity.getUserNickName());
            GlideApp.with(context.getApplicationContext())
                    .load(userEntity.getUserHeadImgUrl())
                    .into(imgHead);

            // With no local conversation there is nothing to pin or configure, so the chat config
            // and mark-name rows are hidden.
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userCode);
            // Pinned means the ext field starts with "TOP", the prefix onCheckedChanged writes; an
            // empty field reads as not pinned.
            if (conversation != null)
                switchTop.setChecked(conversation.getExtField().startsWith("TOP"));
            else {
                findViewById(R.id.android_base_llChatConfig).setVisibility(View.GONE);
                findViewById(R.id.android_base_llMarkName).setVisibility(View.GONE);
            }
            // The flag is stored as text and read back with a default of "false"; for user code
            // "u1" the key is "u1Notice".
            switchNotice.setChecked(Boolean.parseBoolean(BaseAppUtils.getCacheValue(userCode + "Notice", "false")));
            // Listeners are attached only after the initial checked states are set, so restoring
            // saved values does not trigger onCheckedChanged writes or refresh posts.
            switchTop.setOnCheckedChangeListener(this);
            switchNotice.setOnCheckedChangeListener(this);

            // A friend sees the stored mark name, and the row is made visible when 设置备注名 is open,
            // even if it was hidden above for a missing conversation; for a non-friend the row
            // stays only when 设置备注名_自动加为好友 is open.
            if (userEntity.isFriend()) {
                tvMarkName.setText(userEntity.getContact().getMarkName());
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名)) {
                    findViewById(R.id.android_base_llMarkName).setVisibility(View.VISIBLE);
                }
            } else {
                if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名_自动加为好友)) {
                    findViewById(R.id.android_base_llMarkName).setVisibility(View.GONE);
                }
                // Placeholder text for a non-friend, who has no stored mark name yet.
                tvMarkName.setText("点击设置备注名");
            }

        }

    }

    /**
     * Registers this activity as the click listener for every settings row, then hides each row
     * whose chat function is turned off in EConfig.
     */
    protected void initView() {
        tvName = getView(R.id.android_base_tvName);
        imgHead = getView(R.id.android_base_imgHead);
        tvMarkName = getView(R.id.android_base_tvMarkName);


        switchNotice = getView(R.id.android_base_switchNotice);
        switchTop = getView(R.id.android_base_switchTop);


        findViewById(R.id.android_base_llNotice).setOnClickListener(this);
        findViewById(R.id.android_base_llTop).setOnClickListener(this);
        findViewById(R.id.android_base_imgHead).setOnClickListener(this);
        findViewById(R.id.android_base_llComplain).setOnClickListener(this);
        findViewById(R.id.android_base_llClear).setOnClickListener(this);
        findViewById(R.id.android_base_llMarkName).setOnClickListener(this);
        findViewById(R.id.android_base_llhead).setOnClickListener(this);
        findViewById(R.id.android_base_llClearSync).setOnClickListener(this);
        findViewById(R.id.android_base_llQRCode).setOnClickListener(this);
        findViewById(R.id.android_base_llChatBg).setOnClickListener(this);

        // The mark-name row is kept if either mark-name function is open; initValue later narrows
        // this by friendship once the user has loaded.
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名) && !EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名_自动加为好友)) {
            findViewById(R.id.android_base_llMarkName).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息免打扰)) {
            findViewById(R.id.android_base_llNotice).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.置顶聊天)) {
            findViewById(R.id.android_base_llTop).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.投诉)) {
            findViewById(R.id.android_base_llComplain).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.清空聊天记录)) {
            findViewById(R.id.android_base_llClear).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.同步删除与对方聊天)) {
            findViewById(R.id.android_base_llClearSync).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户二维码)) {
            findViewById(R.id.android_base_llQRCode).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.聊天背景)) {
            findViewById(R.id.android_base_llChatBg).setVisibility(View.GONE);
        }
    }

    /**
     * The pin switch acts only when a local conversation exists, while the notice switch always
     * writes its cache flag; both post "action_refresh_conversation" so the conversation list can
     * re-read the state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.android_base_switchTop) {
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userCode);
            if (conversation != null) {
                // Pinning stores "TOP" followed by the current time in milliseconds; unpinning
                // stores an empty string so the startsWith check in initValue fails.
                if (isChecked)
                    conversation.setExtField("TOP" + System.currentTimeMillis());
                else
                    conversation.setExtField("");
                EventBus.getDefault().post("action_refresh_conversation");
            }
        } else if (buttonView.getId() == R.id.android_base_switchNotice) {
            BaseAppUtils.setCacheValue(userCode + "Notice", isChecked);
            EventBus.getDefault().post("action_refresh_conversation");
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Tapping the row toggles the switch, and that goes through onCheckedChanged. The head,
        // mark-name and QR code rows need the loaded user and do nothing until it has loaded.
        if (v.getId() == R.id.android_base_llTop) {
            switchTop.setChecked(!switchTop.isChecked());
        } else if (v.getId() == R.id.android_base_llNotice) {
            switchNotice.setChecked(!switchNotice.isChecked());
        } else if (v.getId() == R.id.android_base_imgHead && userEntity != null) {
            AIntent.startShowImage(context, userEntity.getUserHeadImgUrl());
        } else if (v.getId() == R.id.android_base_llComplain) {
            // An empty complainUrl opens the in-app complaint screen with this conversation's id;
            // otherwise the configured URL opens in the browser.
            if (StringUtils.isEmpty(ERequestHelper.complainUrl)) {
                Bundle bundle = new Bundle();
                bundle.putString(AConstant.BravivioComplainChatActivity.EXTRA_CONVERSATION_ID.name(), userCode);
                AIntent.startComplainChat(context, bundle);
            } else {
                AIntent.startBrowser(context, ERequestHelper.complainUrl);
            }
        } else if (v.getId() == R.id.android_base_llClear) {
            // After confirmation only the local messages are cleared; the Intent uses
            // "CLEAR_MESSAGE" both as its action and as the extra key carrying userCode.
            DialogUtils.confirm(context, "系统提醒", "将清除与该联系人的聊天记录！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userCode);
                    if (conversation != null) {
                        conversation.clearAllMessages();
                    }
                    Intent intent = new Intent("CLEAR_MESSAGE");
                    intent.putExtra("CLEAR_MESSAGE", userCode);
                    EventBus.getDefault().post(intent);
                    EventBus.getDefault().post("action_refresh_conversation");
                    toast("清除成功！");
                }
            });
        } else if (v.getId() == R.id.android_base_llMarkName && userEntity != null) {
            DialogUtils.prompt(context, "设置备注", "请输入备注名", 8, new DialogUtils.OnPromptCallBack() {
                @Override
                public void promptResult(boolean result, final String content) {
                    if (result) {
                        // The contact id is sent only when 设置备注名 is open and a contact record
                        // exists, otherwise -1; the user code identifies the target in both cases.
                        ERequestHelper.setContactState(EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名) && userEntity.getContact() != null ? userEntity.getContact().getContactId() : -1,
                                -1, content, userEntity.getUserCode(), new SimpleHttpCallBack() {
                                    @Override
                                    public void onCallBack(boolean isSuccess, String message, Object data) {
                                        super.onCallBack(isSuccess, message, data);
                                        toast(message);
                                        // On success the label shows the new name, the targets
                                        // cache is cleared, and three events tell the conversation
                                        // list, any screen showing this user's mark name and the
                                        // contact list to refresh.
                                        if (isSuccess) {
                                            tvMarkName.setText(content);
                                            ERequestHelper.clearTargetsCache();
                                            EventBus.getDefault().post("action_refresh_conversation");
                                            Intent intent = new Intent("UPDATE_MARK_NAME");
                                            intent.putExtra("UPDATE_MARK_NAME", userCode);
                                            EventBus.getDefault().post(intent);
                                            EventBus.getDefault().post("CHAT_ACTION_REFRESH_CONTACT");
                                        }
                                    }
                                });

                    }
                }
            });
        } else if (v.getId() == R.id.android_base_llhead) {
            // The header row opens the user profile only when 用户详情 is open; otherwise the tap is
            // ignored.
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                AIntent.startUserInfo(context, userCode);
            }
        } else if (v.getId() == R.id.android_base_llClearSync) {
            // Sync clearing runs three steps in order: clear local messages, save a local tip
            // message, then send an action message so the other side clears its records too.
            DialogUtils.confirm(context, "系统提醒", "将清除与该联系人的聊天记录，对方与你的聊天记录也将被清除！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //1、清除与该联系人的会话消息
                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userCode);
                    if (conversation != null) {
                        conversation.clearAllMessages();
                    }

                    //2、在会话列表上显示提示信息
                    EMMessage message = EMMessage.createTxtSendMessage("你同步清除了与对方的所有聊天记录", userCode);
                    message.setChatType(EMMessage.ChatType.Chat);
                    message.setAttribute("tipChat", true);
                    message.setAttribute("action", "CHAT_ACTION_DELETE_CHAT");
                    // saveMessage stores the tip in the local history without sending it; the
                    // tipChat and action attributes mark it as a notice rather than a normal text
                    // message.
                    EMClient.getInstance().chatManager().saveMessage(message);

                    Intent intent = new Intent("CLEAR_MESSAGE");
                    intent.putExtra("CLEAR_MESSAGE", userCode);
                    EventBus.getDefault().post(intent);
                    EventBus.getDefault().post("action_refresh_conversation");
                    toast("清除成功！");

                    //3、发送指令消息给对方
                    EMessage.sendActionMessage(EMMessage.ChatType.Chat, "CHAT_ACTION_DELETE_CHAT", userCode);
                }
            });
        } else if (v.getId() == R.id.android_base_llQRCode && userEntity != null) {
            // Builds the QR screen's title, subtitle and logo from the loaded user's nickname, the
            // app name and the head image.
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_TITLE", "查看好友二维码");
            bundle.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_TITLE.name(), userEntity.getUserNickName());
            bundle.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_SUBTITLE.name(), "用" + getApplicationName() + "软件，扫一扫加为好友");
            bundle.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_LOGO.name(), userEntity.getUserHeadImgUrl());
            // The QR content is built by BaseAppScheme from the fixed add-friend prefix and this
            // user's code.
            String scheme = BaseAppScheme.buildSchemeContent("bravivio://bravivio.add.friend/", userEntity.getUserCode());
            AIntent.startShowQRCode(context, scheme, bundle);
        } else if (v.getId() == R.id.android_base_llChatBg) {
            // Reset deletes the userCode + "ChatBg" cache entry; choosing from the album opens it
            // limited to one image and tagged "SetChatBg", and that pick returns through
            // onDefaultEvent.
            BravivioPopupMenu.newInstance(context).setTitle("设置聊天背景")
                    .setLineColor(Color.parseColor("#cccccc"))
                    .addItem("重置当前聊天背景", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem item, View v) {
                            AppCacheHelper.deleteCache(userCode + "ChatBg");
                            toast("聊天背景重置成功！");
                            EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
                        }
                    })
                    .addItem("从相册中选择图片", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem item, View v) {
                            Bundle bundle = new Bundle();
                            bundle.putInt(AConstant.BravivioAlbumActivity.EXTRA_MAX_SELECT.name(), 1);
                            bundle.putString("EXTRA_DO_ACTION", "SetChatBg");
                            AIntent.startAlbum(context, bundle);
                        }
                    })
                    .showFromCenterMask();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_chat_contact_details);
        isEvent = true;
        setTitle("聊天信息");
        if (getIntent().getExtras() != null) {
            userCode = getIntent().getStringExtra(EXTRA_USER_CODE);
        }
        // initView has to come first because showUserInfo's callback calls initValue, which writes
        // into the views initView looks up.
        initView();
        showUserInfo();
    }

    /**
     * Handles the album result for the chat background, and closes this screen when the contact it
     * shows is deleted.
     */
    @Override
    public void onDefaultEvent(String action, Intent intent) {
        super.onDefaultEvent(action, intent);
        if (action.equals("SetChatBg")) {
            String path = intent.getStringExtra(AConstant.BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH.name());
            // Stored in the "ChatBg" cache group under userCode + "ChatBg", the same key the reset
            // menu item deletes.
            AppCacheHelper.setCache("ChatBg", userCode + "ChatBg", path);
            toast("聊天背景设置成功！");
            EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
        }else if (action.startsWith("CHAT_ACTION_DELETE_CONTACT")){
            // Only a deletion of this screen's contact closes it; deletions of other contacts are
            // ignored.
            if (intent.getStringExtra("CHAT_ACTION_DELETE_CONTACT").equals(userCode)) {
                finish();
            }
        }
    }

    /**
     * 显示用户资料
     */
    public void showUserInfo() {
        // Hides the progress dialog first; on success it stores the entity and fills the views, on
        // failure it shows the server message in an alert.
        final SimpleHttpCallBack<EUserEntity> callBack = new SimpleHttpCallBack<EUserEntity>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String message, EUserEntity data) {
                super.onCallBackEntity(isSuccess, message, data);
                hideProgress();
                if (isSuccess) {
                    userEntity = data;
                    initValue();
                } else {
                    DialogUtils.alert(context, "系统提醒", message);
                }
            }
        };
        // Cancelling the progress dialog cancels the request and closes the screen, so the page is
        // never left open with an unfinished load.
        showProgress("获得详细资料中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callBack.cancelRequest();
                finish();
            }
        });
        ERequestHelper.showUserInfo(userCode, callBack);
    }
}
