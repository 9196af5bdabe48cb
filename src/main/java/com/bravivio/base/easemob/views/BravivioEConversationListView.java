/*
 * A list view that shows the logged-in user's conversations through a BravivioRecyclerView, which
 * calls getData for rows and onRenderView for each item. getData reads every conversation from the
 * IM client and filters, sorts and delivers them at once. It then fills in names and heads from
 * ERequestHelper.showTargets and redraws. While the view is attached, EventBus events for refresh
 * actions, read conversations and new messages post a reload to the main thread. The flags
 * showMenu, showSys and forward are read on the next load or render, not when set.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EData;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.listener.OnBravivioConversationListener;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 会话列表：当前登录用户的全部会话（对方、最后一条消息、时间、未读数），置顶的排在前面；
 * 点击先交给监听器，监听器没有处理时打开聊天；每次加载后把未读总数告诉监听器。
 * 消息页和转发界面（setForward(true)）使用。
 */
public class BravivioEConversationListView extends FrameLayout implements OnBravivioRecyclerDataListener<EConversationEntity> {

    /**
     * Posted after a message is sent, a conversation is cleared, pinned or deleted.
     */
    private static final String ACTION_REFRESH_CONVERSATION = "action_refresh_conversation";

    /**
     * Posted when a chat screen closes: its messages have been read.
     */
    private static final String ACTION_REFRESH_DATA_CHANGE = "ACTION_REFRESH_DATA_CHANGE";

    /**
     * Owns the rows; getUnreadCount sums what it holds, not a separate copy.
     */
    private BravivioRecyclerView<EConversationEntity> recyclerView;

    /**
     * Optional; while null, clicks always open the chat and unread totals go nowhere.
     */
    private OnBravivioConversationListener onBravivioConversationListener;

    /**
     * 是否长按弹出菜单（置顶、删除）
     */
    private boolean showMenu = true;

    /**
     * 是否显示系统（管理员）会话
     */
    private boolean showSys = true;

    /**
     * 转发选择模式：只显示对方，不显示消息、时间和未读数
     */
    private boolean forward;

    /**
     * Events may be posted from the IM thread; the list reloads on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every constructor calls initView, so the layout exists however the view is created.
     */
    public BravivioEConversationListView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BravivioEConversationListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioEConversationListView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_conversation_list, this);
        // Only valid after the inflate above has added the layout under this view.
        recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
        recyclerView.setNoData("暂无会话");
        // Makes this view the list's data source and renderer: getData and onRenderView are called
        // back from here on.
        recyclerView.setOnBravivioRecyclerDataListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so a re-attached list hears events again.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops delivery to a detached view and releases the bus's reference to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 重新加载会话
     */
    private void refresh() {
        // Loading touches views, so it must run on the main thread even when the event came from
        // the IM thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Always reloads page 1; getData delivers everything in that single page.
                recyclerView.loadData(1);
            }
        });
    }

    @Subscribe
    public void onEvent(String action) {
        if (action.equals(ACTION_REFRESH_CONVERSATION) || action.equals(ACTION_REFRESH_DATA_CHANGE)) {
            refresh();
        }
    }

    /**
     * A conversation was read (posted by the chat list after marking its messages read).
     */
    @Subscribe
    public void onEvent(EMConversation conversation) {
        refresh();
    }

    /**
     * New messages arrived.
     */
    @Subscribe
    public void onEvent(EData data) {
        refresh();
    }

    /**
     * All conversations of the logged-in user in one page; the rows show at once and get their
     * names and heads when the targets arrive (a cached answer first, then the server's).
     */
    @Override
    public void getData(int page, PageDataCallBack<EConversationEntity> callBack) {
        // Final so the showTargets callback can attach targets to these same entities later.
        final List<EConversationEntity> conversations = new ArrayList<>();
        Map<String, EMConversation> allConversations = EMClient.getInstance().chatManager().getAllConversations();
        for (Map.Entry<String, EMConversation> entry : allConversations.entrySet()) {
            String conversationId = entry.getKey();
            // Conversations hidden through EConfig never appear and do not count toward the unread
            // total.
            if (EConfig.isHideConversation(conversationId)) {
                continue;
            }
            // The admin conversation is dropped only when showSys is false.
            if (!showSys && EMessage.ADMIN_USER.equals(conversationId)) {
                continue;
            }
            conversations.add(buildConversation(conversationId, entry.getValue()));
        }
        sortConversation(conversations);
        callBack.loadData(page, conversations, true);
        // Runs after loadData because getUnreadCount sums recyclerView.getData(), not this local
        // list.
        notifyUnread();
        // An empty list has no codes to look up, so no request is sent.
        if (conversations.size() == 0) {
            return;
        }
        List<String> codes = new ArrayList<>();
        for (EConversationEntity conversation : conversations) {
            codes.add(conversation.getConversationId());
        }
        ERequestHelper.showTargets(getContext(), codes, new SimpleHttpCallBack<List<ETargetEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<ETargetEntity> data) {
                super.onCallBackEntity(success, message, data);
                // On failure the rows keep showing the conversation id and no head image.
                if (!success || data == null) return;
                // Matches by code, so a target is attached to every conversation whose id equals
                // it; targets with no matching row are ignored.
                for (ETargetEntity target : data) {
                    for (EConversationEntity conversation : conversations) {
                        if (conversation.getConversationId().equals(target.getCode())) {
                            conversation.setTarget(target);
                        }
                    }
                }
                // The targets were set on the entity objects already handed to loadData, so a
                // redraw shows the names and heads.
                recyclerView.notifyDataChanged();
            }
        });
    }

    /**
     * Copies the SDK conversation's ext field (used for pinning), type, unread count and newest
     * message into a row entity.
     */
    private EConversationEntity buildConversation(String conversationId, EMConversation emConversation) {
        EConversationEntity conversation = new EConversationEntity();
        conversation.setConversationId(conversationId);
        conversation.setExtField(emConversation.getExtField());
        conversation.setGroup(emConversation.getType() == EMConversation.EMConversationType.GroupChat);
        conversation.setUnreadCount(emConversation.getUnreadMsgCount());
        // The newest message: loading from no start id gives the latest ones, oldest first.
        List<EMMessage> lastMessages = emConversation.loadMoreMsgFromDB(null, 1);
        // A conversation with no stored message leaves the last-message fields unset; onRenderView
        // checks getLastTime() > 0 before adding the direction tag.
        if (lastMessages.size() > 0) {
            // Takes the last element; with the single message requested this is index 0.
            EMMessage lastMessage = lastMessages.get(lastMessages.size() - 1);
            conversation.setLastMessage(BravivioBaseMessageRender.doMessageTipRender(getContext(),
                    lastMessage.getStringAttribute("action", "none"), lastMessage, false));
            conversation.setLastTime(lastMessage.getMsgTime());
            conversation.setLastDateTime(SelfDateTimeUtils.formatDateMinute(
                    SelfDateTimeUtils.formatMillisecond(lastMessage.getMsgTime(), "yyyy-MM-dd HH:mm:ss")));
            conversation.setReceive(lastMessage.direct() == EMMessage.Direct.RECEIVE);
        }
        return conversation;
    }

    /**
     * Pinned first (the latest pinned on top, as the ext field is "TOP" plus the time), then the
     * latest message first.
     */
    private void sortConversation(List<EConversationEntity> conversations) {
        Collections.sort(conversations, new Comparator<EConversationEntity>() {
            @Override
            public int compare(EConversationEntity o1, EConversationEntity o2) {
                // Pinned rows come before unpinned ones whatever their times.
                if (o1.isTop() != o2.isTop()) {
                    return o1.isTop() ? -1 : 1;
                }
                if (o1.isTop()) {
                    // Among pinned rows, ext fields compare as strings in reverse. For o1 =
                    // "TOP200" and o2 = "TOP100", the result is negative, so o1, pinned later,
                    // sorts first.
                    int top = o2.getExtField().compareTo(o1.getExtField());
                    if (top != 0) return top;
                }
                // Descending by message time, so the newest conversation is on top; this also
                // breaks ties between equal pinned ext fields.
                return Long.compare(o2.getLastTime(), o1.getLastTime());
            }
        });
    }

    /**
     * 未读总数（列表中的会话）
     */
    private int getUnreadCount() {
        int unread = 0;
        // Sums only the listed rows, so hidden conversations and, when showSys is false, the admin
        // conversation are left out.
        for (EConversationEntity conversation : recyclerView.getData()) {
            unread += conversation.getUnreadCount();
        }
        return unread;
    }

    private void notifyUnread() {
        if (onBravivioConversationListener != null) {
            onBravivioConversationListener.onUnreadChange(getUnreadCount());
        }
    }

    @Override
    public int getItemViewLayout(EConversationEntity conversation, int position, int bravivioViewType) {
        return R.layout.android_base_easemob_item_conversation;
    }

    @Override
    public void onRenderView(final EConversationEntity conversation, int position, int bravivioViewType, BravivioViewHolder holder) {
        ETargetEntity target = conversation.getTarget();
        // Until showTargets answers, the row shows the raw conversation id.
        holder.setTextView(R.id.android_base_userName, target != null ? target.getName() : conversation.getConversationId());
        holder.displayImage(R.id.android_base_imgUserHead, target != null ? target.getHeadImgUrl() : null);
        // In forward mode only the partner is shown; the message, time, unread badge and mute icon
        // are hidden.
        if (forward) {
            holder.setVisibility(R.id.android_base_tvMessage, GONE);
            holder.setVisibility(R.id.android_base_tvTime, GONE);
            holder.setVisibility(R.id.android_base_tvUnread, GONE);
            holder.setVisibility(R.id.android_base_imgMute, GONE);
        } else {
            SpannableStringBuilder message = new SpannableStringBuilder();
            // The flag is a cached string per conversation, defaulting to "false"; parseBoolean is
            // true only for "true", ignoring case.
            if (Boolean.parseBoolean(BaseAppUtils.getCacheValue("CHAT_ACTION_ALERT" + conversation.getConversationId(), "false"))) {
                message.append("[有人@我]");
                // The span covers only the tag, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the text
                // appended after it from taking the red color.
                message.setSpan(new ForegroundColorSpan(Color.parseColor("#E6292E")), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The direction tag needs the feature switch and a last message. For example, an
            // incoming last message shows "[收到] " before its text.
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.会话列表消息方向提醒) && conversation.getLastTime() > 0) {
                message.append(conversation.isReceive() ? "[收到] " : "[发出] ");
            }
            message.append(conversation.getLastMessage());
            holder.setTextView(R.id.android_base_tvMessage, message);
            holder.setTextView(R.id.android_base_tvTime, conversation.getLastDateTime());
            int unread = conversation.getUnreadCount();
            holder.setVisibility(R.id.android_base_tvUnread, unread > 0 ? VISIBLE : GONE);
            // The badge text caps at two digits: 5 shows "5", 150 shows "99+". With 0 unread the
            // badge is hidden.
            holder.setTextView(R.id.android_base_tvUnread, unread > 99 ? "99+" : String.valueOf(unread));
            holder.setVisibility(R.id.android_base_imgMute, EConfig.isConversationMute(conversation.getConversationId()) ? VISIBLE : GONE);
        }
        // holder.onClick returns the bound row view, which is reused below for the background and
        // long-press menu.
        View llItem = holder.onClick(R.id.android_base_llItem, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener that returns true has handled the click, and the default chat screen
                // is not opened.
                if (onBravivioConversationListener != null && onBravivioConversationListener.onConversationClick(conversation)) {
                    return;
                }
                if (conversation.isGroup()) {
                    AIntent.startChatGroup(v.getContext(), conversation.getConversationId());
                } else {
                    AIntent.startSingleChat(v.getContext(), conversation.getConversationId());
                }
            }
        });
        // Pinned rows are shaded except in forward mode; every row gets an explicit color, so no
        // shade is left over from an earlier render.
        llItem.setBackgroundColor(conversation.isTop() && !forward ? Color.parseColor("#F2F2F2") : Color.WHITE);
        if (showMenu && !forward) {
            bindMenu(conversation, llItem);
        } else {
            // Clears any long-press left on this view from an earlier render that had a menu.
            llItem.setOnLongClickListener(null);
        }
    }

    private void bindMenu(final EConversationEntity conversation, View llItem) {
        // A new menu is built on each render, so the pin label reflects the row's current state.
        BravivioPopupMenu menu = BravivioPopupMenu.newInstance(getContext());
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.置顶聊天)) {
            menu.addItem(conversation.isTop() ? "取消置顶" : "置顶聊天", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem item, View view) {
                    // Flips the pin state, and refresh re-sorts so the row moves to or from the
                    // top.
                    EConfig.setConversationTop(conversation.getConversationId(), !conversation.isTop());
                    refresh();
                }
            });
        }
        menu.addItem("删除该聊天", new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem item, View view) {
                // Removes the conversation from the IM client; the reload then drops the row and
                // updates the unread total.
                EMClient.getInstance().chatManager().deleteConversation(conversation.getConversationId(), true);
                refresh();
            }
        });
        menu.bindLongClick(llItem);
    }

    /**
     * Takes effect on the next load and click; it does not reload by itself.
     */
    public void setOnBravivioConversationListener(OnBravivioConversationListener onBravivioConversationListener) {
        this.onBravivioConversationListener = onBravivioConversationListener;
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }

    /**
     * Read only in getData, so a change shows after the next reload.
     */
    public void setShowSys(boolean showSys) {
        this.showSys = showSys;
    }

    /**
     * Read in onRenderView, so set it before the rows are drawn or reload afterwards.
     */
    public void setForward(boolean forward) {
        this.forward = forward;
    }
}
