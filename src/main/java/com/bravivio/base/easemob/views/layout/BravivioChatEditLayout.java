/*
 * Builds a chat input bar. On its first attach it takes the child views declared inside it in XML
 * and moves them into a paged grid of attachment actions. It then replaces them with an inflated
 * bar that holds the text field, the voice, face and add buttons, a record button and an optional
 * menu bar. A bottom container sized to the soft keyboard hosts either the face panel or the
 * action grid, and the addModel, faceModel and editModel flags decide which of keyboard, panel,
 * text field or record button is showing. Text, faces, voice and image actions are sent through a
 * linked BravivioEChatListView, found by an XML id or set directly, and are also passed to an
 * optional edit listener. @mentions live as spans in the text, with user codes kept in alertCodes;
 * while attached, the layout also reacts to EventBus strings and Intents that re-check mute
 * status, add mentions or set the input text.
 */
package com.bravivio.base.easemob.views.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioFaceListener;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.BravivioBaseFaceView;
import com.bravivio.android.base.views.BravivioSoftKeyboardHelper;
import com.bravivio.android.base.views.control.BravivioEditText;
import com.bravivio.android.base.views.layout.BravivioGridPagerLayout;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.activity.BravivioForwardActivity;
import com.bravivio.base.easemob.entity.EChatMenuEntity;
import com.bravivio.base.easemob.listener.OnBravivioChatEditListener;
import com.bravivio.base.easemob.listener.OnBravivioRecordVoiceListener;
import com.bravivio.base.easemob.listener.impl.OnBravivioChatEditImpl;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.BravivioEChatListView;
import com.bravivio.base.easemob.views.control.BravivioFaceView;
import com.hyphenate.chat.EMMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The layout registers itself as the click, record, face and text-change listener of the inner
 * views it builds, so onClick, afterTextChanged and the face and record callbacks below are all
 * driven by its own bar.
 */
public class BravivioChatEditLayout extends FrameLayout implements View.OnClickListener, OnBravivioRecordVoiceListener, View.OnFocusChangeListener, TextWatcher, OnBravivioFaceListener {

    private BravivioEditText etContent;
    public static final String ACTION_REFRESH = "ACTION_REFRESH_EDIT";
    /**
     * addModel and faceModel are both reset to 0 by closeBottomPanel, and onSoftKeyboardClosed
     * hides the bottom container only while both are 0.
     */
    private int addModel; // 0：默认隐藏，1：正在显示
    private int faceModel; // 0：默认隐藏，1：正在显示
    private ImageView imgVoice, imgFace, imgAdd;
    private TextView tvRecord;
    /**
     * onClick reads this to decide whether the voice icon switches to the record button or back to
     * the text field.
     */
    private int editModel; // 0标识文字，1表示声音
    private View editView; // 当前的视图内容
    private BravivioFaceView bravivioFaceView; // 表情视图
    private BravivioGridPagerLayout bravivioGridPagerLayout; // 操作项的Pager
    private ViewSwitcher chatViewSwitcher; // 消息按钮切换
    private BravivioRecordVoiceLayout bravivioRecordVoice;
    private FrameLayout flOtherContainer; // 底部面板，包含所有点击面板
    private OnBravivioChatEditListener onBravivioChatEditListener; // 编辑事件监听
    private BravivioEChatListView chatListView; // 聊天消息视图
    private boolean hideMoreAction; // 是否隐藏更多操作条
    private boolean hideMenuAction; // 是否隐藏菜单操作条
    private boolean hideVoiceAction; // 是否隐藏语音按钮操作条
    private boolean isMoreFace; // 表情面板是否显示更多
    private LinearLayout llChatMenuContainer, llChatMenu;
    private List<EChatMenuEntity> chatMenus = new ArrayList<>(); // 菜单集合
    private boolean isMute; // 标识当前是否在禁言中
    private Map<Integer, String> alertCodes = new HashMap<>();
    /**
     * Holds the small faces inserted since the last send, newest first and without duplicates. On
     * send it is handed to BravivioFaceView.addUseFace and then cleared.
     */
    private List<String> useFace = new ArrayList<>();
    /**
     * Holds the text length seen by the previous afterTextChanged, so the mention picker opens
     * only when the text grew and now ends with "@", not when a deletion leaves a trailing "@".
     */
    private int lastContentLength;
    /**
     * Read only once, in relayoutChild, so setText must be called before build to have any effect.
     */
    private CharSequence defaultText;
    /**
     * Holds the resource id from the chatEdit_chatListViewId attribute, or -1 when the attribute
     * is absent; initViewValue looks it up in the hosting Activity.
     */
    private int chatListViewId;

    /**
     * Touching the chat list's mask view closes the bottom panel and the keyboard. Returning false
     * lets the same touch still reach the list.
     */
    private void configChatList() {
        if (chatListView != null) {
            chatListView.getMaskView().setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    closeBottomPanel();
                    return false;
                }
            });
        }
    }

    /**
     * No attributes are read here, so a layout made in code has to be linked with setChatListView.
     */
    public BravivioChatEditLayout(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioChatEditLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initValue(attrs);
        initView();
    }

    public BravivioChatEditLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initValue(attrs);
        initView();
    }

    /**
     * recycle is required after reading a TypedArray; only the chat list id is taken from the
     * attributes.
     */
    private void initValue(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BravivioChatEditLayout);
            chatListViewId = typedArray.getResourceId(R.styleable.BravivioChatEditLayout_chatEdit_chatListViewId, -1);
            typedArray.recycle();
        }
    }

    /**
     * Only the keyboard listener is set up here; the inner views, including flOtherContainer used
     * by the listener, are created later by relayoutChild during build.
     */
    private void initView() {
        if (getBackground() == null) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        // 初始化软键盘变化回调事件
        BravivioSoftKeyboardHelper bravivioSoftKeyboardHelper = new BravivioSoftKeyboardHelper(this);
        bravivioSoftKeyboardHelper.addSoftKeyboardStateListener(new BravivioSoftKeyboardHelper.SoftKeyboardStateListener() {

            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                // The container takes the keyboard's height so that switching between keyboard and
                // face or action panel keeps the input bar at the same place. INVISIBLE keeps that
                // space reserved while the keyboard covers it. The cast needs the container's
                // parent in the inflated layout to be a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) flOtherContainer.getLayoutParams();
                layoutParams.height = keyboardHeightInPx;
                flOtherContainer.setLayoutParams(layoutParams);
                // 将容器调整为透明
                flOtherContainer.setVisibility(INVISIBLE);
            }

            @Override
            public void onSoftKeyboardClosed() {
                // changeAddModel and changeFaceModel close the keyboard and then show the panel,
                // so the container must stay visible when either flag is 1.
                if (addModel != 1 && faceModel != 1) {
                    flOtherContainer.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * The list is found only when the context is itself an Activity and the view with that id is a
     * BravivioEChatListView; otherwise chatListView keeps whatever setChatListView gave it.
     */
    private void initViewValue() {
        // 需要初始化的项目尽量在这里
        // 初始化对话列表
        if (chatListViewId != -1) {
            Context context = getContext();
            if (context instanceof Activity) {
                View view = ((Activity) context).findViewById(chatListViewId);
                if (view != null && view instanceof BravivioEChatListView) {
                    this.chatListView = (BravivioEChatListView) view;
                    // 配置聊天列表点击事件
                    configChatList();
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void relayoutChild() {
        final List<View> childViews = new ArrayList<>();// 原来设定好的viewList
        editView = LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_chat_edit, null);
        // The children are copied first, because removeAllViews below empties the layout and
        // getChildAt would find nothing afterwards.
        for (int i = 0; i < getChildCount(); i++) {
            childViews.add(getChildAt(i));
        }
        this.removeAllViews();// 移除所有的view
        // 初始化附加页
        flOtherContainer = editView.findViewById(R.id.android_base_flOtherContainer);
        bravivioFaceView = editView.findViewById(R.id.android_base_bravivioFaceView);
        bravivioFaceView.setOnBravivioFaceListener(this);
        llChatMenuContainer = editView.findViewById(R.id.android_base_llChatMenuContainer);
        llChatMenu = editView.findViewById(R.id.android_base_llChatMenu);
        // 将容器调整为键盘高度
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) flOtherContainer.getLayoutParams();
        // Uses the stored keyboard height so the panel has a size even before the keyboard has
        // ever opened.
        layoutParams.height = BravivioSoftKeyboardHelper.getKeyboardHeight();
        flOtherContainer.setLayoutParams(layoutParams);
        // 增加所有新的条目
        bravivioGridPagerLayout = editView.findViewById(R.id.android_base_bravivioGridPagerLayout);
        bravivioGridPagerLayout.setItemPadding(DensityUtils.dip2px(20));
        // Every declared child goes into the pager. Only the image, video and location ids get
        // this layout as their click listener; other children keep whatever listeners they had.
        for (View childView : childViews) {
            if (childView.getId() == R.id.android_base_send_image) {
                childView.setOnClickListener(this);
            }
            if (childView.getId() == R.id.android_base_send_video) {
                childView.setOnClickListener(this);
            }
            if (childView.getId() == R.id.android_base_send_location) {
                childView.setOnClickListener(this);
            }
            // Adding to the pager works because removeAllViews above detached the view, and a view
            // can have just one parent.
            bravivioGridPagerLayout.addView(childView);
        }
        flOtherContainer.setVisibility(GONE);// 默认隐藏
        // 初始化文字
        imgVoice = editView.findViewById(R.id.android_base_imgVoice);
        imgFace = editView.findViewById(R.id.android_base_imgFace);
        imgAdd = editView.findViewById(R.id.android_base_imgAdd);
        tvRecord = editView.findViewById(R.id.android_base_tvRecord);
        chatViewSwitcher = editView.findViewById(R.id.android_base_chatViewSwitcher);
        chatViewSwitcher.setInAnimation(getContext(), R.anim.android_base_easemob_bottom_anim);
        chatViewSwitcher.setOutAnimation(getContext(), R.anim.android_base_easemob_top_anim);
        // 录音控件
        bravivioRecordVoice = editView.findViewById(R.id.android_base_bravivioRecordVoice);

        etContent = editView.findViewById(R.id.etContent);
        // The default text is applied before the length filter is installed, so that text is not
        // cut by the filter.
        etContent.setText(defaultText);
        etContent.refreshText();
        // From here on, typed or set text is limited to EConfig.getEditMaxLength() characters.
        etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(EConfig.getEditMaxLength())});
        // Seeding with the default text's length makes the first afterTextChanged compare against
        // that text rather than against 0.
        lastContentLength = etContent.length();
        // The send button's layout is shown only when there is text; afterTextChanged keeps it in
        // step from here on.
        if (etContent.length() > 0) {
            editView.findViewById(R.id.android_base_sendLayout).setVisibility(VISIBLE);
        } else {
            editView.findViewById(R.id.android_base_sendLayout).setVisibility(GONE);
        }

        etContent.setOnFocusChangeListener(this);
        etContent.addTextChangedListener(this);
        // On finger up the keyboard comes back, so the face icon and faceModel are reset.
        // Returning false keeps the normal focus and cursor handling.
        etContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    resetFace();
                }
                return false;
            }
        });
        etContent.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Deleting right after a mention removes the whole span in one key press. Example:
                // "hi @Ann " has its span at 3..7. The first delete removes the space as usual;
                // with the cursor now at 7, the next delete leaves "hi ", puts the cursor at 3 and
                // drops alertCodes key 3.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        int selectionStart = etContent.getSelectionStart();
                        ClickableSpan[] click = etContent.getText().getSpans(0, etContent.length(), ClickableSpan.class);
                        for (ClickableSpan span : click) {
                            int start = etContent.getText().getSpanStart(span);
                            int end = etContent.getText().getSpanEnd(span);
                            if (selectionStart == end) {
                                // The mention's user is no longer alerted.
                                alertCodes.remove(start);
                                // SpannableStringBuilder.append copies the spans of a Spanned, so
                                // other mentions keep their spans. Returning true consumes the key
                                // so the default delete does not remove one more character.
                                CharSequence c1 = etContent.getText().subSequence(0, start);
                                CharSequence c2 = etContent.getText().subSequence(end, etContent.length());
                                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                                stringBuilder.append(c1);
                                stringBuilder.append(c2);
                                etContent.setText(stringBuilder);
                                etContent.setSelection(c1.length());
                                return true;
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        String keyReturnSend = BaseAppUtils.getCacheValue("KEY_RETURN_SEND", "false");
                        boolean isSend = Boolean.parseBoolean(keyReturnSend);
                        if (isSend) {
                            onClick(editView.findViewById(R.id.android_base_tvSend));
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // All these views share one listener, and onClick tells them apart by view id.
        imgVoice.setOnClickListener(BravivioChatEditLayout.this);
        imgFace.setOnClickListener(BravivioChatEditLayout.this);
        imgAdd.setOnClickListener(BravivioChatEditLayout.this);
        editView.findViewById(R.id.android_base_llChatMenu).setOnClickListener(BravivioChatEditLayout.this);
        editView.findViewById(R.id.android_base_llChatMenu2).setOnClickListener(BravivioChatEditLayout.this);
        editView.findViewById(R.id.android_base_tvSend).setOnClickListener(BravivioChatEditLayout.this);
        bravivioRecordVoice.setOnBravivioRecordVoiceListener(this);
        // With no actions declared in XML there is nothing to show in the grid, so the add icon is
        // hidden.
        if (childViews.size() == 0) {
            imgAdd.setVisibility(GONE);
        } else {
            imgAdd.setVisibility(VISIBLE);
        }
        // findViewById is called after addView because these ids are reached through this layout's
        // tree. The hide flags are read only here, so their setters must be called before build.
        addView(editView);
        if (isHideMoreAction()) {
            findViewById(R.id.android_base_imgAdd).setVisibility(GONE);
        }
        if (isHideVoiceAction()) {
            findViewById(R.id.android_base_imgVoice).setVisibility(GONE);
        }
        if (isHideMenuAction()) {
            findViewById(R.id.android_base_llChatMenu).setVisibility(GONE);
        }
    }

    /**
     * 恢复默认表情条目选择状态
     */
    private void resetFace() {
        // Resets only the face state and icon; the bottom container's visibility is left
        // unchanged.
        faceModel = 0;
        if (imgFace != null) {
            imgFace.setImageResource(R.drawable.android_base_easemob_face);
        }
    }

    /**
     * 添加操作项
     *
     * @param view
     */
    public void addAction(View view) {
        // Needs build to have run, since the pager is created in relayoutChild; relayoutChild on
        // the pager lays the new action into its grid.
        bravivioGridPagerLayout.addView(view);
        bravivioGridPagerLayout.relayoutChild();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Shows or hides the send button, offers a pasted image path as an image message, sends
        // the typing notice, and opens the mention picker.
        if (s.length() > 0) {
            findViewById(R.id.android_base_sendLayout).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.android_base_sendLayout).setVisibility(GONE);
        }
        // 判断当前是否是图片链接！输入复制图片
        if (chatListView != null && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.输入复制图片) && FileUtils.isImageUrl(s.toString())) {
            File file = new File(s.toString());
            if (file.exists()) {
                etContent.setText(null);
                EMMessage message = EMMessage.createImageSendMessage(s.toString(), ImageUtils.isGif(file.getAbsolutePath()), chatListView.getConversationId());
                message.setAttribute("action", "image");
                BravivioForwardActivity.showForwardConfirm(getContext(), message, chatListView.getChatType(), chatListView.getTargetEntity().getHeadImgUrl(), chatListView.getTargetEntity().getName(), null, chatListView.getConversationId());
            }
        }
        if (chatListView != null) {
            // Calling run(), not start(), runs editContentChanged right here on the caller's
            // thread.
            new Thread(editContentChanged).run();
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.提醒用户)) {
                // Example: "hi" becomes "hi@" in a group chat, 3 > 2 and the text ends with "@",
                // so the group member picker opens. Going from "hi@x" to "hi@" gives 3 < 4, so it
                // does not. The picked users come back through onEvent(Intent).
                if (s.length() > lastContentLength && chatListView.isGroupChat() && s.toString().endsWith("@")) {
                    // 弹出@用户提框
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(AConstant.BravivioChatGroupUsersActivity.EXTRA_CHECK.name(), true);
                    bundle.putString(AConstant.BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE.name(), chatListView.getConversationId());
                    bundle.putString("EXTRA_TITLE", "选择提醒人");
                    AIntent.startChatGroupUser(getContext(), bundle);
                    // 关闭键盘
                    ViewUtils.closeKeyboard(etContent);
                }
            }
        }
        // Stored last, so the check above always compares against the previous call's length.
        lastContentLength = s.length();
    }

    /**
     * In one-to-one chats with the 对方正在输入 function on, each text change sends an action message
     * made of the CHAT_ACTION_EDITING_ prefix and the full current text; group chats send nothing.
     */
    Runnable editContentChanged = new Runnable() {
        public void run() {
            if (etContent.length() > 0 && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.对方正在输入)) {
                if (!chatListView.isGroupChat()) { // 非群组会话
                    chatListView.sendActionMessage("CHAT_ACTION_EDITING_" + etContent.getText().toString());
                }
            }
        }
    };

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    /**
     * The face panel and action grid share the bottom container, so the grid is shown and the
     * faces hidden. The first tap closes the keyboard and shows the grid. The second tap sets
     * addModel to 0 and reopens the keyboard, whose open callback then makes the container
     * INVISIBLE.
     */
    public void changeAddModel() {
        changeToText(false);
        bravivioFaceView.setVisibility(GONE);
        bravivioGridPagerLayout.setVisibility(VISIBLE);
        resetFace();

        if (addModel == 0) {
            addModel = 1;
            ViewUtils.closeKeyboard(etContent);
            flOtherContainer.setVisibility(VISIBLE);
            if (chatListView != null) {
                chatListView.scrollToBottom();
            }
        } else {
            addModel = 0;
            ViewUtils.openKeyboard(etContent);
        }
    }

    /**
     * addModel is cleared because the face panel replaces the grid, so the next add tap opens the
     * grid again. Focus is requested so a chosen face goes in at the cursor.
     */
    public void changeFaceModel() {
        changeToText(false);
        addModel = 0;
        bravivioFaceView.setVisibility(VISIBLE);
        bravivioGridPagerLayout.setVisibility(GONE);

        if (faceModel == 0) {
            faceModel = 1;
            ViewUtils.closeKeyboard(etContent);
            flOtherContainer.setVisibility(VISIBLE);
            if (chatListView != null) {
                chatListView.scrollToBottom();
            }
            imgFace.setImageResource(R.drawable.android_base_easemob_keyboard);
        } else {
            faceModel = 0;
            ViewUtils.openKeyboard(etContent);
            imgFace.setImageResource(R.drawable.android_base_easemob_face);
        }
        etContent.requestFocus();
    }

    /**
     * Hides the text row for the record button, closes the keyboard and the bottom container, and
     * sets editModel to 1.
     */
    public void changeToRecordVoice() {
        resetFace();
        imgVoice.setImageResource(R.drawable.android_base_easemob_keyboard);
        findViewById(R.id.android_base_recordVoice).setVisibility(VISIBLE);
        findViewById(R.id.android_base_llText).setVisibility(GONE);
        editModel = 1;
        ViewUtils.closeKeyboard(etContent);
        flOtherContainer.setVisibility(GONE);
    }

    /**
     * The keyboard opens only when asked; changeAddModel and changeFaceModel pass false because
     * they show a panel in its place.
     */
    public void changeToText(boolean openKeyboard) {
        imgVoice.setImageResource(R.drawable.android_base_easemob_voice);
        findViewById(R.id.android_base_recordVoice).setVisibility(GONE);
        findViewById(R.id.android_base_llText).setVisibility(VISIBLE);
        editModel = 0;
        if (openKeyboard) {
            ViewUtils.openKeyboard(etContent);
            resetFace();
        }
    }

    /**
     * The order matters. relayoutChild creates the views the later steps use, and initViewValue
     * finds the list that checkMute and refreshChatMenu need. This runs on the first attach to a
     * window.
     */
    public void build() {
        relayoutChild();
        initViewValue();
        checkMute();
        refreshChatMenu();
        // Runs after relayoutChild has created imgVoice; hideVoice does nothing before that.
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送语音)) {
            hideVoice();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so it is made on every attach.
        EventBus.getDefault().register(this);
        // A layout attached again keeps the edit view it built.
        if (editView == null) {
            build();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.android_base_imgVoice) {//点击声音
            if (editModel == 0) {
                changeToRecordVoice();
            } else {
                changeToText(true);
            }
        } else if (v.getId() == R.id.android_base_tvSend) {//点击发送文字
            // The text is read for the chat list and the listener before setText(null) clears it
            // below. Each mentioned user code becomes its own CHAT_ACTION_ALERT_ action message;
            // HashMap gives these no set order.
            if (chatListView != null) {
                chatListView.sendTextMessage(etContent.getText().toString());
                for (Integer key : alertCodes.keySet()) {
                    chatListView.sendActionMessage("CHAT_ACTION_ALERT_" + alertCodes.get(key));
                }
            }
            if (onBravivioChatEditListener != null) {
                onBravivioChatEditListener.onSendTextContent(etContent.getText().toString());
            }
            alertCodes.clear();
            etContent.setText(null);
            BravivioFaceView.addUseFace(useFace);
            useFace.clear();
        } else if (v.getId() == R.id.android_base_imgAdd) {//点击添加按钮
            changeAddModel();
        } else if (v.getId() == R.id.android_base_send_image) {//点击发送图片
            if (chatListView != null) {
                chatListView.startSendImage();
            }
        } else if (v.getId() == R.id.android_base_send_video) {//点击发送视频
            if (chatListView != null) {
                chatListView.startSendVideo();
            }
        } else if (v.getId() == R.id.android_base_send_location) {//点击发送定位
            if (chatListView != null) {
                chatListView.startSendLocation();
            }
        } else if (v.getId() == R.id.android_base_imgFace) {//点击添加表情
            changeFaceModel();
        } else if (v.getId() == R.id.android_base_llChatMenu || v.getId() == R.id.android_base_llChatMenu2) {//点击底部菜单
            // showNext moves to the next child. refreshChatMenu treats child 1 as the menu bar and
            // appendTarget treats child 0 as the input bar. The bottom panel is closed in either
            // direction.
            chatViewSwitcher.showNext();
            closeBottomPanel();
            if (chatViewSwitcher.getDisplayedChild() == 1) {
                ViewUtils.closeKeyboard(etContent);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ViewUtils.closeKeyboard(etContent);
        // 相应的注册也要解除
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(String event) {
        if (event.equals(ACTION_REFRESH)) {
            checkMute();
        }
    }

    @Override
    public void onFaceClick(String face, boolean isSmallFace) {
        if (isSmallFace) {// 表情附加
            etContent.requestFocus();
            String faceToString = BravivioBaseFaceView.getFacePlaceHolder(face);
            etContent.getText().insert(etContent.getSelectionEnd(), faceToString);
            etContent.refreshText();
            if (!useFace.contains(face)) {
                useFace.add(0, face);
            }
        } else {// 表情发送
            if (chatListView != null) {
                chatListView.sendImageMessage(face);
            }
            // 回调外部类进行数据处理
            if (onBravivioChatEditListener != null && onBravivioChatEditListener instanceof OnBravivioChatEditImpl) {
                // 获取真实的文件路径
                String resultPath = face.replace("file://", "");
                File file = new File(resultPath);
                OnBravivioChatEditImpl onBravivioChatEditImpl = (OnBravivioChatEditImpl) onBravivioChatEditListener;
                if (file.exists()) {
                    onBravivioChatEditImpl.onSendImageFile(file);
                }
            }
        }
    }

    @Override
    public void onFaceDelete() {
        EditUtils.deleteEdit(etContent);
    }

    @Override
    public void onMoreFace() {
        if (onBravivioChatEditListener != null) {
            onBravivioChatEditListener.onLoadMoreFace();
        }
    }

    @Override
    public boolean onRecordSuccess(File file, int second) {
        if (chatListView != null) {
            chatListView.sendVoiceMessage(file.getAbsolutePath(), second);
        }
        if (onBravivioChatEditListener != null && onBravivioChatEditListener instanceof OnBravivioChatEditImpl) {
            OnBravivioChatEditImpl onBravivioChatEditImpl = (OnBravivioChatEditImpl) onBravivioChatEditListener;
            onBravivioChatEditImpl.onSendVoiceFile(file, second);
        }
        // The sent message plays from the file, so the record layout must not discard it.
        return false;
    }

    @Override
    public void onRecordCancel() {
    }

    @Override
    public void onRecording(int state) {
        if (state == 0) {
            tvRecord.setText("松开 结束");
        } else if (state == 1) {
            tvRecord.setText("松开手指 取消发送");
        } else if (state == -1) {
            tvRecord.setText("按住 说话");
        }
    }

    /**
     * Every listener gets text sends and face loading; only OnBravivioChatEditImpl listeners also
     * get the image and voice file callbacks.
     */
    public void setOnBravivioChatEditListener(OnBravivioChatEditListener onBravivioChatEditListener) {
        this.onBravivioChatEditListener = onBravivioChatEditListener;
    }

    public OnBravivioChatEditListener getOnBravivioChatEditListener() {
        return onBravivioChatEditListener;
    }

    public BravivioEChatListView getChatListView() {
        return chatListView;
    }

    /**
     * Only links the list and its mask touch. checkMute and refreshChatMenu are not re-run, so
     * after build the mute state and the menu bar stay as they were computed.
     */
    public void setChatListView(BravivioEChatListView chatListView) {
        this.chatListView = chatListView;
        configChatList();
    }

    public BravivioEditText getEtContent() {
        return etContent;
    }

    /**
     * Replaces only the reference; the listeners and length filter from relayoutChild are not put
     * on the new field.
     */
    public void setEtContent(BravivioEditText etContent) {
        this.etContent = etContent;
    }

    public boolean isHideMoreAction() {
        return hideMoreAction;
    }

    /**
     * Read in relayoutChild, and for the menu also in refreshChatMenu, so after build only the
     * menu bar responds to a change, on its next refresh.
     */
    public void setHideMoreAction(boolean hideMoreAction) {
        this.hideMoreAction = hideMoreAction;
    }

    public boolean isHideMenuAction() {
        return hideMenuAction;
    }

    public void setHideMenuAction(boolean hideMenuAction) {
        this.hideMenuAction = hideMenuAction;
    }

    public BravivioRecordVoiceLayout getBravivioRecordVoice() {
        return bravivioRecordVoice;
    }

    public void setBravivioRecordVoice(BravivioRecordVoiceLayout bravivioRecordVoice) {
        this.bravivioRecordVoice = bravivioRecordVoice;
    }

    public boolean isHideVoiceAction() {
        return hideVoiceAction;
    }

    public void setHideVoiceAction(boolean hideVoiceAction) {
        this.hideVoiceAction = hideVoiceAction;
    }

    public FrameLayout getFlOtherContainer() {
        return flOtherContainer;
    }

    /**
     * INVISIBLE counts as open, and the container is INVISIBLE while the keyboard is up. Before
     * build there is no container, so the result is false.
     */
    public boolean isOpenBottom() {
        if (flOtherContainer == null) return false;
        return flOtherContainer.getVisibility() != GONE;
    }

    /**
     * Resets both panel flags and the face icon along with hiding the container and keyboard, so
     * the next add or face tap opens its panel.
     */
    public void closeBottomPanel() {
        if (flOtherContainer != null) {
            flOtherContainer.setVisibility(GONE);
        }
        // 关闭键盘
        ViewUtils.closeKeyboard(etContent);
        addModel = 0;
        resetFace();
    }

    /**
     * Does nothing before build, because imgVoice is created in relayoutChild.
     */
    public void hideVoice() {
        if (imgVoice != null) {
            imgVoice.setVisibility(GONE);
        }
    }

    public boolean isMoreFace() {
        return isMoreFace;
    }

    /**
     * Must be called after build, since bravivioFaceView is assigned in relayoutChild.
     */
    public void setMoreFace(boolean moreFace) {
        isMoreFace = moreFace;
        bravivioFaceView.setMore(moreFace);
    }

    public List<EChatMenuEntity> getChatMenus() {
        return chatMenus;
    }

    /**
     * The list is stored as given and the menu bar is rebuilt; before build, refreshChatMenu
     * returns at once because llChatMenu is not yet set.
     */
    public void setChatMenus(List<EChatMenuEntity> chatMenus) {
        this.chatMenus = chatMenus;
        refreshChatMenu();
    }

    public boolean isMute() {
        return isMute;
    }

    /**
     * Changes only the flag; the mask and the field's enabled state are set by checkMute.
     */
    public void setMute(boolean mute) {
        isMute = mute;
    }

    /**
     * 刷新聊天菜单项
     */
    public void refreshChatMenu() {
        // Before build there is no bar to fill, so nothing happens.
        if (llChatMenu == null) {
            return;
        }
        // The menu bar stays hidden unless a chat list is linked, menus exist and the menu action
        // is not hidden.
        llChatMenu.setVisibility(GONE);
        if (chatListView == null) {
            return;
        }
        // Each menu gets a cell of weight 1, so the cells share the width evenly. A menu with
        // children shows an arrow and, on tap, a popup above the name whose entries open their
        // URLs in the browser; a menu without children opens its own URL.
        if (chatMenus.size() > 0 && !isHideMenuAction()) {
            llChatMenu.setVisibility(VISIBLE);
            llChatMenuContainer.removeAllViews();
            for (final EChatMenuEntity chatMenu : chatMenus) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_item_chat_menu, null);
                TextView tvName = view.findViewById(R.id.android_base_tvName);
                tvName.setText(chatMenu.getMenuName());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                view.setLayoutParams(layoutParams);
                if (chatMenu.getChilds().size() > 0) {
                    view.findViewById(R.id.android_base_rightArrow).setVisibility(VISIBLE);
                } else {
                    view.findViewById(R.id.android_base_rightArrow).setVisibility(GONE);
                }
                tvName.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chatMenu.getChilds().size() > 0) {
                            // 弹出下拉选择框
                            BravivioPopupMenu popupMenu = BravivioPopupMenu.newInstance(getContext());
                            for (final EChatMenuEntity menuEntity : chatMenu.getChilds()) {
                                popupMenu.addItem(menuEntity.getMenuName(), new OnBravivioMenuClick() {
                                    @Override
                                    public void onClick(BravivioMenuItem item, View view) {
                                        AIntent.startBrowser(getContext(), menuEntity.getMenuUrl());
                                    }
                                });
                            }
                            popupMenu.setAnimation(false).showAnchorTop(v);
                        } else {
                            AIntent.startBrowser(getContext(), chatMenu.getMenuUrl());
                        }
                    }
                });
                // A 0.5dp divider is added before every cell and the first one is removed after
                // the loop. Example: 3 menus give 6 views, then 5: cell, divider, cell, divider,
                // cell.
                View divider = new View(getContext());
                divider.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dip2px(0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
                divider.setBackgroundColor(Color.parseColor("#cccccc"));
                llChatMenuContainer.addView(divider);
                llChatMenuContainer.addView(view);
            }
            llChatMenuContainer.removeViewAt(0);
            // Once menus are built, the menu bar is the child shown first.
            chatViewSwitcher.setDisplayedChild(1);
        } else {
            llChatMenu.setVisibility(GONE);
        }
    }

    /**
     * 校验禁言状态
     */
    public void checkMute() {
        // Asks the server for the conversation's mute status. On success the data's text is parsed
        // as a boolean; when muted, the mask is shown with the server's message, the field is
        // disabled and the panels are closed. When not muted, or when the request fails, the mask
        // is hidden and the field enabled. Any exception in the callback is caught and ignored.
        if (chatListView != null) {
            ERequestHelper.checkMute(chatListView.getConversationId(), new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isSuccess, String message, Object data) {
                    super.onCallBack(isSuccess, message, data);
                    try {
                        View maskView = findViewById(R.id.android_base_mute_mask);
                        if (isSuccess) {
                            isMute = Boolean.parseBoolean(data.toString());
                            if (isMute) {
                                if (maskView != null) {
                                    maskView.setVisibility(VISIBLE);
                                    // bringToFront reorders the mask within its parent so it draws
                                    // over its siblings.
                                    maskView.bringToFront();
                                }
                                if (findViewById(R.id.android_base_mute_text) != null) {
                                    EditUtils.setEditOrTextViewValue(findViewById(R.id.android_base_mute_text), message);
                                }
                                if (etContent != null) {
                                    etContent.setEnabled(false);
                                }
                                closeBottomPanel();
                            } else {
                                if (maskView != null) {
                                    maskView.setVisibility(GONE);
                                }
                                if (etContent != null) {
                                    etContent.setEnabled(true);
                                }
                            }
                        } else {
                            if (maskView != null) {
                                maskView.setVisibility(GONE);
                            }
                            if (etContent != null) {
                                etContent.setEnabled(true);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Subscribe
    public void onEvent(Intent intent) {
        // An Intent with an empty or missing EXTRA_DO_ACTION is ignored.
        String action = intent.getStringExtra("EXTRA_DO_ACTION");
        if (StringUtils.isEmpty(action)) {
            return;
        }
        if (action.equals(AConstant.BravivioChatGroupUsersActivity.class.getSimpleName())) { // 点击了通讯录
            String[] userNames = intent.getStringArrayExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_NAME.name());
            String[] userCodes = intent.getStringArrayExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_CODE.name());
            // The trailing "@" that opened the picker is removed once, then each name is appended
            // as a mention; codes are matched to names by index. Example: "hi @" becomes "hi ",
            // "@Ann" is keyed at 3 and the text is now "hi @Ann ", then "@Bob" is keyed at 8.
            if (userNames.length != 0) {
                // 删除原来的@
                etContent.setText(etContent.getText().subSequence(0, etContent.length() - 1));
            }
            for (int i = 0; i < userNames.length; i++) {
                int select = appendTarget("@" + userNames[i]);
                alertCodes.put(select, userCodes[i]);
            }
        } else if (action.equals("CHAT_ACTION_ALERT")) {// 设置提醒人
            // Ignored while muted, and when the 提醒用户 function is off; otherwise the name is
            // appended as a mention and the keyboard opens.
            if (isMute) {
                return;
            }
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.提醒用户)) {
                String name = intent.getStringExtra("name");
                String alert = intent.getStringExtra("code");
                int select = appendTarget("@" + name);
                alertCodes.put(select, alert);
                // 打开键盘
                ViewUtils.openKeyboard(etContent);
            }
        } else if (action.equals("CHAT_ACTION_SET_INPUT") || action.equals("CHAT_ACTION_SET_INPUT_OBJECT")) {// 设置输入框内容
            // The _OBJECT form carries a JSONObject under "content"; its JSON text goes in.
            String text = String.valueOf(intent.getSerializableExtra("content"));
            // The cursor is moved to the end and the keyboard opened so typing continues after the
            // set text.
            etContent.setText(text);
            etContent.refreshText();
            etContent.setSelection(etContent.length());
            ViewUtils.openKeyboard(etContent);
        }
    }

    public CharSequence getText() {
        // Before build there is no field, so an empty string is returned.
        if (etContent != null) {
            return etContent.getText();
        }
        return "";
    }

    public void setText(CharSequence text) {
        // Stored only; relayoutChild applies it once, so calling this after build leaves the field
        // unchanged.
        this.defaultText = text;
    }

    public int appendTarget(String text) {
        // The length before appending is the new span's start, and that is what is returned and
        // used as the alertCodes key.
        int lastIndex = etContent.length();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(etContent.getText());
        spannableStringBuilder.append(text);
        // The span covers only the mention text and not the trailing space.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside it. Example: "hi " plus
        // "@Ann" gives a span at 3..7, the text "hi @Ann ", the cursor at 8 and a return value of
        // 3.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            public void onClick(View view) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The default ClickableSpan drawing underlines the text; the underline is switched
                // off so the mention reads as plain text.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, etContent.length(), etContent.length() + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(" ");
        etContent.setText(spannableStringBuilder);
        etContent.setSelection(etContent.length());
        // If the menu bar is showing, the input bar is brought back so the mention is visible.
        if (chatViewSwitcher.getDisplayedChild() != 0) {
            chatViewSwitcher.setDisplayedChild(0);
        }
        return lastIndex;
    }
}
