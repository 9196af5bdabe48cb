/*
 * Forwards either one chat message or a batch of messages to conversations the user picks.
 * onCreate reads the single message or the list from the intent extras, and shows an alert and
 * finishes when neither is present. A tap in the embedded conversation list, and results from the
 * contact or group pickers, all lead to checkForward. It picks the batch or single confirmation
 * panel by whether the list is non-empty. On send, each panel builds a fresh outgoing message for
 * every target, reusing the original body and ext attributes, and can add an optional text note.
 * Its success callback sets isForwardSuccess, which finish() posts on the EventBus inside an
 * Intent.
 */
package com.bravivio.base.easemob.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.listener.OnBravivioConversationListener;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.views.BravivioEConversationListView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @类描述：消息转发页面
 */
public class BravivioForwardActivity extends BravivioBaseSlidingActivity implements OnBravivioConversationListener {
    /**
     * Extra keys are the names of the shared AConstant enum entries, so senders and this screen
     * agree on the same strings.
     */
    public static String EXTRA_MULTI_MESSAGE = AConstant.BravivioForwardActivity.EXTRA_MULTI_MESSAGE.name();
    public static String EXTRA_MESSAGE = AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name();

    /**
     * Single message to forward; stays null when only a batch was passed.
     */
    private EMMessage message;
    /**
     * Starts empty so the size checks in onCreate and checkForward work when the batch extra is
     * absent. It is replaced by the parcelled list when that extra exists.
     */
    private ArrayList<EMMessage> multiMessage = new ArrayList<>();
    private BravivioEConversationListView conversationListView;
    /**
     * Built in onCreate and handed unchanged to the share screen when the other-app entry is
     * tapped.
     */
    private ShareEntity shareEntity;
    /**
     * False until a confirmation panel's success callback runs; finish() reports it.
     */
    private boolean isForwardSuccess;

    /**
     * Shows a centred popup with the target's name and avatar and a preview of the message from
     * BravivioBaseMessageRender. When Send is tapped, every id in conversationIds gets its own
     * forwarded copy, so a multi-selection from a picker goes out through one confirmation.
     * onSuccessBack runs once, after doSendMessage has been called for every id.
     */
    public static void showForwardConfirm(final Context context, final EMMessage message, final EMMessage.ChatType chatType, String userHeadImgUrl,
                                          String userName,
                                          final Runnable onSuccessBack,
                                          final String... conversationIds) {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_panel_forward, null);
        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context);
        ((TextView) view.findViewById(R.id.android_base_tvName)).setText(userName);
        // The avatar is loaded only for a non-empty URL; otherwise the layout's default image
        // stays.
        if (StringUtils.isNotEmpty(userHeadImgUrl)) {
            ImageView headImage = view.findViewById(R.id.android_base_imgIcon);
            GlideApp.with(context.getApplicationContext())
                    .load(userHeadImgUrl)
                    .into(headImage);
        }
        FrameLayout renderContainer = view.findViewById(R.id.android_base_flRenderContainer);
        View renderView = BravivioBaseMessageRender.doRender(context, message);
        if (renderView != null) {
            renderContainer.addView(renderView);
        } else {
            // When no renderer handles this message type, the method returns before the popup is
            // shown. Nothing is sent and onSuccessBack never runs.
            return;
        }
        final EditText etTip = view.findViewById(R.id.android_base_etTip);
        view.findViewById(R.id.android_base_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bravivioPopupMenu.close();
            }
        });
        view.findViewById(R.id.android_base_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bravivioPopupMenu.close();
                for (String conversationId : conversationIds) {
                    // The same body object is attached to every forwarded copy. For images, the
                    // original file is sent only when the local file is a GIF, so animated images
                    // are not downscaled.
                    EMMessageBody body = message.getBody();
                    if (body instanceof EMImageMessageBody) {
                        EMImageMessageBody imageBody = (EMImageMessageBody) body;
                        imageBody.setSendOriginalImage(ImageUtils.isGif(imageBody.getLocalUrl()));
                    }
                    // A new outgoing message of the same type is built instead of resending the
                    // original. Its ext attributes are copied through EConfig.pullAttr, and
                    // "forward" records the original sender. The timestamp is reset to now, so the
                    // copy sorts as a new message.
                    EMMessage forward = EMMessage.createSendMessage(message.getType());
                    forward.setTo(conversationId);
                    forward.setChatType(chatType);
                    EConfig.pullAttr(forward, message.ext());
                    forward.addBody(body);
                    forward.setAttribute("forward", message.getFrom());
                    forward.setMsgTime(System.currentTimeMillis());
                    EMessage.doSendMessage(forward);
                    // The note from the edit box is sent to each conversation as a separate text
                    // message right after the forwarded one, tagged action=text. An empty box
                    // sends nothing extra.
                    if (etTip.length() != 0) {
                        EMMessage emMessage = EMMessage.createTxtSendMessage(etTip.getText().toString(), conversationId);
                        emMessage.setChatType(chatType);
                        emMessage.setAttribute("action", "text");
                        EMessage.doSendMessage(emMessage);
                    }
                }
                if (onSuccessBack != null) {
                    onSuccessBack.run();
                }
            }
        });
        // Popup width is 90% of the screen; e.g. a 1080 px wide screen gives 972 px.
        bravivioPopupMenu
                .setMenuWidth((int) (DensityUtils.getWidthInPx() * 0.9f))
                .addItem(view)
                .showFromCenterMask();
    }

    /**
     * Batch version of the confirmation. The preview is only a count line instead of rendered
     * messages. For each target, every message is sent in list order, followed by the optional
     * note. Unlike the single version, it does not set the "forward" attribute, reset message time
     * or adjust GIF handling. It also posts refresh events once all sends are issued.
     */
    public static void showMultiForwardConfirm(final Context context, final List<EMMessage> messages, final EMMessage.ChatType chatType, String imgUrl,
                                               String title,
                                               final Runnable onSuccessBack,
                                               final String... conversationIds) {
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_panel_forward, null);
        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context);
        ((TextView) view.findViewById(R.id.android_base_tvName)).setText(title);
        if (StringUtils.isNotEmpty(imgUrl)) {
            ImageView headImage = view.findViewById(R.id.android_base_imgIcon);
            GlideApp.with(context.getApplicationContext())
                    .load(imgUrl)
                    .into(headImage);
        }
        FrameLayout renderContainer = view.findViewById(R.id.android_base_flRenderContainer);
        TextView tvContent = new TextView(context);
        tvContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvContent.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
        // For a batch of 3 messages this shows "[逐条发送]共3条消息", which reads as "sent one by one, 3
        // messages in total".
        tvContent.setText("[逐条发送]共" + messages.size() + "条消息");
        renderContainer.addView(tvContent);
        final EditText etTip = view.findViewById(R.id.android_base_etTip);
        view.findViewById(R.id.android_base_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bravivioPopupMenu.close();
            }
        });
        view.findViewById(R.id.android_base_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bravivioPopupMenu.close();
                for (String conversationId : conversationIds) {
                    for (EMMessage message : messages) {
                        EMMessageBody body = message.getBody();
                        EMMessage forward = EMMessage.createSendMessage(message.getType());
                        forward.setTo(conversationId);
                        forward.setChatType(chatType);
                        EConfig.pullAttr(forward, message.ext());
                        forward.addBody(body);
                        EMessage.doSendMessage(forward);
                    }
                    if (etTip.length() != 0) {
                        EMMessage emMessage = EMMessage.createTxtSendMessage(etTip.getText().toString(), conversationId);
                        emMessage.setChatType(chatType);
                        emMessage.setAttribute("action", "text");
                        EMessage.doSendMessage(emMessage);
                    }
                }
                // Refresh events for the conversation list and the chat screen are posted once
                // after the whole loop, not per message.
                org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_conversation");
                org.greenrobot.eventbus.EventBus.getDefault().post("action_refresh_chat");
                if (onSuccessBack != null) {
                    onSuccessBack.run();
                }
            }
        });
        bravivioPopupMenu
                .setMenuWidth((int) (DensityUtils.getWidthInPx() * 0.8f))
                .addItem(view)
                .showFromCenterMask();
    }

    /**
     * Requires at least one of the two extras. When both are present, the batch wins later in
     * checkForward, although the share entry is still computed from the single message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_forward);
        fullScreen(false);
        getSupportActionBar().setTitle("分享给朋友");
        isEvent = true;
        // Clears cached image URLs before any message preview is rendered.
        BravivioBaseMessageRender.clearImageUrlCache();
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_MESSAGE)) {
                message = getIntent().getExtras().getParcelable(EXTRA_MESSAGE);
            }
            if (getIntent().getExtras().containsKey(EXTRA_MULTI_MESSAGE)) {
                multiMessage = getIntent().getExtras().getParcelableArrayList(EXTRA_MULTI_MESSAGE);
            }
        }
        // With nothing to forward, the alert's button finishes the screen, and the return skips
        // all list and button wiring.
        if (message == null && multiMessage.size() == 0) {
            DialogUtils.alert(context, "系统提醒", "参数EXTRA_MESSAGE或EXTRA_MULTI_MESSAGE（EMMessage类型）不可为空！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            });
            return;
        }
        conversationListView = getView(R.id.android_base_conversationView);
        conversationListView.setOnBravivioConversationListener(this);
        conversationListView.setShowMenu(false);
        conversationListView.setShowSys(false);
        conversationListView.setForward(true);
        findViewById(R.id.android_base_new_chat).setOnClickListener(this);
        findViewById(R.id.android_base_new_chat_group).setOnClickListener(this);
        findViewById(R.id.android_base_other_app).setOnClickListener(this);
        // Share data is derived from the message's "action" attribute, with "NONE" when absent. A
        // batch gets an entity marked not shareable.
        if (message != null) {
            shareEntity = BravivioBaseMessageRender.doShareToOther(message.getStringAttribute("action", "NONE"),
                    message);
        } else {
            shareEntity = new ShareEntity();
            shareEntity.setDoShare(false);
        }
        // The other-app entry stays visible only when the feature is enabled, no batch was given,
        // and the share entity exists and allows sharing. Any other combination hides it.
        if (!(EConfig.isOpenFunction(EConstant.ChatFunctionEnum.分享给其他应用) &&
                multiMessage.size() <= 0 &&
                shareEntity != null && shareEntity.isDoShare())) {
            findViewById(R.id.android_base_other_app).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the contact or group picker, whose selections return through onDefaultEvent, or opens
     * the share screen with shareEntity.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.android_base_new_chat) {
            AIntent.startSelectContact(context);
        } else if (view.getId() == R.id.android_base_new_chat_group) {
            AIntent.startSelectGroup(context);
        } else if (view.getId() == R.id.android_base_other_app) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(AConstant.BravivioShareActivity.EXTRA_SHARE_DATA.name(),
                    shareEntity);
            AIntent.startShare(context, bundle);
        }
    }

    @Override
    public void onUnreadChange(int countUnread) {

    }

    /**
     * Always returns true, so the list takes no further action of its own. A row with a null
     * target is ignored, and a muted target only shows an alert.
     */
    @Override
    public boolean onConversationClick(EConversationEntity conversationEntity) {
        if (conversationEntity.getTarget() == null) return true;
        if (conversationEntity.getTarget().isMute()) {
            AIntent.doAlert("您已被禁言！");
            return true;
        }
        // The chat type follows the SDK conversation type: GroupChat maps to GroupChat, and every
        // other type falls back to Chat.
        EMConversation.EMConversationType type = EMClient.getInstance().chatManager().getConversation(conversationEntity.getConversationId()).getType();
        EMMessage.ChatType chatType = EMMessage.ChatType.Chat;
        if (type == EMConversation.EMConversationType.GroupChat) {
            chatType = EMMessage.ChatType.GroupChat;
        }
        checkForward(chatType,
                conversationEntity.getTarget().getHeadImgUrl(),
                conversationEntity.getTarget().getName(),
                conversationEntity.getConversationId());
        return true;
    }

    /**
     * A non-empty batch takes priority over the single message. Both success callbacks mark
     * success, show a toast and close the screen.
     */
    public void checkForward(EMMessage.ChatType chatType, String imgUrl, String title, String... conversationId) {
        if (multiMessage.size() > 0) {
            showMultiForwardConfirm(context, multiMessage, chatType, imgUrl, title, new Runnable() {
                @Override
                public void run() {
                    isForwardSuccess = true;
                    Toasty.normal(context, "转发成功！", Toast.LENGTH_LONG).show();
                    finish();
                }
            }, conversationId);
        } else {
            showForwardConfirm(context, message, chatType, imgUrl, title, new Runnable() {
                @Override
                public void run() {
                    isForwardSuccess = true;
                    Toasty.normal(context, "转发成功！", Toast.LENGTH_LONG).show();
                    finish();
                }
            }, conversationId);
        }
    }

    /**
     * Posted after super.finish on every close, including the early alert path, where "Forward" is
     * false. Listeners match EXTRA_DO_ACTION "Forward" to read the result.
     */
    @Override
    public void finish() {
        super.finish();
        Intent intent = new Intent();
        intent.putExtra("EXTRA_DO_ACTION", "Forward");
        intent.putExtra("Forward", isForwardSuccess);
        org.greenrobot.eventbus.EventBus.getDefault().post(intent);
    }

    /**
     * Picker results are recognised by action strings equal to the simple names of the AConstant
     * marker classes.
     */
    @Override
    public void onDefaultEvent(String action, Intent intent) {
        super.onDefaultEvent(action, intent);
        if (action.equals(AConstant.BravivioSelectContactActivity.class.getSimpleName())) {
            String[] users = intent.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE.name());
            String[] nickNames = intent.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_NAME.name());
            String[] headImgUrls = intent.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_HEAD.name());
            // The avatar is used only when exactly one item was picked; names are joined with
            // commas. For example, users ["u1","u2"] with names ["Ann","Bo"] give the title
            // "Ann,Bo", no avatar, and one confirmation that sends to both ids.
            checkForward(EMMessage.ChatType.Chat, headImgUrls.length == 1 ? headImgUrls[0] : null,
                    StringUtils.join(nickNames, ","), users);
        } else if (action.equals(AConstant.BravivioSelectChatGroupActivity.class.getSimpleName())) {
            String[] groups = intent.getStringArrayExtra(AConstant.BravivioSelectChatGroupActivity.RESULT_CHECKED_GROUP_CODE.name());
            String[] groupNames = intent.getStringArrayExtra(AConstant.BravivioSelectChatGroupActivity.RESULT_CHECKED_GROUP_NAME.name());
            String[] headImgUrls = intent.getStringArrayExtra(AConstant.BravivioSelectChatGroupActivity.RESULT_CHECKED_GROUP_HEAD.name());
            checkForward(EMMessage.ChatType.GroupChat,
                    headImgUrls.length == 1 ? headImgUrls[0] : null,
                    StringUtils.join(groupNames, ","),
                    groups);
        }
    }
}
