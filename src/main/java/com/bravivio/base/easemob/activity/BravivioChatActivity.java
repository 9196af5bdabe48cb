/*
 * Runs one chat conversation screen. createView reads the conversation id and chat type from the
 * intent, then takes the BravivioEChatListView for that id from the static ChatListViewMap (or
 * creates and caches it), attaches it to this screen and links the input layout to it. It then
 * shows a progress dialog that stays until onStartChat delivers the chat target.
 * onAttachedToWindow and onNewIntent fill the action panel with buttons for the features EConfig
 * enables. EventBus subscribers and onDefaultEvent react to contact deletion, message clearing,
 * typing notices, picker results and voice playback progress, and finish saves the unsent draft
 * under an "Edit_" key that initView restores.
 */
package com.bravivio.base.easemob.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.extend.listener.BravivioAnimationListener;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.MediaUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EForwardMoneyEntity;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.listener.OnBravivioChatListener;
import com.bravivio.base.easemob.render.BravivioVoiceMessageRender;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.BravivioEChatListView;
import com.bravivio.base.easemob.views.layout.BravivioChatEditLayout;
import com.hyphenate.chat.EMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 聊天界面
 *
 */
public class BravivioChatActivity extends BravivioBaseSlidingActivity implements OnBravivioChatListener, SeekBar.OnSeekBarChangeListener, SensorEventListener {

    /**
     * 当前是否在聊天界面（只要进入了聊天界面没有退出，这个返回值就不会变）
     */
    public static boolean ISCHATING = false;

    /**
     * 打开文件
     */
    public static final int SelectFile = 1;

    /**
     * Intent extra key for the conversation id; initIntentValue alerts and closes the screen when
     * the extras exist but lack this key.
     */
    public static String EXTRA_CONVERSATION_ID = AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name();

    /**
     * 聊天界面类型
     */
    public static String EXTRA_CHAT_TYPE = AConstant.BravivioChatActivity.EXTRA_CHAT_TYPE.name();

    /**
     * 当前的ListView集合
     */
    public static Map<String, BravivioEChatListView> ChatListViewMap = new HashMap<>();


    /**
     * Shared with ChatListViewMap, so the same instance can outlive this activity and be attached
     * to a later chat screen for the same conversation.
     */
    protected BravivioEChatListView chatListView;

    /**
     * Input bar for this chat; onInitAction clears it and adds the feature action buttons to it as
     * child views.
     */
    protected BravivioChatEditLayout chatEditLayout;

    /**
     * 当前看到的会话ID
     */
    protected String conversationId;

    /**
     * 聊天界面类型
     */
    protected int chatType;

    /**
     * Title-bar action area; both addRightActionView overloads insert at index 0, so the most
     * recently added view comes first among its children.
     */
    protected LinearLayout llRightContainer;

    /**
     * 聊天界面容器
     */
    protected FrameLayout flChatContainer;

    /**
     * 底部聊天列表容器
     */
    protected FrameLayout flChatListContainer;

    /**
     * 详情按钮
     */
    protected ImageView imgDetails;

    /**
     * 副标题
     */
    protected TextView tvTabSubTitle;

    /**
     * 语音进度
     */
    protected SeekBar voiceSeekBar;

    /**
     * 语音进度容器
     */
    protected LinearLayout flSeekBar;


    /**
     * 关闭语音进度
     */
    protected TextView tvCloseVoiceSeek;


    /**
     * 正在输入中的信息
     */
    protected String editingContent;


    /**
     * 是否已前置
     */
    protected boolean isFront = false;


    /**
     * 是否隐藏聊天详细信息
     */
    protected boolean isHideChatInfo = false;


    /**
     * 是否听筒模式
     */
    protected boolean isInCall;

    /**
     * Used to listen to the proximity sensor: registered in initView and again in onResume,
     * unregistered in onPause.
     */
    protected SensorManager mSensorManager;

    /**
     * The default proximity sensor, kept so onResume can register the same sensor again.
     */
    protected Sensor mSensor;


    /**
     * When false, onInitAction only clears the action panel, leaving it empty for actions added
     * later through addAction.
     */
    protected boolean isInitDefaultAction = true;


    /**
     * Inflated with a null parent, so layout params declared on the root of the resource are not
     * applied.
     */
    public void addRightActionView(int layoutResourceId) {
        llRightContainer.addView(LayoutInflater.from(context).inflate(layoutResourceId, null), 0);
    }

    public void addRightActionView(View view) {
        llRightContainer.addView(view, 0);
    }

    /**
     * 添加一个聊天菜单
     *
     * @param view
     */
    protected void addAction(View view) {
        // onInitAction calls removeAllViews on this layout, so actions added before it runs (at
        // onAttachedToWindow or onNewIntent) are removed.
        chatEditLayout.addView(view);
    }


    /**
     * 添加顶部View
     *
     * @param view
     */
    protected void addTopView(View view) {
        // bringToFront puts the view above the chat content already in the frame.
        flChatContainer.addView(view);
        view.bringToFront();
    }

    /**
     * 隐藏聊天Info
     */
    public void hideChatInfo() {
        // Also read by setChatTitle, so later title updates keep the details button hidden.
        isHideChatInfo = true;
        findViewById(R.id.android_base_imgDetails).setVisibility(View.GONE);
    }

    /**
     * 显示聊天Info
     */
    public void showChatInfo() {
        isHideChatInfo = false;
        findViewById(R.id.android_base_imgDetails).setVisibility(View.VISIBLE);
    }


    /**
     * 初始化更多行为
     */
    public void onInitAction() {
        // Clearing first keeps repeated calls (attach, then each onNewIntent) from stacking
        // duplicate buttons.
        chatEditLayout.removeAllViews();
        if (!isInitDefaultAction) {
            return;
        }
        // Chat kind decides which call feature flags count and whether the transfer button is
        // offered.
        boolean isPrivateChat = !chatListView.isGroupChat();

        // The order of these checks is the button order: album, video, call, location, collection,
        // red packet, user card, transfer, file.
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送图片)) {
            chatEditLayout.addView(buildAlbumAction());
        }
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送视频)) {
            chatEditLayout.addView(buildVideoAction());
        }
        if (isPrivateChat) {
            // One call button covers voice and video; its popup offers whichever of the two is
            // enabled.
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音聊天_单人) || EConfig.isOpenFunction(EConstant.ChatFunctionEnum.视频聊天_单人)) {
                chatEditLayout.addView(buildCallAction());
            }
        } else {
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音聊天_多人) || EConfig.isOpenFunction(EConstant.ChatFunctionEnum.视频聊天_多人)) {
                chatEditLayout.addView(buildCallAction());
            }
        }

        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送位置)) {
            chatEditLayout.addView(buildLocationAction());
        }
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.收藏)) {
            chatEditLayout.addView(buildCollectionAction());
        }
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发红包)) {
            chatEditLayout.addView(buildRedAction());
        }
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送名片)) {
            chatEditLayout.addView(buildUserCardAction());
        }
        // Transfers are offered only in one-to-one chats.
        if (isPrivateChat && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.转账)) {
            chatEditLayout.addView(buildForwardMoneyAction());
        }
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送文件)) {
            chatEditLayout.addView(buildFileAction());
        }
    }

    /**
     * 构建相册
     *
     * @return
     */
    private View buildAlbumAction() {
        // Each builder inflates its own layout and wires the click on the inner icon view, not on
        // the inflated root.
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_album, null);
        ImageView imgAlbum = view.findViewById(R.id.android_base_action_album);
        imgAlbum.setImageResource(EConfig.getChatMenuAlbumResource());
        view.findViewById(R.id.android_base_action_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatListView.startSendImage();
            }
        });
        return view;
    }


    /**
     * 构建语音视频
     *
     * @return
     */
    private View buildCallAction() {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_call, null);
        ImageView imgCall = view.findViewById(R.id.android_base_action_call);
        imgCall.setImageResource(EConfig.getChatMenuCallResource());
        view.findViewById(R.id.android_base_action_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every click, so it reflects the feature flags at that
                // moment.
                BravivioPopupMenu popupMenu = BravivioPopupMenu.newInstance(context)
                        .setLineColor(Color.parseColor("#cccccc"))
                        .setMenuWidth(DensityUtils.dip2px(300));
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音聊天_单人) || EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音聊天_多人)) {
                    popupMenu.addItem("语音聊天", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem bravivioMenuItem, View view) {
                            EMessage.startCallVoice(context, conversationId);
                        }
                    });
                }
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.视频聊天_单人) || EConfig.isOpenFunction(EConstant.ChatFunctionEnum.视频聊天_多人)) {
                    popupMenu.addItem("视频聊天", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem bravivioMenuItem, View view) {
                            EMessage.startCallVideo(context, conversationId);
                        }
                    });
                }
                popupMenu.showFromCenterMask();
            }
        });
        return view;
    }

    /**
     * 构建收藏模块
     *
     * @return
     */
    private View buildCollectionAction() {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_collection, null);
        view.findViewById(R.id.android_base_action_collection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Uses the list view's id, which initView has set equal to conversationId.
                bundle.putString(AConstant.BravivioCollectionActivity.EXTRA_CONVERSATION_ID.name(), chatListView.getConversationId());
                AIntent.startCollection(context, bundle);
            }
        });
        return view;
    }

    /**
     * 构建定位模块
     *
     * @return
     */
    private View buildLocationAction() {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_location, null);
        view.findViewById(R.id.android_base_action_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatListView.startSendLocation();
            }
        });
        return view;
    }

    /**
     * 构建红包模块
     *
     * @return
     */
    private View buildRedAction() {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_red, null);
        ImageView imgRed = view.findViewById(R.id.android_base_action_red);
        imgRed.setImageResource(EConfig.getChatMenuRedPackageResource());
        view.findViewById(R.id.android_base_action_red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(AConstant.BravivioRedActivity.EXTRA_CONVERSATION_ID.name(), chatListView.getConversationId());
                // Member count is passed only once the target has loaded; type is 1 for a group
                // chat and 0 for a one-to-one chat.
                if (chatListView.getTargetEntity() != null) {
                    bundle.putInt(AConstant.BravivioRedActivity.EXTRA_USER_COUNT.name(), chatListView.getTargetEntity().getCountUser());
                }
                if (chatListView.isGroupChat()) {
                    bundle.putInt(AConstant.BravivioRedActivity.EXTRA_TYPE.name(), 1);
                } else {
                    bundle.putInt(AConstant.BravivioRedActivity.EXTRA_TYPE.name(), 0);
                }

                // The onDefaultEvent branch that matches the BravivioRedActivity simple name sends
                // the RedEntity it carries as a CHAT_ACTION_RED message.
                AIntent.startRed(context, bundle);
            }
        });
        return view;
    }


    /**
     * 构建用户卡片模块
     *
     * @return
     */
    private View buildUserCardAction() {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_user_card, null);
        ImageView imgCard = view.findViewById(R.id.android_base_action_user_card);
        imgCard.setImageResource(EConfig.getChatMenuUserCardResource());
        view.findViewById(R.id.android_base_action_user_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(AConstant.BravivioSelectContactActivity.EXTRA_SINGLE_CHECK.name(), true);
                // Single-select contact picker; "SelectUserCard" is also the action onDefaultEvent
                // handles to send the chosen cards.
                bundle.putString("EXTRA_DO_ACTION", "SelectUserCard");
                AIntent.startSelectContact(context, bundle);
            }
        });
        return view;
    }

    /**
     * 构建视频模块
     *
     * @return
     */
    private View buildVideoAction() {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_video, null);
        ImageView imgVideo = view.findViewById(R.id.android_base_action_video);
        imgVideo.setImageResource(EConfig.getChatMenuVideoResource());
        view.findViewById(R.id.android_base_action_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatListView.startSendVideo();
            }
        });
        return view;
    }


    private View buildForwardMoneyAction() {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_forward_money, null);
        ImageView imgMoney = view.findViewById(R.id.android_base_action_forward_money);
        imgMoney.setImageResource(EConfig.getChatMenuForwardMoneyResource());
        view.findViewById(R.id.android_base_action_forward_money).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // "ForwardMoney" is also the action onDefaultEvent handles to send the transfer
                // message.
                bundle.putString("EXTRA_DO_ACTION", "ForwardMoney");
                AIntent.startForwardMoney(context, conversationId, bundle);
            }
        });
        return view;
    }

    private View buildFileAction() {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_file, null);
        view.findViewById(R.id.android_base_action_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Generic openable-content picker for any MIME type; onActivityResult handles the
                // result under request code SelectFile.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, SelectFile);
            }
        });
        return view;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored; the chosen content Uri is turned into a file path by
        // FileUtils.getPath before it is sent.
        if (resultCode == RESULT_OK) {
            if (requestCode == SelectFile) {
                Uri uri = data.getData();
                chatListView.sendFileMessage(FileUtils.getPath(context, uri));
            }
        }
    }

    /**
     * 是否隐藏输入面板
     */
    public void hideEditPanel() {
        // Hides the whole input layout, including its action buttons.
        chatEditLayout.setVisibility(View.GONE);
    }


    /**
     * 是否显示输入面板
     */
    public void showEditPanel() {
        chatEditLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Protected so a subclass can change it before onCreate; that layout must contain every id
     * looked up in initView and checkConversationState.
     */
    protected int layoutId = R.layout.android_base_easemob_activity_chat;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        //状态栏占位
        View viewHolder = findViewById(R.id.viewHolder);
        // The placeholder is optional; when fullScreen(false) is true it is sized to the status
        // bar height so content starts below the bar.
        if (viewHolder != null) {
            if (fullScreen(false)) {
                ViewUtils.setSize(viewHolder, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.getStatusBarHeight(this));
                viewHolder.setVisibility(View.VISIBLE);
            } else {
                viewHolder.setVisibility(View.GONE);
            }
        }
        isEvent = true;
        // Runs the same setup path that onNewIntent repeats.
        createView();
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Actions are built here rather than in onCreate; they need chatListView and
        // chatEditLayout from initView and read isGroupChat.
        onInitAction();
    }

    /**
     * 初始化
     */
    private void initIntentValue() {
        // Debug log of the incoming conversation id.
        Log.d("STAG", "回话ID：" + getIntent().getStringExtra(EXTRA_CONVERSATION_ID));
        if (getIntent().getExtras() != null) {
            // The alert closes the screen when dismissed; the return only ends this method, and
            // createView still continues with initView.
            if (!getIntent().getExtras().containsKey(EXTRA_CONVERSATION_ID)) {
                DialogUtils.alert(context, "会话提醒", "会话ID参数不可为空！", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        finish();
                    }
                });
                return;
            }
            // -1 when the extra is absent; initView passes it to setDefaultChatType.
            chatType = getIntent().getIntExtra(EXTRA_CHAT_TYPE, -1);
            conversationId = getIntent().getExtras().getString(EXTRA_CONVERSATION_ID);
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息提醒控制)) {
                // Opening the chat clears the notice flag for this conversation in the
                // "BravivioChatNotice" record.
                ARecord.get("BravivioChatNotice").setAttr(conversationId, false);
            }
        }
    }

    /**
     * 页面设置
     */
    private void initView() {
        // Clears whatever was attached before, which matters when onNewIntent rebuilds the screen.
        flChatListContainer = getView(R.id.android_base_chatListContainer);
        flChatListContainer.removeAllViews();
        llRightContainer = getView(R.id.android_base_llRightContainer);


        // When the map lacks the id, chatListView keeps its current value. On a first visit that
        // is null, so a new view is created and cached. On onNewIntent it still holds the previous
        // view, which is reused and then reset below.
        if (ChatListViewMap.containsKey(conversationId)) {
            //如果缓存中已经存在则直接取出来进行显示
            chatListView = ChatListViewMap.get(conversationId);
        }
        if (chatListView == null) {
            //缓存中不存在，则创建一个
            chatListView = new BravivioEChatListView(ExitApplication.getContext());
            ChatListViewMap.put(conversationId, chatListView);
        } else {
            //缓存中存在该view，而且该view已经被加载到其他容器上，则需要将它反向从容器中移除
            ViewGroup viewParent = (ViewGroup) chatListView.getParent();
            // Android throws IllegalStateException when a view that already has a parent is added
            // again, so the view is detached from its old container first.
            if (viewParent != null) {
                //若存在父容器，则移除，以便将当前的ListView添加到当前的独立容器少
                viewParent.removeView(chatListView);
            }
        }
        // The list view always ends up in this screen's own container.
        flChatListContainer.addView(chatListView);
        // Rebinds callbacks to this activity; onDestroy clears them only if they still point here.
        chatListView.setOnBravivioChatListener(this);

        chatEditLayout = getView(R.id.android_base_chatEdit);
        chatEditLayout.setChatListView(chatListView);

        //还原上一次的输入缓存
        chatEditLayout.setText(BaseAppUtils.getCacheValue("Edit_" + conversationId, ""));

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The proximity listener is registered at creation and again each time the screen resumes.
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);


        chatListView.setDefaultChatType(chatType);
        // If the reused view was showing another conversation, its messages are cleared before the
        // id changes.
        if (StringUtils.isNotEmpty(chatListView.getConversationId()) && !chatListView.getConversationId().equals(conversationId)) {
            chatListView.removeAllChat();
        }
        chatListView.setConversationId(conversationId);
        if (StringUtils.isNotEmpty(chatListView.getConversationId())) {
            // The notification id is the conversation id's hashCode, so only this conversation's
            // notification is cancelled.
            BaseAppUtils.cancelNotify(context, chatListView.getConversationId().hashCode());
        }


        // Handled in onClick, which opens group info or the contact page depending on the chat
        // kind.
        findViewById(R.id.android_base_imgDetails).setOnClickListener(this);
        imgDetails = getView(R.id.android_base_imgDetails);

        flChatContainer = getView(R.id.android_base_flChatContainer);

        voiceSeekBar = getView(R.id.voiceSeekBar);
        // Dragging the seek bar pauses and seeks the shared MediaUtils player through the seek-bar
        // callbacks.
        voiceSeekBar.setOnSeekBarChangeListener(this);

        flSeekBar = getView(R.id.flSeekBar);
        tvCloseVoiceSeek = getView(R.id.tvCloseVoiceSeek);
        tvCloseVoiceSeek.setOnClickListener(this);
        tvTabSubTitle = getView(R.id.tv_tab_sub_title);
        // Hidden until setSubTitle gives it text.
        tvTabSubTitle.setVisibility(View.GONE);
        // Called here and again in each onResume, so the status icons follow cached settings
        // changed on other screens.
        checkConversationState();
        // A long press on the title shows the other side's latest typing text as a toast, only
        // while editingContent is set (cancelEditing clears it 1.5 s after the last typing event).
        tvTitleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (StringUtils.isNotEmpty(editingContent)) {
                    toast(EConfig.formatTextContent(editingContent));
                }
                return true;
            }
        });
    }

    /**
     * 隐藏语音进度
     */
    private void hideVoiceSeekBar() {
        // The panel becomes GONE only when the animation ends, so the exit animation stays
        // visible.
        if (flSeekBar.getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.android_base_easemob_top_anim);
            animation.setAnimationListener(new BravivioAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    flSeekBar.setVisibility(View.GONE);
                }
            });
            flSeekBar.startAnimation(animation);
        }
    }

    /**
     * 显示语音进度
     */
    private void showVoiceSeekBar() {
        // The panel is made visible before animating; setFillAfter keeps the end state of the
        // animation.
        if (flSeekBar.getVisibility() != View.VISIBLE) {
            flSeekBar.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.android_base_easemob_bottom_anim);
            animation.setFillAfter(true);
            flSeekBar.startAnimation(animation);
        }

    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing during the drag keeps playback from moving while the user picks a position.
        if (MediaUtils.getMediaPlayer() != null) {
            MediaUtils.getMediaPlayer().pause();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (MediaUtils.getMediaPlayer() != null) {
            // The seek bar's max and progress come from the voice render's events, and
            // MediaPlayer.seekTo reads the value in milliseconds.
            MediaUtils.getMediaPlayer().seekTo(seekBar.getProgress());
            MediaUtils.getMediaPlayer().start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only between onResume and onPause.
        isFront = true;
        checkConversationState();
        chatEditLayout.checkMute();
        // Static and shared by every instance; finish resets it to false.
        ISCHATING = true;
        // The relation check runs on every resume, not only on creation.
        checkTarget();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
        // Closes the input bar's bottom panel when the screen goes to the background.
        chatEditLayout.closeBottomPanel();
        // The proximity sensor listens only while the chat is in front; onResume registers it
        // again.
        mSensorManager.unregisterListener(this);
        BravivioVoiceMessageRender.clearAutoPool();
        try {
            // Audio is reset to speakerphone and normal mode on leaving the screen; any exception
            // is ignored so onPause completes.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
        }

    }

    /**
     * 检测会话状态
     */
    private void checkConversationState() {
        // Cached flags are strings; parseBoolean gives true only for "true" (any case), so a
        // missing key falls back to "false" and hides the icon. Example key: conversation "u1"
        // reads "u1Notice".
        if (Boolean.parseBoolean(BaseAppUtils.getCacheValue(chatListView.getConversationId() + "Notice", "false"))) {
            findViewById(R.id.android_base_mute).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.android_base_mute).setVisibility(View.GONE);
        }
        if (chatListView.isTop()) {
            findViewById(R.id.android_base_top).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.android_base_top).setVisibility(View.GONE);
        }
        // The earpiece setting is one global key, not per conversation; it drives the ear icon.
        isInCall = Boolean.parseBoolean(BaseAppUtils.getCacheValue("KEY_IN_CALL_VOICE", "false"));
        if (isInCall) {
            findViewById(R.id.android_base_ear).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.android_base_ear).setVisibility(View.GONE);

        }

        // Same string-flag rule as above, under the conversationId + "AllMute" key.
        if (Boolean.parseBoolean(BaseAppUtils.getCacheValue(chatListView.getConversationId() + "AllMute", "false"))) {
            findViewById(R.id.android_base_all_mute).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.android_base_all_mute).setVisibility(View.GONE);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view stays in the static ChatListViewMap after destroy; detaching it here lets the
        // next chat activity attach it again, and it no longer calls back into this activity
        // unless a newer chat activity has already taken it over.
        flChatListContainer.removeView(chatListView);
        // The mask view's touch listener is cleared together with the chat listener.
        if (chatListView.getOnBravivioChatListener() == this) {
            chatListView.setOnBravivioChatListener(null);
            chatListView.getMaskView().setOnTouchListener(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Intent intent) {
        // Actions without a name are ignored; each branch below acts only when the extra equals
        // this screen's conversation id.
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals("DELETE_CONTACT")) {
            if (intent.getStringExtra("DELETE_CONTACT").equals(chatListView.getConversationId())) {
                //如果当前会话界面被删除，则退出
                finish();
            }
        } else if (intent.getAction().equals("CLEAR_MESSAGE")) {
            if (intent.getStringExtra("CLEAR_MESSAGE").equals(chatListView.getConversationId())) {
                chatListView.refresh();
            }
        } else if (intent.getAction().equals("UPDATE_MARK_NAME")) {
            if (intent.getStringExtra("UPDATE_MARK_NAME").equals(chatListView.getConversationId())) {
                chatListView.refreshTarget();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("STAG", "传入回话ID：" + intent.getStringExtra(EXTRA_CONVERSATION_ID));
        // setIntent makes initIntentValue read the new extras instead of the ones the activity
        // started with.
        setIntent(intent);
        // Rebuilds the views first, then the action buttons, then asks the input layout to
        // rebuild.
        createView();
        onInitAction();
        chatEditLayout.build();
    }

    /**
     * 页面开始
     */
    private void createView() {
        // Intent values must come first because initView keys the cache, the draft and the
        // notification by conversationId.
        initIntentValue();
        initView();
        EConfig.notifyMsgListener();
        // The dialog stays until onStartChat hides it; cancelling it closes the screen.
        showProgress("获取信息中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
    }


    /**
     * 还原标题，清除正在输入中的信息
     */
    Runnable cancelEditing = new Runnable() {
        // Posted 1500 ms after the latest typing event; each new event cancels the pending run and
        // posts it again.
        @Override
        public void run() {
            // Before the target has loaded the title stays; onStartChat sets it when it loads.
            if (chatListView.getTargetEntity() != null) {
                setTitle(chatListView.getTargetEntity().getName());
            }
            editingContent = null;
        }
    };


    @Override
    public void onDefaultEvent(String action, Intent intent) {
        super.onDefaultEvent(action, intent);
        // Typing notices apply only to one-to-one chats. Example: conversation "u1" and action
        // "u1@CHAT_ACTION_EDITING_hel" give editingContent "hel", and the title shows the typing
        // notice until cancelEditing restores the name.
        if (action.startsWith(conversationId + "@CHAT_ACTION_EDITING") && !chatListView.isGroupChat()) {
            handler.removeCallbacks(cancelEditing);
            editingContent = action.replace(conversationId + "@CHAT_ACTION_EDITING_", "");
            setTitle("对方正在输入中…");
            handler.postDelayed(cancelEditing, 1500);
        } else if (action.equals("CHAT_ACTION_QUIT_" + chatListView.getConversationId())) {
            finish();
        } else if (action.equals(AConstant.BravivioRedActivity.class.getSimpleName())) {
            // Result of the red packet screen: the RedEntity extra is sent into this chat as a
            // CHAT_ACTION_RED message.
            RedEntity redEntity = (RedEntity) intent.getSerializableExtra(AConstant.BravivioRedActivity.RESULT_DATA.name());
            chatListView.sendOtherMessage("CHAT_ACTION_RED", redEntity);
        } else if (action.startsWith("CHAT_ACTION_DELETE_CONTACT")) {
            String targetId = intent.getStringExtra("CHAT_ACTION_DELETE_CONTACT");
            // Deleting the contact of the open chat closes the screen.
            if (targetId.equals(conversationId)) {
                //移除了好友，退出会话
                finish();
            }
        } else if (action.equals("SelectUserCard")) {
            String[] names = intent.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_NAME.name());
            String[] headImgs = intent.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_HEAD.name());
            String[] userCodes = intent.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE.name());
            // The three arrays are read as parallel lists indexed by userCodes; one card message
            // is sent per selected user.
            for (int i = 0; i < userCodes.length; i++) {
                EUserEntity euserEntity = new EUserEntity();
                euserEntity.setUserCode(userCodes[i]);
                euserEntity.setUserNickName(names[i]);
                euserEntity.setUserHeadImg(headImgs[i]);
                EMessage.sendOtherMessage(chatListView.getChatType(), conversationId, "CHAT_ACTION_USER_CARD", euserEntity);
            }
        } else if (action.equals("ForwardMoney")) {
            // The transfer result arrives as a string that EForwardMoneyEntity.objectFromData
            // parses before it is sent.
            EForwardMoneyEntity forwardMoneyEntity = EForwardMoneyEntity.objectFromData(intent.getStringExtra(AConstant.BravivioForwardMoneyActivity.RESULT_FORWARD.name()));
            EMessage.sendOtherMessage(chatListView.getChatType(), conversationId, "CHAT_ACTION_FORWARD_MONEY", forwardMoneyEntity);
        }
    }

    @Override
    public void finish() {

        try {
            // When isCheckBack is set, back first closes the bottom panel or the multi-select mode
            // and returns without closing; a later call then closes the screen.
            if (isCheckBack) {
                if (chatEditLayout.isOpenBottom()) {
                    chatEditLayout.closeBottomPanel();
                    return;
                } else if (chatListView.isMoreCheck()) {
                    chatListView.closeMoreAction();
                    return;
                }
            }
            ISCHATING = false;
            chatListView.closeMoreAction();

            // The draft is always written; an empty input stores "" so an old draft is not
            // restored next time.
            if (chatEditLayout.getText().length() > 0) {
                BaseAppUtils.setCacheValue("Edit_" + conversationId, chatEditLayout.getText().toString());
            } else {
                BaseAppUtils.setCacheValue("Edit_" + conversationId, "");
            }
            // Posted as a plain string event for subscribers that react to chat changes.
            EventBus.getDefault().post("ACTION_REFRESH_DATA_CHANGE");
        } catch (Exception ex) {

        }

        // Any exception above is swallowed so super.finish still runs and the screen always
        // closes.
        super.finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The details button opens group info for group chats and the contact page otherwise.
        if (view.getId() == R.id.android_base_imgDetails) {
            if (chatListView.isGroupChat()) {
                AIntent.startGroupInfo(context, chatListView.getConversationId());
            } else {
                AIntent.startChatContact(context, chatListView.getConversationId());
            }
        } else if (view.getId() == R.id.tvCloseVoiceSeek) {
            MediaUtils.stopMedia(context);
        }
    }

    public void setSubTitle(CharSequence charSequence) {
        // Ignored when called before initView has found the subtitle view.
        if (tvTabSubTitle != null) {
            tvTabSubTitle.setText(charSequence);
            tvTabSubTitle.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onStringEvent(final String action) {
        // @Subscribe without a thread mode delivers on the posting thread, so the seek-bar updates
        // are posted to the handler to run on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (action.startsWith(BravivioVoiceMessageRender.ACTION_MAX_DURATION)) {
                    // Action strings are a prefix, then "|", then a number, e.g. "<prefix>|1200"
                    // gives 1200; the max duration comes from one action and the current progress
                    // from another.
                    int predictDuration = NumberUtils.formatToInt(action.split("\\|")[1]);
                    voiceSeekBar.setMax(predictDuration);
                } else if (action.startsWith(BravivioVoiceMessageRender.ACTION_PLAY)) {
                    int progress = NumberUtils.formatToInt(action.split("\\|")[1]);
                    voiceSeekBar.setProgress(progress);
                    showVoiceSeekBar();
                } else if (action.startsWith(BravivioVoiceMessageRender.ACTION_STOP)) {
                    hideVoiceSeekBar();
                }
            }
        });
    }

    @Override
    public void onStartChat(final ETargetEntity targetEntity) {
        // Hides the dialog from createView; a null target shows an alert whose callback closes the
        // screen.
        hideProgress();
        if (targetEntity != null) {
            setChatTitle(targetEntity);
        } else {
            alert("会话异常，建议您退出重试！", new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Empty hook for subclasses to override.
     */
    protected void onTargetChange() {

    }

    protected void setChatTitle(ETargetEntity targetEntity) {
        if (targetEntity != null) {
            setTitle(targetEntity.getName());
            // Respects hideChatInfo and showChatInfo, so a title refresh does not bring the button
            // back.
            if (isHideChatInfo) {
                imgDetails.setVisibility(View.GONE);
            } else {
                imgDetails.setVisibility(View.VISIBLE);
            }
            if (chatListView.isGroupChat()) {
                imgDetails.setImageResource(R.drawable.android_base_easemob_ic_group);
                // Group titles add the member count in full-width parentheses: name "Team" with 5
                // users becomes "Team（5）"; a count of 0 leaves only the name.
                if (targetEntity.getCountUser() != 0) {
                    setTitle(targetEntity.getName() + "（" + targetEntity.getCountUser() + "）");
                }
            } else {
                imgDetails.setImageResource(R.drawable.android_base_ic_user_info);
            }
        } else {
            alert("信息获取失败，请稍后再试！", new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }


    @Override
    public void onLoadMessage(List<EMMessage> list) {

    }

    @Override
    public void onReceiveMessage(List<EMMessage> list) {
        // Each batch of received messages refreshes the title, so a changed group member count is
        // shown.
        setChatTitle(chatListView.getTargetEntity());
    }


    /**
     * 检测聊天关系，不通过则提示并退出
     */
    private void checkTarget() {
        // Only when the relation check feature is on; type 1 means group and 0 one-to-one, and on
        // failure the returned data is shown as the alert text before the screen closes.
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.检测聊天关系)) {
            ERequestHelper.checkTarget(chatListView.isGroupChat() ? 1 : 0, conversationId, new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isSuccess, String data, Object tag) {
                    super.onCallBack(isSuccess, data, tag);
                    if (!isSuccess) {
                        alert(data, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }


}
