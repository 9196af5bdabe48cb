/*
 * Shows one chat conversation of the Hyphenate chat SDK as a paged list that grows upward, and
 * sends messages into that conversation. setConversationId is the entry point: it records the id,
 * then refreshTarget fetches the peer or group profile into targetEntity and loads the first page
 * through getData, which reads 20 messages at a time from the local database. Incoming messages
 * arrive as EventBus EData events, and picker results arrive as Intent events. Both kinds, along
 * with locally sent messages, are inserted at index 0, which the reversed layout draws at the
 * bottom. onRenderView binds each row through the registered message renderers and fills mapTarget
 * with profiles fetched in the background. The send methods read targetEntity, so they need
 * refreshTarget to have delivered a target first.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.dao.AppCacheEntity;
import com.bravivio.android.base.entity.dao.AppCacheHelper;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioTRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.MediaUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.android.base.views.BravivioSoftKeyboardHelper;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.layout.BravivioTouchListenerFrameLayout;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.activity.BravivioForwardActivity;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EData;
import com.bravivio.base.easemob.entity.EFileEntity;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.listener.OnBravivioChatListener;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.base.easemob.render.BravivioBaseChatAction;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.control.BravivioMoreChatActionView;
import com.bravivio.base.easemob.views.layout.BravivioBubbleLayout;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 控件：Croshe聊天控件
 */
public class BravivioEChatListView extends FrameLayout implements OnBravivioTRecyclerDataListener<EMMessage> {

    /**
     * Strings posted as EventBus events and matched in onEvent(String); each one triggers a
     * refresh, a mask toggle or a background reload.
     */
    public static final String ACTION_REFRESH_CHAT_LIST = "ACTION_REFRESH_CHAT_LIST";
    /**
     * Used twice in onEvent(Intent): as an EXTRA_DO_ACTION value and as the extra key holding the
     * EMMessage to append.
     */
    public final static String ACTION_APPEND_MESSAGE = "ACTION_APPEND_MESSAGE";
    public final static String ACTION_DISABLE_LIST = "ACTION_DISABLE_LIST";
    public final static String ACTION_ENABLE_LIST = "ACTION_ENABLE_LIST";
    /**
     * Matched only with "_" and this view's conversationId appended. For conversation "abc" the
     * event string must be ACTION_REFRESH_AND_CONVERSATION_abc.
     */
    public final static String ACTION_REFRESH_AND_CONVERSATION = "ACTION_REFRESH_AND_CONVERSATION";
    public static final String ACTION_REFRESH_CHAT_BG = "ACTION_REFRESH_CHAT_BG";
    public static final String ACTION_REFRESH_AND_TARGET = "ACTION_REFRESH_AND_TARGET";
    public static final String ACTION_REFRESH = "action_refresh_chat";
    /**
     * EXTRA_DO_ACTION values. The start* methods put them into picker bundles, and onEvent(Intent)
     * matches them to choose how the returned paths are sent.
     */
    private static String ChatSelectImage = "ChatSelectImage";
    private static String ChatRecordVideo = "ChatRecordVideo";
    private static String ChatSelectLocation = "ChatSelectLocation";

    /**
     * Consulted by getChatType and isGroupChat only while getConversation() returns null, that is,
     * before the SDK has a local conversation for this id.
     */
    private EMMessage.ChatType defaultChatType;
    private BravivioRecyclerView<EMMessage> recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private BravivioMessageCallBack bravivioMessageCallBack;
    private ETargetEntity targetEntity;
    private OnBravivioChatListener onBravivioChatListener;
    /**
     * Paging cursor. It holds the id of the oldest message loaded so far, is handed to
     * loadMoreMsgFromDB, and is reset to null when page 1 is requested.
     */
    private String startMessageId;
    /**
     * Written on every scroll. It is true while the first visible adapter position is below 10,
     * that is, while the user is within ten rows of the newest message.
     */
    private boolean onReceiveMessageScrollToBottom = true;
    /**
     * Full-size overlay added last in initView. When clickable (showMask) it takes touches;
     * otherwise they fall through to the list.
     */
    private View maskView;
    /**
     * Multi-select mode. While set, onRenderView shows a checkbox on each bubble row; while clear,
     * every render empties checked.
     */
    private boolean moreCheck;
    private String conversationId;
    /**
     * Messages picked in multi-select. Row touch handlers in onRenderView fill it, and the actions
     * of the "更多" panel read it. It is a HashSet, so its iteration order is not chat order.
     */
    private Set<EMMessage> checked = new HashSet<>();
    private BravivioMoreChatActionView bravivioMoreChatActionView;
    /**
     * Square 150dp preload size for FixedPreloadSizeProvider. BravivioPreloadModelProvider repeats
     * the same 150dp when it builds its request.
     */
    private final int imageWidthPixels = DensityUtils.dip2px(150);
    private final int imageHeightPixels = DensityUtils.dip2px(150);

    /**
     * Every constructor calls initView, so the list, preloader and mask exist whichever inflation
     * path creates the view.
     */
    public BravivioEChatListView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioEChatListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioEChatListView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Converts the message to fastjson text and back into an EMessageEntity, copies the ext map
     * across directly, and posts the result to the server collection for conversationId. The
     * callback only calls super, so callers show their success toast without waiting for the
     * reply.
     */
    private void addToCollection(EMMessage emMessage) {
        EMessageEntity eMessageEntity = EMessageEntity.objectFromData(JSON.toJSONString(emMessage));
        eMessageEntity.setExt(emMessage.ext());
        ERequestHelper.addCollection(conversationId, JSON.toJSONString(eMessageEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean flag, String msg, Object o) {
                super.onCallBack(flag, msg, o);
            }
        });
    }

    /**
     * Closes the action panel if one was opened and leaves multi-select. setMoreCheck(false)
     * redraws all rows, and those renders empty checked.
     */
    public void closeMoreAction() {
        if (bravivioMoreChatActionView != null) {
            bravivioMoreChatActionView.close();
        }
        setMoreCheck(false);
    }


    /**
     * The "shown" record keyed by msgId makes each message appended at most once. A message first
     * appended when sent locally is skipped if it arrives again through ACTION_APPEND_MESSAGE.
     */
    private void appendData(EMMessage message) {
        if (message.getType() == EMMessage.Type.CMD) return;
        if (ARecord.get(message.getMsgId()).getBoolean("shown", false)) return;
        // Index 0 is the newest end of the reversed list. The shown flag is set and the list
        // scrolls only when the list reports that it accepted the message.
        if (recyclerView.getPageDataCallBack().appendData(message, 0)) {
            ARecord.get(message.getMsgId()).setAttr("shown", true);
            scrollToBottom();
        }
    }


    /**
     * Returns a new list and leaves the input untouched. From a batch that mixes two conversations
     * and a CMD message, only the non-CMD messages of conversationId remain.
     */
    private List<EMMessage> filterMessage(List<EMMessage> messages) {
        List<EMMessage> temp = new ArrayList<>();
        for (EMMessage message : messages) {
            if (message.getType() == EMMessage.Type.CMD) continue;
            if (!EConversationEntity.getConversionId(message).equals(conversationId)) continue;
            temp.add(message);
        }
        return temp;
    }

    /**
     * A per-conversation cache entry "<id>ChatBg" overrides the app-wide KEY_CHAT_BG value. The
     * result is null when neither is set.
     */
    public String getChatBackground() {
        String chatBgUrl = BaseAppUtils.getCacheValue("KEY_CHAT_BG", null);
        AppCacheEntity appCacheEntity = AppCacheHelper.getCache(conversationId + "ChatBg");
        if (appCacheEntity != null)
            chatBgUrl = appCacheEntity.getCacheContent();
        return chatBgUrl;
    }

    /**
     * Builds a new callback on every call and keeps it in bravivioMessageCallBack, so the instance
     * removed on detach is the one added by the latest attach.
     */
    private BravivioMessageCallBack getCallBack() {
        bravivioMessageCallBack = new BravivioMessageCallBack() {
            @Override
            public void onError(final EMMessage message, int code, String error) {
                super.onError(message, code, error);

            }

            @Override
            public void onSuccess(final EMMessage message) {
                super.onSuccess(message);
                if (EMClient.getInstance().chatManager() != null) { // 更新消息
                    // The sent message is written back to the SDK store. The redraw goes through
                    // mHandler so the adapter is touched on the thread that constructed this view.
                    EMClient.getInstance().chatManager().updateMessage(message);
                    // CMD messages never get a row (appendData and filterMessage drop them), so
                    // there is nothing to redraw for them.
                    if (message.getType() != EMMessage.Type.CMD) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.notifyItemChanged(message, BravivioViewTypeEnum.DataView.ordinal());
                            }
                        });
                    }
                }
            }
        };
        return bravivioMessageCallBack;
    }

    /**
     * Called for every row render, so each rendered row gets its own action object. The object
     * removes messages, builds the long-press menu and caps bubble width.
     */
    private BravivioBaseChatAction getChatAction() {
        return new BravivioBaseChatAction() {

            @Override
            public boolean removeMessage(String msgId) {
                // Besides removing the message from the conversation, it sets the "removed"
                // record, which makes onRenderView's finally block remove the message again if its
                // row is still bound. Returns false when the conversation does not hold the id.
                super.removeMessage(msgId);
                EMMessage message = getConversation().getMessage(msgId, false);
                if (message != null) {
                    ARecord.get(message.getMsgId()).setAttr("removed", true);
                    getConversation().removeMessage(msgId);
                    recyclerView.notifyItemRemoved(getPosition(msgId), BravivioViewTypeEnum.DataView.ordinal());
                    return true;
                }
                return false;
            }

            @Override
            public BravivioEChatListView getChatListView() {
                return BravivioEChatListView.this;
            }

            @Override
            public BravivioPopupMenu getLongClickMenu(String msgId) {
                // The message is looked up among the loaded rows. The recall and sync-delete items
                // are added only when it is found there.
                EMMessage emMsg = getMessage(msgId);
                BravivioPopupMenu menu = BravivioPopupMenu.newInstance(getAppContext());
                if (emMsg != null) {
                    // Recall is offered only for messages this account sent, and only when the
                    // recall feature is switched on.
                    if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.撤回) && emMsg.direct() == EMMessage.Direct.SEND) {
                        menu.addItem("撤回消息", new OnBravivioMenuClick() {
                            @Override
                            public void onClick(BravivioMenuItem item, View view) {
                                long msgTime = emMsg.getMsgTime();
                                // The window is 2 × 60 × 1000 = 120000 ms. A message stamped at t
                                // and clicked at t + 121000 ms gets the alert and stays in the
                                // list.
                                if (System.currentTimeMillis() > msgTime + 2 * 60 * 1000) {
                                    AIntent.doAlert("无法撤回超过2分钟的消息！");
                                } else {
                                    // The message leaves the local conversation and the list
                                    // first; the notice to the other side is sent after the
                                    // profile lookup below returns.
                                    getConversation().removeMessage(emMsg.getMsgId());
                                    recyclerView.notifyItemRemoved(getPosition(emMsg.getMsgId()), BravivioViewTypeEnum.DataView.ordinal());
                                    // The lookup uses the current user's id, so data.get(0) is
                                    // this account's own profile and its name goes into the group
                                    // notice.
                                    ERequestHelper.showTargets(getAppContext(), EMClient.getInstance().getCurrentUser(), new SimpleHttpCallBack<List<ETargetEntity>>() {
                                        @Override
                                        public void onCallBackEntity(boolean flag, String msg, List<ETargetEntity> data) {
                                            super.onCallBackEntity(flag, msg, data);
                                            // Clearing the callback's own flag field means a
                                            // second delivery to this same callback object sends
                                            // no second notice.
                                            if (this.flag) {
                                                this.flag = false;
                                                Map<String, Object> extAttrs = new HashMap<>();
                                                extAttrs.put("tipChat", true);
                                                // Only text messages carry their original text in
                                                // msgContent; other types send just the tip fields.
                                                if (emMsg.getType() == EMMessage.Type.TXT) {
                                                    extAttrs.put("msgContent", ((EMTextMessageBody) emMsg.getBody()).getMessage());
                                                }
                                                // tipContent is set only when the lookup succeeded
                                                // and returned a profile. Group chats name the
                                                // sender; single chats say "the other party".
                                                if (flag && data.size() > 0) {
                                                    if (isGroupChat()) {
                                                        extAttrs.put("tipContent", data.get(0).getName() + "撤回了一条消息");
                                                    } else {
                                                        extAttrs.put("tipContent", "对方撤回了一条消息");
                                                    }
                                                }
                                                // The recalled message id becomes the Gson-encoded
                                                // text body. The action CHAT_ACTION_CALL_BACK also
                                                // selects the recall wording for the push text in
                                                // sendOtherMessage.
                                                sendOtherMessage("CHAT_ACTION_CALL_BACK", emMsg.getMsgId(), extAttrs);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    if (targetEntity != null) {
                        // In a group, sync delete needs the group feature flag and an owner or
                        // manager role. The next check also grants it for any received message
                        // when the single-chat flag is on, whatever the chat type.
                        boolean canDelete = (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群聊同步删除) && isGroupChat()) && (targetEntity.isOwner() || targetEntity.isManager());
                        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.单聊同步删除) && (emMsg.direct() == EMMessage.Direct.RECEIVE)) {
                            canDelete = true;
                        }
                        if (canDelete)
                            menu.addItem("同步删除", new OnBravivioMenuClick() {
                                @Override
                                public void onClick(BravivioMenuItem item, View view) {
                                    getConversation().removeMessage(emMsg.getMsgId());
                                    recyclerView.notifyItemRemoved(getPosition(emMsg.getMsgId()), BravivioViewTypeEnum.DataView.ordinal());
                                    ERequestHelper.showTargets(getAppContext(), EMClient.getInstance().getCurrentUser(), new SimpleHttpCallBack<List<ETargetEntity>>() {
                                        @Override
                                        public void onCallBackEntity(boolean flag, String msg, List<ETargetEntity> data) {
                                            super.onCallBackEntity(flag, msg, data);
                                            if (this.flag) {
                                                this.flag = false;
                                                Map<String, Object> extAttrs = new HashMap<String, Object>();
                                                extAttrs.put("tipChat", true);
                                                if (flag && data.size() > 0) {
                                                    if (isGroupChat()) {
                                                        extAttrs.put("tipContent", data.get(0).getName() + "同步删除了一条消息");
                                                    } else {
                                                        extAttrs.put("tipContent", "对方同步删除了一条消息");
                                                    }
                                                }

                                                // This action does not match CHAT_ACTION_CALL_BACK
                                                // in sendOtherMessage, so the push text falls back
                                                // to the generic "other new message" wording.
                                                sendOtherMessage("CHAT_ACTION_CALL_BACK_GROUP", emMsg.getMsgId(), extAttrs);
                                            }
                                        }
                                    });
                                }
                            });
                    }
                }

                // The "收藏成功" toast is shown immediately, because addToCollection does not report
                // the server result.
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.收藏))
                    menu.addItem("收藏", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem item, View view) {
                            addToCollection(emMsg);
                            Toasty.normal(getAppContext(), "收藏成功！", Toast.LENGTH_LONG).show();
                        }
                    });

                // A forward click handler supplied through getOnForwardClick takes precedence.
                // Otherwise the message is re-read from the conversation and passed as a
                // Parcelable to the forward screen.
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.转发))
                    menu.addItem("转发消息", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem item, View view) {
                            if (getOnForwardClick() != null) {
                                getOnForwardClick().onClick(item, view);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), getConversation().getMessage(emMsg.getMsgId(), true));
                                AIntent.startForward(getAppContext(), bundle);
                            }
                        }
                    });
                // Plain delete removes the message from the local conversation and the list and
                // tells no one else.
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.删除))
                    menu.addItem("删除", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem item, View view) {
                            getConversation().removeMessage(emMsg.getMsgId());
                            recyclerView.notifyItemRemoved(getPosition(emMsg.getMsgId()), BravivioViewTypeEnum.DataView.ordinal());
                        }
                    });

                // Enters multi-select and opens a new action panel on each click. Choosing an
                // action closes the panel and leaves multi-select before the selection is used.
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.聊天界面更多操作))
                    menu.addItem("更多", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem item, View view) {
                            setMoreCheck(true);
                            bravivioMoreChatActionView = new BravivioMoreChatActionView(getAppContext());
                            bravivioMoreChatActionView.show();
                            bravivioMoreChatActionView.setOnMoreActionListener(new BravivioMoreChatActionView.OnMoreActionListener() {
                                @Override
                                public void onClickAction(BravivioMoreChatActionView.MoreActionEnum actionEnum) {
                                    closeMoreAction();
                                    // With nothing ticked, choosing an action only closes the
                                    // panel.
                                    if (checked.size() == 0) return;
                                    if (actionEnum == BravivioMoreChatActionView.MoreActionEnum.收藏) {
                                        for (EMMessage message : checked) {
                                            addToCollection(message);
                                        }
                                        Toasty.normal(getAppContext(), "收藏成功！", Toast.LENGTH_LONG).show();
                                    } else if (actionEnum == BravivioMoreChatActionView.MoreActionEnum.删除) {
                                        for (EMMessage message : checked) {
                                            getConversation().removeMessage(message.getMsgId());
                                            // Each ticked message is removed and then located and
                                            // dropped from the list one by one.
                                            recyclerView.notifyItemRemovedRefreshAll(getPosition(message.getMsgId()), BravivioViewTypeEnum.DataView.ordinal());
                                        }
                                        Toasty.normal(getAppContext(), "删除成功！", Toast.LENGTH_LONG).show();
                                    } else if (actionEnum == BravivioMoreChatActionView.MoreActionEnum.转发) {
                                        // The set is copied into an ArrayList because
                                        // putParcelableArrayList takes only that type. The
                                        // forwarded order follows HashSet iteration, not chat
                                        // order.
                                        Bundle bundle = new Bundle();
                                        ArrayList<EMMessage> messages = new ArrayList<>();
                                        for (EMMessage message : checked) {
                                            messages.add(message);
                                        }
                                        bundle.putParcelableArrayList(BravivioForwardActivity.EXTRA_MULTI_MESSAGE, messages);
                                        AIntent.startForward(getAppContext(), bundle);
                                    }
                                }
                            });
                        }
                    });
                return menu;
            }

            @Override
            public int getMaxWidth() {
                // The bubble cap is the screen width minus 20dp. On a 1080px screen at density 3
                // that is 1080 − 60 = 1020px.
                return (int) (DensityUtils.getWidthInPx() - DensityUtils.dip2px(20));
            }

        };
    }

    /**
     * With a local conversation, GroupChat is returned only when the conversation type is
     * GroupChat and the fetched target also reports isGroup; every other case, ChatRoom included,
     * falls back to Chat. With no conversation, defaultChatType wins if set.
     */
    public EMMessage.ChatType getChatType() {
        if (getConversation() != null) {
            if (getConversation().getType() == EMConversation.EMConversationType.GroupChat && getTargetEntity().isGroup())
                return EMMessage.ChatType.GroupChat;
        } else {

            if (defaultChatType != null) {
                return defaultChatType;
            }
        }
        return EMMessage.ChatType.Chat;
    }

    /**
     * Looked up on every call. Callers in this class treat null as "no local conversation yet".
     */
    public EMConversation getConversation() {
        return EMClient.getInstance().chatManager().getConversation(conversationId);
    }

    public String getConversationId() {
        return conversationId;
    }

    @Override
    public void getData(int page, final PageDataCallBack<EMMessage> callBack) {
        // Page 1 clears the cursor, so the database read starts again from the newest message.
        if (page == 1) {
            startMessageId = null;
        }
        // Without a local conversation the list is emptied and paging is ended through loadDone.
        if (getConversation() == null) {
            recyclerView.getData().clear();
            recyclerView.notifyDataChanged();
            callBack.loadDone();
        } else {
            // Loads at most 20 messages per page. The page comes oldest first, and its first
            // message is where the next page starts, also when sortMessage drops it. A page that
            // sortMessage empties is followed by the next one, as an empty page ends paging.
            List<EMMessage> emMessages;
            int loaded;
            do {
                emMessages = getConversation().loadMoreMsgFromDB(startMessageId, 20);
                loaded = emMessages.size();
                if (loaded > 0) {
                    startMessageId = emMessages.get(0).getMsgId();
                }
                sortMessage(emMessages);
            } while (loaded > 0 && emMessages.isEmpty());
            // The page is already sorted newest first, matching the reversed layout, and may be
            // empty when the database is exhausted.
            callBack.loadData(page, emMessages);
            // When mark-all-read is configured, unread messages are cleared and the conversation
            // is posted on EventBus so other subscribers can update their unread counts.
            if (EConfig.isMarkAllMsgRead() && getConversation() != null && getConversation().getUnreadMsgCount() > 0) {
                getConversation().markAllMessagesAsRead();
                EventBus.getDefault().post(getConversation());
            }
            if (onBravivioChatListener != null) {
                onBravivioChatListener.onLoadMessage(emMessages);
            }
        }
    }

    public EMMessage.ChatType getDefaultChatType() {
        return defaultChatType;
    }

    /**
     * Returns the application-wide context rather than this view's own context. It is used for
     * inflation, Glide, toasts and starting screens.
     */
    public Context getAppContext() {
        return ExitApplication.getContext();
    }

    public View getMaskView() {
        return maskView;
    }

    /**
     * Linear scan over the loaded rows by msgId; returns null when the message is not loaded.
     */
    public EMMessage getMessage(String msgId) {
        for (int i = 0; i < recyclerView.getData().size(); i++) {
            if (recyclerView.getData().get(i).getMsgId().equals(msgId))
                return recyclerView.getData().get(i);
        }
        return null;
    }

    public OnBravivioChatListener getOnBravivioChatListener() {
        return onBravivioChatListener;
    }

    /**
     * Linear scan by msgId, returning -1 when absent. Index 0 is the newest row, which the
     * reversed layout draws at the bottom.
     */
    public int getPosition(String msgId) {
        for (int i = 0; i < recyclerView.getData().size(); i++) {
            if (recyclerView.getData().get(i).getMsgId().equals(msgId))
                return i;
        }
        return -1;
    }

    public BravivioRecyclerView<EMMessage> getRecyclerView() {
        return recyclerView;
    }

    public String getStartMessageId() {
        return startMessageId;
    }

    public ETargetEntity getTargetEntity() {
        return targetEntity;
    }

    /**
     * The mask stays on top but stops consuming touches, so they reach the list underneath.
     */
    public void hideMask() {
        if (maskView != null)
            maskView.setClickable(false);
    }

    /**
     * Sets up the list in this order: data listener, decoration, paging at the top edge for older
     * messages, then preloading. Auto-load is off; the first page is requested by refreshTarget's
     * callback through loadData(1).
     */
    public void initView() {
        BravivioBaseMessageRender.clearImageUrlCache();
        LayoutInflater.from(getAppContext()).inflate(R.layout.android_base_easemob_chat_list, this);
        recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.addItemDecoration(new ChatItemDecoration());
        recyclerView.setPageDirection(BravivioRecyclerView.PageDirection.TOP);
        // Keeping 50 bound rows lets rows scrolled back into view skip a fresh onRenderView.
        recyclerView.getSuperRecyclerView().setItemViewCacheSize(50);
        recyclerView.getSuperRecyclerView().setHasFixedSize(true);
        recyclerView.setAutoHeight(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setAutoLoad(false);

        FixedPreloadSizeProvider<String> sizeProvider = new FixedPreloadSizeProvider<String>(imageWidthPixels, imageHeightPixels);
        // Images are preloaded 20 rows ahead of scrolling, using the URLs from
        // BravivioPreloadModelProvider at the fixed 150dp size.
        RecyclerViewPreloader<String> preloader = new RecyclerViewPreloader<>(Glide.with(getAppContext()),
                new BravivioPreloadModelProvider(), sizeProvider, 20);
        recyclerView.getSuperRecyclerView().addOnScrollListener(preloader);
        recyclerView.getSuperRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // linearLayoutManager is assigned further down in initView, before any scroll can
                // happen. For example, when the user is scrolled back to position 25 the flag is
                // false, and incoming messages no longer pull the list to the bottom.
                onReceiveMessageScrollToBottom = (linearLayoutManager.findFirstVisibleItemPosition() < 10);
            }
        });
        recyclerView.setNoData("暂无会话记录");
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Reversing makes position 0 the bottom row, which is why new messages go in at index 0
        // and scrollToBottom scrolls to 0.
        linearLayoutManager.setReverseLayout(true);
        BravivioSoftKeyboardHelper bravivioSoftKeyboardHelper = new BravivioSoftKeyboardHelper(this);
        bravivioSoftKeyboardHelper.addSoftKeyboardStateListener(new BravivioSoftKeyboardHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                // Opening the soft keyboard brings the newest message into view.
                scrollToBottom();
            }

            @Override
            public void onSoftKeyboardClosed() {

            }
        });
        // Added after the inflated layout, so it is drawn above it. It is not clickable until
        // showMask, so touches pass through meanwhile.
        maskView = new View(getAppContext());
        maskView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        maskView.bringToFront();
        addView(maskView);
    }

    /**
     * Unlike getChatType, this checks only the conversation type or the default type, not the
     * target's isGroup.
     */
    public boolean isGroupChat() {
        if (getConversation() != null)
            return getConversation().getType() == EMConversation.EMConversationType.GroupChat;
        else if (defaultChatType != null) {
            return defaultChatType == EMMessage.ChatType.GroupChat;
        }
        return false;
    }

    public boolean isMoreCheck() {
        return moreCheck;
    }

    /**
     * True only when a local conversation exists and its ext field starts with "TOP".
     */
    public boolean isTop() {
        return getConversation() != null && StringUtils.isNotEmpty(getConversation().getExtField()) && getConversation().getExtField().startsWith("TOP");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here is paired with unregister in onDetachedFromWindow; EventBus rejects a
        // second register of the same subscriber.
        EventBus.getDefault().register(this);
        // The callback is kept in bravivioMessageCallBack so onDetachedFromWindow can remove the
        // same instance; the cached view registers it again on every attach.
        EConfig.addMessageCallBack(getCallBack());
        BravivioBaseMessageRender.clearImageUrlCache();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Teardown scrolls to the newest message, drops cached profiles, removes this attach's
        // message callback, stops media playback and removes conversationId from the set that
        // setConversationId added it to.
        super.onDetachedFromWindow();
        scrollToBottom();
        mapTarget.clear();
        EConfig.removeMessageCallBack(bravivioMessageCallBack);
        EventBus.getDefault().unregister(this);
        MediaUtils.stopMedia(getAppContext());
        EConfig.conversationIds.remove(conversationId);
    }

    /**
     * Created during construction with no Looper argument, so it posts to the looper of the thread
     * that built the view.
     */
    private Handler mHandler = new Handler();

    @Subscribe
    public void onEvent(final String action) {
        // Each action is handled through mHandler, so list and view work runs on the view's thread
        // whichever thread posted the string.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (action.equals(ACTION_REFRESH)) {
                    refresh();
                } else if (action.equals(ACTION_REFRESH_AND_TARGET)) {
                    mapTarget.clear();
                    refresh();
                } else if (action.equals(ACTION_ENABLE_LIST)) {
                    hideMask();
                } else if (action.equals(ACTION_DISABLE_LIST)) {
                    showMask();
                } else if (action.equals(ACTION_REFRESH_AND_CONVERSATION + "_" + conversationId)) {
                    refresh();
                } else if (action.equals(ACTION_REFRESH_CHAT_BG)) {
                    // Reloads only the background image; the list is left as it is.
                    refreshChatBackground();
                } else if (action.equals(ACTION_REFRESH_CHAT_LIST)) {
                    recyclerView.notifyDataChanged();
                    Log.d("STAG", "刷新消息！");
                }
            }
        });
    }

    /**
     * This subscriber does not post to mHandler, so it runs on the thread that delivered the
     * event. Intents without extras, or without a matching EXTRA_DO_ACTION, do nothing.
     */
    @Subscribe
    public void onEvent(final Intent intent) {
        if (intent.getExtras() == null) return;
        String action = intent.getExtras().getString("EXTRA_DO_ACTION", "NONE");
        if (action.equals(ChatSelectImage)) {
            String[] images = intent.getStringArrayExtra(AConstant.BravivioAlbumActivity.RESULT_IMAGES_PATH.name());
            if (images != null) {
                for (String image : images) {
                    sendImageMessage(image);
                }
            }
            // Video durations are read from file metadata in milliseconds and integer-divided to
            // seconds, so 65432 becomes 65.
            String[] videos = intent.getStringArrayExtra(AConstant.BravivioAlbumActivity.RESULT_VIDEO_PATH.name());
            if (videos != null) {
                for (String video : videos) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(video);
                    String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception ignored) {
                    }
                    sendVideoMessage(video, (int) (NumberUtils.formatToLong(duration) / 1000));
                }
            }
        } else if (action.equals(ChatRecordVideo)) {
            // The recorder result gives milliseconds, with 0 when the extra is missing; 5999
            // becomes 5 seconds.
            sendVideoMessage(intent.getStringExtra(AConstant.BravivioRecordVideoActivity.RESULT_VIDEO_PATH.name()),
                    (int) (intent.getLongExtra(AConstant.BravivioRecordVideoActivity.RESULT_VIDEO_DURATION.name(), 0) / 1000));
        } else if (action.equals(ChatSelectLocation)) {
            // The POI JSON is read as a map with latitude, longitude, address and mapShort.
            // mapShort is the local path of the map snapshot, which sendLocationMessage uploads.
            Map<String, Object> poiEntity = JSON.parseObject(intent.getStringExtra(AConstant.BravivioSelectLocationInMap.RESULT_POI_ENTITY.name()), Map.class);
            sendLocationMessage(NumberUtils.formatToDouble(poiEntity.get("latitude")), NumberUtils.formatToDouble(poiEntity.get("longitude")), poiEntity.get("address").toString(), poiEntity.get("mapShort").toString());
        } else if (action.equals(ACTION_APPEND_MESSAGE)) {
            EMMessage emMessage = intent.getParcelableExtra(ACTION_APPEND_MESSAGE);
            // Messages from other conversations are ignored, and appendData's shown record stops a
            // repeat append.
            if (EConversationEntity.getConversionId(emMessage).equals(getConversationId())) {
                appendData(emMessage);
            }
        }
    }

    /**
     * Clears cached profiles so rows fetch names and avatars again, returns to the newest message,
     * and re-fetches the target, whose fresh callback reloads page 1.
     */
    public void refresh() {
        mapTarget.clear();
        scrollToBottom();
        refreshTarget();
    }

    /**
     * Size is limited to 80% of the screen in each dimension; a 1080×2340 screen gives an 864×1872
     * override. An empty or null URL clears the image.
     */
    public void refreshChatBackground() {
        ImageView imgChatBg = findViewById(R.id.android_base_imgChatBg);
        String chatBgUrl = getChatBackground();
        if (StringUtils.isNotEmpty(chatBgUrl)) {
            RequestOptions requestOptions = new RequestOptions().fitCenter().override((int) (DensityUtils.getWidthInPx() * 0.8), (int) (DensityUtils.getHeightInPx() * 0.8));
            Glide.with(getAppContext().getApplicationContext()).load(ImageUtils.formatImagePath(chatBgUrl))
                    .apply(requestOptions).into(imgChatBg);
        } else {
            imgChatBg.setImageBitmap(null);
        }
    }

    /**
     * Fetches the peer or group profile for conversationId. A failed call, or one that returns no
     * profile, reports onStartChat(null) to the listener, or shows an alert when no listener is
     * set.
     */
    public void refreshTarget() {
        ERequestHelper.showTargets(getAppContext(), conversationId, new SimpleHttpCallBack<List<ETargetEntity>>() {
            @Override
            public void onCallBackEntity(boolean flag, String msg, List<ETargetEntity> data) {
                super.onCallBackEntity(flag, msg, data);
                if (flag) {
                    if (data.size() == 0) {
                        if (onBravivioChatListener != null) {
                            onBravivioChatListener.onStartChat(null);
                        } else {
                            AIntent.doAlert("会话异常，建议您退出重试！");
                        }
                        return;
                    }
                    targetEntity = data.get(0);
                    // The first delivery to this callback object loads page 1. Later deliveries,
                    // for example fresh data after cached data, only update targetEntity and call
                    // onStartChat again.
                    if (this.flag) {
                        this.flag = false;
                        recyclerView.loadData(1);
                    }
                    if (onBravivioChatListener != null)
                        onBravivioChatListener.onStartChat(data.get(0));
                    // The removed-from-group notice is raised only for group chats and only from
                    // non-cached data.
                    if (isGroupChat() && !isCacheData)
                        if (targetEntity.isRemoved()) {
                            EConfig.notifyGroupUserRemoved(targetEntity.getCode(), targetEntity.getName());
                        }
                } else {
                    if (onBravivioChatListener != null)
                        onBravivioChatListener.onStartChat(null);
                    else
                        AIntent.doAlert("会话异常，建议您退出重试！");
                }
            }
        });
    }

    /**
     * Only the loaded rows are cleared; the SDK conversation keeps its messages, so the next
     * loadData(1) shows them again.
     */
    public void removeAllChat() {
        recyclerView.getData().clear();
        recyclerView.notifyDataChanged();
    }

    public void scrollToBottom() {
        // Position 0 is the newest message, drawn at the bottom of the reversed list.
        recyclerView.getSuperRecyclerView().scrollToPosition(0);
    }

    /**
     * Sends a CMD message whose action string is the payload. It is never appended, because CMD
     * messages get no row.
     */
    public void sendActionMessage(String action) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        message.setChatType(getChatType());
        EMCmdMessageBody cmdMessageBody = new EMCmdMessageBody(action);
        message.setTo(conversationId);
        message.addBody(cmdMessageBody);
        EMessage.doSendMessage(message, false);
    }

    public void sendFileMessage(String path) {
        // An empty path and a missing file get the same alert, with the path appended.
        if (StringUtils.isEmpty(path)) {
            AIntent.doAlert("发送失败！文件不存在！" + path);
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            final EMMessage message = EMMessage.createFileSendMessage(path, conversationId);
            message.setChatType(getChatType());
            message.setAttribute("action", "file");
            // nick is stored as 1 or 0 from the target. sortMessage keeps only messages whose nick
            // value matches the target.
            message.setAttribute("nick", targetEntity.isNick() ? 1 : 0);
            setDefaultAttr(message, "【文件】" + file.getName());

            EMessage.doSendMessage(message, false);
            appendData(message);
        } else {
            AIntent.doAlert("发送失败！文件不存在！" + path);
        }
    }

    public void sendImageMessage(String filePath) {
        filePath = filePath.replace("file://", "");
        File file = new File(filePath);
        if (file.exists()) {
            // The second argument of createImageSendMessage asks the SDK to send the original
            // image file, which here holds only for GIFs.
            EMMessage message = EMMessage.createImageSendMessage(filePath, ImageUtils.isGif(file.getAbsolutePath()), conversationId);
            message.setChatType(getChatType());

            final EMImageMessageBody body = (EMImageMessageBody) message.getBody();
            // Both URLs point at the local file, so renderers reading them load the image from
            // disk.
            body.setRemoteUrl("file://" + filePath);
            body.setThumbnailUrl("file://" + filePath);
            body.setFileName(file.getName());

            message.setAttribute("action", "image");
            message.setAttribute("nick", targetEntity.isNick() ? 1 : 0);
            setDefaultAttr(message, "【图片】");
            EMessage.doSendMessage(message, false);
            appendData(message);
        }
    }

    public void sendLocationMessage(final double latitude, final double longitude, String locationAddress, String mapShort) {
        // The message is appended at once with the local snapshot as mapUrl; the actual send waits
        // for the snapshot upload below.
        final EMMessage emessage = EMMessage.createLocationSendMessage(latitude, longitude, locationAddress, conversationId);
        emessage.setChatType(getChatType());
        emessage.setAttribute("action", "location");
        emessage.setAttribute("mapUrl", "file://" + mapShort);
        emessage.setAttribute("nick", targetEntity.isNick() ? 1 : 0);
        setDefaultAttr(emessage, "【位置】" + locationAddress);

        ERequestHelper.uploadFile(mapShort, new SimpleHttpCallBack<Object>() {
            @Override
            public void onCallBack(boolean flag, String msg, Object o) {
                super.onCallBack(flag, msg, o);
                if (flag) {
                    EFileEntity fileEntity = JSON.parseObject(o.toString(), EFileEntity.class);
                    emessage.setAttribute("mapUrl", fileEntity.getUrl());
                }
                EMessage.doSendMessage(emessage, false);
            }
        });
        appendData(emessage);
    }

    /**
     * This and the other sendOtherMessage overloads all end in the four-argument version, with
     * tipChat false unless given and extAttrs null unless given.
     */
    public void sendOtherMessage(String action, Object extData) {
        sendOtherMessage(action, extData, null);
    }

    public void sendTextMessage(String content) {
        // Null or empty text sends nothing.
        if (StringUtils.isEmpty(content))
            return;
        if (ARecord.get().getBoolean("RemoveChatPhone", false)) {
            // When RemoveChatPhone is set, each run of five digits is masked from left to right.
            // "12345678901" becomes "**********1" and "1234" is unchanged.
            content = content.replaceAll("[0-9]{5}", "*****");
        }
        final EMMessage message = EMMessage.createTxtSendMessage(content, conversationId);
        message.setChatType(getChatType());
        message.setAttribute("action", "text");
        message.setAttribute("nick", targetEntity.isNick() ? 1 : 0);
        setDefaultAttr(message, content);
        EMessage.doSendMessage(message, false);
        appendData(message);
    }

    public void sendVideoMessage(final String videoPath, int videoLength) {
        File file = new File(videoPath);
        if (file.exists()) {
            // The thumbnail name is the MD5 of the video path, so sending the same path again
            // rewrites the same thumbnail file. The first frame is compressed at quality 50.
            String thumbPath = getAppContext().getFilesDir() + "/Bravivio/VideoThumb/" + MD5Encrypt.MD5(videoPath) + ".jpg";
            ImageUtils.compressImage(ImageUtils.getVideoFirstImage(videoPath),
                    thumbPath, 50);
            final EMMessage message = EMMessage.createVideoSendMessage(videoPath, thumbPath, videoLength, conversationId);
            message.setChatType(getChatType());
            final EMVideoMessageBody body = (EMVideoMessageBody) message.getBody();

            body.setRemoteUrl("file://" + videoPath);
            body.setThumbnailUrl("file://" + thumbPath);
            body.setFileName(file.getName());
            message.setAttribute("action", "video");
            message.setAttribute("nick", targetEntity.isNick() ? 1 : 0);
            setDefaultAttr(message, "【视频】");
            EMessage.doSendMessage(message, false);
            appendData(message);
        }
    }

    public void sendVoiceMessage(String voiceFilePath, int recordLength) {
        File file = new File(voiceFilePath);
        if (file.exists()) {
            EMMessage message = EMMessage.createVoiceSendMessage(voiceFilePath, recordLength, conversationId);
            message.setChatType(getChatType());
            message.setAttribute("action", "voice");
            message.setAttribute("nick", targetEntity.isNick() ? 1 : 0);
            setDefaultAttr(message, "【语音消息】");
            ((EMVoiceMessageBody) message.getBody()).setRemoteUrl(voiceFilePath);
            EMessage.doSendMessage(message, false);
            appendData(message);
        }
    }

    /**
     * Entry point for the view. The id joins EConfig.conversationIds whatever its value, while the
     * target fetch, which loads the first page, and the background load run only for a non-empty
     * id.
     */
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
        EConfig.conversationIds.add(conversationId);
        if (StringUtils.isNotEmpty(conversationId)) {
            refreshTarget();
            refreshChatBackground();
        }

    }

    /**
     * Builds the em_apns_ext push payload. Its extern object holds the target name as title, the
     * sender display name and the content, and em_push_content repeats the content. Any exception
     * while building is printed, and the message then goes without this attribute.
     */
    private void setDefaultAttr(final EMMessage message, String content) {
        try {
            String name = "新消息";
            // The sender name comes from the user mark name, falls back to "新消息" when absent or
            // empty, and is replaced by this account's cached profile name when mapTarget holds
            // one.
            if (AConfig.getOnUserInfoListener() != null)
                name = AConfig.getOnUserInfoListener().getUserMarkName();
            if (StringUtils.isEmpty(name))
                name = "新消息";
            String fromNick = name;
            if (mapTarget.containsKey(EMClient.getInstance().getCurrentUser())) {
                fromNick = mapTarget.get(EMClient.getInstance().getCurrentUser()).getName();
            }

            JSONObject extObj = new JSONObject();
            extObj.put("title", targetEntity.getName());
            extObj.put("name", fromNick);
            extObj.put("content", content);
            JSONObject apiObj = new JSONObject();
            apiObj.put("extern", extObj);
            apiObj.put("em_push_mutable_content", true);
            apiObj.put("em_push_content", content);
            message.setAttribute("em_apns_ext", apiObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDefaultChatType(EMMessage.ChatType defaultChatType) {
        this.defaultChatType = defaultChatType;
    }

    /**
     * Maps 0 to Chat, 1 to GroupChat and 2 to ChatRoom; any other value leaves defaultChatType
     * unchanged.
     */
    public void setDefaultChatType(int chatType) {
        switch (chatType) {
            case 0:
                this.defaultChatType = EMMessage.ChatType.Chat;
                break;
            case 1:
                this.defaultChatType = EMMessage.ChatType.GroupChat;
                break;
            case 2:
                this.defaultChatType = EMMessage.ChatType.ChatRoom;
                break;
        }
    }

    public void setMoreCheck(boolean moreCheck) {
        this.moreCheck = moreCheck;
        // Redraws every row so checkboxes appear or disappear. Turning the mode off also empties
        // checked through onRenderView.
        recyclerView.notifyDataChanged();
    }

    public void setOnBravivioChatListener(OnBravivioChatListener onBravivioChatListener) {
        this.onBravivioChatListener = onBravivioChatListener;
    }

    /**
     * Only the reference changes; the listener, decoration, preloader and layout settings made in
     * initView stay on the inflated list.
     */
    public void setRecyclerView(BravivioRecyclerView<EMMessage> recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setStartMessageId(String startMessageId) {
        this.startMessageId = startMessageId;
    }

    public void setTargetEntity(ETargetEntity targetEntity) {
        this.targetEntity = targetEntity;
    }

    /**
     * Sorts the given list in place by descending message time, newest first, to match the
     * reversed layout. getData relies on the in-place change when it checks for an emptied page.
     */
    private void sortMessage(List<EMMessage> messages) {
        Collections.sort(messages, new Comparator<EMMessage>() {
            @Override
            public int compare(EMMessage lhs, EMMessage rhs) {
                if (lhs.getMsgTime() > rhs.getMsgTime()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        List<EMMessage> temp = new ArrayList<>();
        for (EMMessage message : messages) {
            // Every message passed through is marked read in the conversation, including ones
            // dropped just below.
            getConversation().markMessageAsRead(message.getMsgId());
            // A message whose selfFrom attribute names the current user is shown as sent, on the
            // right side.
            if (message.getStringAttribute("selfFrom", "").equals(EMClient.getInstance().getCurrentUser()))
                message.setDirection(EMMessage.Direct.SEND);
            if (targetEntity != null)
                if (targetEntity.isNick()) {
                    if (message.getIntAttribute("nick", 0) != 1)
                        temp.add(message);
                } else {
                    if (message.getIntAttribute("nick", 0) != 0)
                        temp.add(message);
                }
        }
        messages.removeAll(temp);
    }

    /**
     * Makes the mask consume touches and moves it above any view added since initView.
     */
    public void showMask() {
        if (maskView != null) {
            maskView.setClickable(true);
            maskView.bringToFront();
        }
    }

    /**
     * Profiles keyed by user or group code, filled by background lookups in onRenderView. It is
     * cleared on refresh and on detach, and setDefaultAttr reads this account's own entry.
     */
    private Map<String, ETargetEntity> mapTarget = new HashMap<>(); //保存之前拿过的对象

    /**
     * Supplies image URLs for Glide preloading. Image messages yield their local file when it
     * exists and otherwise the remote URL; all other messages yield nothing.
     */
    private class BravivioPreloadModelProvider implements ListPreloader.PreloadModelProvider<String> {

        @NonNull
        @Override
        public List<String> getPreloadItems(int position) {
            String url = null;
            EMMessage message = recyclerView.getData().get(position);
            if (message.getType() == EMMessage.Type.IMAGE) {
                final EMFileMessageBody body = (EMImageMessageBody) message.getBody();
                url = body.getRemoteUrl();
                if (new File(body.getLocalUrl()).exists()) {
                    url = body.getLocalUrl();
                }
            }
            if (TextUtils.isEmpty(url)) {
                return Collections.emptyList();
            }
            return Collections.singletonList(url);
        }

        @Nullable
        @Override
        public RequestBuilder<?> getPreloadRequestBuilder(String url) {
            // The fixed 150dp size matches the one given to the preloader, and the same default
            // image is used as placeholder, error and fallback.
            return GlideApp.with(getAppContext())
                    .load(url)
                    .fitCenter()
                    .placeholder(R.drawable.android_easemob_img_default_small)
                    .error(R.drawable.android_easemob_img_default_small)
                    .fallback(R.drawable.android_easemob_img_default_small)
                    .override(DensityUtils.dip2px(150), DensityUtils.dip2px(150));
        }
    }

    @Override
    public int getItemViewLayout(EMMessage message, int position, int bravivioViewType) {
        // Tip messages win over banner messages. Other messages go to the right layout when sent
        // and the left layout when received.
        if (message.getBooleanAttribute("tipChat", false))
            return R.layout.android_base_easemob_item_tip_message;
        else if (message.getBooleanAttribute("bannerChat", false))
            return R.layout.android_base_easemob_item_banner_message;

        if (message.direct() == EMMessage.Direct.SEND)
            return R.layout.android_base_easemob_item_right_message;
        else
            return R.layout.android_base_easemob_item_left_message;
    }

    @Override
    public int getItemViewType(EMMessage message, int position, int bravivioViewType) {
        // The type is the hash of the action attribute plus the layout id, so a "text" row sent
        // and a "text" row received get different view types.
        int type = message.getStringAttribute("action", "none").hashCode();
        type += getItemViewLayout(message, position, bravivioViewType);
        return type;
    }

    @Subscribe
    public void onEvent(final EData data) {
        // Incoming batches are handled through mHandler. A null event does nothing at all, not
        // even the alert reset at the end.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (data == null) return;
                List<EMMessage> filterMessage = filterMessage(data.getMessages());
                if (filterMessage.size() > 0) {
                    // Unlike appendData, this path neither checks nor sets the "shown" record, and
                    // it appends the whole batch at index 0.
                    sortMessage(filterMessage);
                    if (recyclerView.getPageDataCallBack().appendData(filterMessage, 0)) {
                        // Auto-scroll happens only when the cancel-auto-scroll feature is off and
                        // the user is within ten rows of the newest message.
                        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.取消自动滚动到底部)) {
                            if (onReceiveMessageScrollToBottom)
                                scrollToBottom();
                        }
                        if (getConversation() != null) {
                            getConversation().markAllMessagesAsRead();
                            EventBus.getDefault().post(getConversation());
                        }
                        EConfig.playInMsgTip();
                    }
                    // The listener hears about the filtered messages even when the list declined
                    // to append them.
                    if (onBravivioChatListener != null) {
                        onBravivioChatListener.onReceiveMessage(filterMessage);
                    }
                }
                // Runs for every non-null batch, including one with no message for this
                // conversation, and resets this conversation's CHAT_ACTION_ALERT cache value to
                // false.
                BaseAppUtils.setCacheValue("CHAT_ACTION_ALERT" + conversationId, false);
            }
        });

    }

    @Override
    public void onRenderView(final EMMessage message, final int position, final int bravivioViewType, final BravivioViewHolder holder) {
        // The inner catch prints any binding error. The finally block still applies the removed
        // check and the read receipt to the row.
        try {
            try {
                final BravivioBubbleLayout bubbleLayout = holder.getView(R.id.android_base_bravivioBubble);
                // Time is reduced to a minute-level string. Comparing it with the next row decides
                // whether the time header shows.
                String chatTime = SelfDateTimeUtils.formatDateMinute(SelfDateTimeUtils.formatMillisecond(message.getMsgTime(), "yyyy-MM-dd HH:mm:ss"));
                holder.setTextView(R.id.android_base_tvTime, chatTime);
                final BravivioTouchListenerFrameLayout rootTouch = holder.getView(R.id.android_base_rootTouch);
                // Layouts without a bubble view skip checkbox handling entirely.
                if (bubbleLayout != null) {
                    final CheckBox cbChat = holder.getView(R.id.android_base_cbChat);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bubbleLayout.
                            getLayoutParams();
                    if (moreCheck) {
                        // Margins change only when the checkbox visibility flips. In multi-select,
                        // the side margin widens from 40dp to 80dp: on the left for received
                        // bubbles, on the right for sent ones.
                        if (cbChat.getVisibility() == View.GONE) {
                            cbChat.setVisibility(View.VISIBLE);

                            if (message.direct() == EMMessage.Direct.RECEIVE) {
                                params.setMargins(DensityUtils.dip2px(80), 0, 0, 0);
                            } else {
                                params.setMargins(0, 0, DensityUtils.dip2px(80), 0);
                            }
                            bubbleLayout.setLayoutParams(params);
                        }


                        cbChat.setChecked(checked.contains(message));
                    } else {
                        // Every render outside multi-select empties the whole selection, not just
                        // this row's entry.
                        checked.clear();
                        if (cbChat.getVisibility() == View.VISIBLE) {
                            cbChat.setVisibility(View.GONE);

                            if (message.direct() == EMMessage.Direct.RECEIVE) {
                                params.setMargins(DensityUtils.dip2px(40), 0, 0, 0);
                            } else {
                                params.setMargins(0, 0, DensityUtils.dip2px(40), 0);
                            }
                            bubbleLayout.setLayoutParams(params);
                        }
                    }

                    if (rootTouch != null) {
                        // The toggle is installed on every bind, but rootTouch intercepts touches
                        // only while moreCheck is set.
                        rootTouch.setOnTouchActionListener(new BravivioTouchListenerFrameLayout.SimpleTouchListener() {
                            @Override
                            public void onTouchUp(MotionEvent ev) {
                                cbChat.setChecked(!cbChat.isChecked());
                                if (cbChat.isChecked())
                                    checked.add(message);
                                else
                                    checked.remove(message);
                            }
                        });
                    }
                }

                if (rootTouch != null) {
                    rootTouch.setIsInterceptTouch(moreCheck);
                    rootTouch.setStillIntercept(true);
                }
                holder.setVisibility(R.id.android_base_flHead, VISIBLE);
                // Position + 1 is the older neighbour. Messages at 10:01:05 and 10:01:50 format to
                // the same minute, so the newer row hides its header; the last, oldest row always
                // keeps its header.
                if (position != recyclerView.getData().size() - 1) {
                    String chatTime2 = SelfDateTimeUtils.formatDateMinute(SelfDateTimeUtils.formatMillisecond(recyclerView.getData().get(position + 1).getMsgTime(), "yyyy-MM-dd HH:mm:ss"));

                    if (chatTime.equals(chatTime2)) {
                        holder.setVisibility(R.id.android_base_flHead, GONE);
                    } else {
                        holder.setVisibility(R.id.android_base_flHead, VISIBLE);
                    }
                }
                ViewGroup viewRender = holder.getView(R.id.android_base_chatContainer);
                // An existing child is passed to the renderer for reuse and then replaced by its
                // result. A fresh container gets a view only when the renderer returns one.
                // Rendering starts from the last registered renderer index.
                if (viewRender.getChildCount() != 0) {
                    View view = BravivioBaseMessageRender.doRender(getAppContext(), EConfig.getMessageRenders().size() - 1, message, null, holder.getSuperHolder(), recyclerView.getAdapter(), getChatAction(), viewRender.getChildAt(0));
                    viewRender.removeAllViews();
                    viewRender.addView(view);
                } else {
                    View view = BravivioBaseMessageRender.doRender(getAppContext(),
                            EConfig.getMessageRenders().size() - 1, message, null, holder.getSuperHolder(), recyclerView.getAdapter(), getChatAction());
                    if (view != null) {
                        viewRender.addView(view);
                    }
                }
                // Nicknames show only when the per-conversation "<id>NickName" cache value parses
                // as true; the default "false" hides them.
                String nickName = BaseAppUtils.getCacheValue(conversationId + "NickName", "false");
                boolean isAlert = Boolean.parseBoolean(nickName);
                if (!isAlert)
                    holder.setVisibility(R.id.android_base_nickName, View.GONE);

                ImageView headImg = holder.getView(R.id.android_base_imgHead);
                final String code = EMessage.getMsgFrom(message);
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    if (isGroupChat()) {
                        if (headImg != null)
                            headImg.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // The long-press mention event is posted only once the
                                    // sender's profile is cached, and it carries the sender's name
                                    // and code.
                                    if (mapTarget.containsKey(code)) {
                                        Intent intent = new Intent();
                                        intent.putExtra("EXTRA_DO_ACTION", "CHAT_ACTION_ALERT");
                                        intent.putExtra("name", mapTarget.get(code).getName());
                                        intent.putExtra("code", code);
                                        EventBus.getDefault().post(intent);
                                    }
                                    return true;
                                }
                            });
                    }
                    ERequestHelper.silenceUserInfo(code);
                }

                // A cached profile first draws a name snapshot as the avatar, which
                // holder.displayImage then loads over with the head image URL. Without a cached
                // profile, a lookup fills mapTarget and redraws the row only for non-cached
                // results.
                if (mapTarget.containsKey(code)) {
                    ImageView imageView = holder.findViewById(R.id.android_base_imgHead);
                    View inflate = LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_view_defaultimg, null);
                    TextView tvName = inflate.findViewById(R.id.android_base_tvName);
                    tvName.setText(mapTarget.get(code).getName());

                    Bitmap shotBitmap = ImageUtils.getViewShot(inflate);
                    imageView.setImageBitmap(shotBitmap);
                    holder.displayImage(R.id.android_base_imgHead, mapTarget.get(code).getHeadImgUrl());

                    holder.setTextView(R.id.android_base_nickName, mapTarget.get(code).getName());
                    if (isAlert)
                        holder.setVisibility(R.id.android_base_nickName, View.VISIBLE);
                } else {
                    ERequestHelper.showTargets(getAppContext(), conversationId, code, new SimpleHttpCallBack<List<ETargetEntity>>() {
                        @Override
                        public void onCallBackEntity(boolean flag, String msg, List<ETargetEntity> data) {
                            super.onCallBackEntity(flag, msg, data);
                            if (flag && data.size() > 0) {
                                mapTarget.put(code, data.get(0));
                                if (!this.isCacheData)
                                    recyclerView.notifyItemChanged(message, bravivioViewType);
                            }
                        }
                    });
                }
                holder.onClick(R.id.android_base_imgHead, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When user details are enabled, hidden conversations and nick targets
                        // ignore avatar clicks. Otherwise, in admin private chat mode, owners and
                        // managers open a single chat with anyone but themselves.
                        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                            if (EConfig.isHideConversation(code)) return;
                            if (targetEntity.isNick()) return;
                            AIntent.startUserInfo(getAppContext(), code, conversationId);
                        } else if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.管理员私聊)) {
                            if (code.equals(EMClient.getInstance().getCurrentUser()))
                                return;
                            if (targetEntity.isOwner() || targetEntity.isManager()) {
                                AIntent.startSingleChat(getContext(), code);
                            }
                        }
                    }
                });

                holder.setVisibility(R.id.android_base_tvLoading, GONE);

                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.聊天转发消息提示)) {
                    final String forward = message.getStringAttribute("forward", "");
                    // The forward banner is shown only for a message forwarded by someone other
                    // than this account and other than the message's sender.
                    if (!StringUtils.isEmpty(forward)
                            && !EMClient.getInstance().getCurrentUser().equals(forward)
                            && !forward.equals(message.getFrom())) {

                        if (mapTarget.containsKey(forward)) {
                            // This local variable shadows the field and holds the profile of the
                            // account that forwarded the message.
                            final ETargetEntity targetEntity = mapTarget.get(forward);
                            holder.setVisibility(R.id.android_base_rfForward, VISIBLE);
                            holder.displayImage(R.id.android_base_imgForward, targetEntity.getHeadImgUrl());
                            holder.setTextView(R.id.android_base_tvForward, "转发" + targetEntity.getName());
                            holder.onClick(R.id.android_base_rfForward, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (targetEntity.isGroup()) {
                                        AIntent.startChatGroup(getAppContext(), forward);
                                    } else {
                                        AIntent.startUserInfo(getAppContext(), forward);
                                    }
                                }
                            });
                        } else {
                            // The forwarder's profile is fetched, cached, and the row redrawn so
                            // the cached branch above fills the banner.
                            ERequestHelper.showTargets(getAppContext(), forward, new SimpleHttpCallBack<List<ETargetEntity>>() {
                                @Override
                                public void onCallBackEntity(boolean flag, String msg, List<ETargetEntity> data) {
                                    super.onCallBackEntity(flag, msg, data);
                                    if (flag && data.size() > 0) {
                                        mapTarget.put(forward, data.get(0));
                                        recyclerView.notifyItemChanged(message, bravivioViewType);
                                    }
                                }
                            });
                        }
                    } else {
                        holder.setVisibility(R.id.android_base_rfForward, GONE);
                    }
                } else {
                    holder.setVisibility(R.id.android_base_rfForward, GONE);
                }

                if (message.direct() == EMMessage.Direct.SEND) {
                    // For sent messages when read receipts are on and the target type is 1. A
                    // readCount of 3 with countUser 10 shows "4人已读 6人未读", and unread never goes
                    // below 0.
                    if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息已读未读) && targetEntity.getType() == 1) {
                        TextView tvReadCount = holder.setVisibility(R.id.android_base_readCount, VISIBLE);
                        if (tvReadCount != null) {
                            int readCount = message.getIntAttribute("readCount", 0) + 1;//已读数
                            int unReadCount = Math.max(targetEntity.getCountUser() - readCount, 0);//未读数
                            tvReadCount.setText(readCount + "人已读 " + unReadCount + "人未读");
                            tvReadCount.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setAction(BravivioBrowserActivity.class.getSimpleName());
                                    intent.putExtra("type", "readUser");
                                    intent.putExtra("conversationId", conversationId);
                                    // The current user is appended to the stored readUser list
                                    // before it is passed to the browser screen.
                                    intent.putExtra("readUser", message.getStringAttribute("readUser", "") + "," + EMClient.getInstance().getCurrentUser());
                                    BaseAppUtils.startActionIntent(getContext(), intent);
                                }
                            });
                        }
                    } else {
                        holder.setVisibility(R.id.android_base_readCount, GONE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Catches messages flagged by removeMessage that are still bound, removing them from
            // the conversation and the list.
            if (ARecord.get(message.getMsgId()).getBoolean("removed", false)) {
                getConversation().removeMessage(message.getMsgId());
                recyclerView.notifyItemRemoved(message, bravivioViewType);
            }
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息已读未读)) {
                // The per-account key is "SendRead" plus the MD5 of the current user id. Once it
                // is saved on the message, later renders send no further read receipt for it.
                String key = "SendRead" + MD5Encrypt.MD5(EMClient.getInstance().getCurrentUser());
                if (!message.getBooleanAttribute(key, false)) {
                    Map<String, Object> extAttrs = new HashMap<>();
                    extAttrs.put("msgId", message.getMsgId());
                    // Every rendered row, including this account's own messages, sends one CMD
                    // read notice typed as GroupChat, carrying the message id.
                    EMessage.sendActionMessage(EMMessage.ChatType.GroupChat
                            , "CHAT_ACTION_READ_MSG", conversationId, extAttrs);
                    message.setAttribute(key, true);
                    if (EMClient.getInstance().chatManager().updateMessage(message)) {
                        Log.d("STAG", "发送已读标识！消息更新成功！");
                    } else {
                        Log.d("STAG", "发送已读标识！消息更新失败！");
                    }
                }
            }
        }
    }

    /**
     * Adds 10dp on both sides and 5dp below every row. Only the last adapter position, the oldest
     * loaded message shown at the top, also gets 10dp above it. At density 3 that is 30px per side
     * and 15px below.
     */
    public class ChatItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, RecyclerView.State state) {
            final int postion = parent.getChildAdapterPosition(view);
            final int leftPadding = DensityUtils.dip2px(10);
            final int rightPadding = DensityUtils.dip2px(10);
            outRect.left = leftPadding;
            outRect.right = rightPadding;
            outRect.top = 0;
            if (postion == recyclerView.getData().size() - 1) {
                outRect.top = DensityUtils.dip2px(10);
            }
            outRect.bottom = DensityUtils.dip2px(5);

        }
    }

    /**
     * Finds the index by EMMessage equality rather than msgId, returning -1 when absent.
     */
    public int getPosition(EMMessage msg) {
        return recyclerView.getData().indexOf(msg);
    }

    public void sendOtherMessage(String action, Object extData, boolean tipChat) {
        sendOtherMessage(action, extData, tipChat, null);
    }

    public void sendOtherMessage(String action, Object extData, Map<String, Object> extAttrs) {
        sendOtherMessage(action, extData, false, extAttrs);
    }

    public void sendOtherMessage(String action, Object extData, boolean tipChat, Map<String, Object> extAttrs) {
        // The body is extData encoded by Gson, so a message id string becomes a quoted JSON
        // string. Default attributes are set first, then extAttrs are applied through
        // EConfig.pullAttr.
        final EMMessage message = EMMessage.createTxtSendMessage(new Gson().toJson(extData), conversationId);
        message.setChatType(getChatType());
        message.setAttribute("action", action);
        message.setAttribute("tipChat", tipChat);
        message.setAttribute("nick", targetEntity.isNick() ? 1 : 0);

        // Only CHAT_ACTION_CALL_BACK, matched ignoring case, gets the recall push wording; all
        // other actions get the generic wording.
        if (action.equalsIgnoreCase("CHAT_ACTION_CALL_BACK")) {
            setDefaultAttr(message, "【撤回了一条消息！】");
        } else {
            setDefaultAttr(message, "【其他新消息，进入会话查看】");
        }
        EConfig.pullAttr(message, extAttrs);
        EMessage.doSendMessage(message, false);
        appendData(message);
    }

    /**
     * Opens the album with videos allowed. The ChatSelectImage tag makes onEvent(Intent) send each
     * returned image and video.
     */
    public void startSendImage() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AConstant.BravivioAlbumActivity.EXTRA_VIDEO.name(), true);
        bundle.putString("EXTRA_DO_ACTION", ChatSelectImage);
        AIntent.startAlbum(getAppContext(), bundle);
    }

    public void startSendVideo() {
        // The recording target is "<millis>.mp4" under external storage in Bravivio/Video, and the
        // directory is created if missing.
        File file = new File(Environment.getExternalStorageDirectory(), "Bravivio/Video");
        if (!file.exists()) file.mkdirs();
        String videoPath = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mp4";
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_DO_ACTION", ChatRecordVideo);
        bundle.putString(AConstant.BravivioRecordVideoActivity.EXTRA_RECORD_VIDEO_PATH.name(), videoPath);
        AIntent.startRecordVideo(getAppContext(), bundle);
    }

    /**
     * The ChatSelectLocation tag routes the returned POI JSON to sendLocationMessage through
     * onEvent(Intent).
     */
    public void startSendLocation() {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_DO_ACTION", ChatSelectLocation);
        AIntent.startSelectLocationInMap(getAppContext(), bundle);
    }
}
