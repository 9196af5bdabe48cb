/*
 * Wires the entry links, then keeps two unread counts and posts their sum as a MainTabEvent.
 * noticeUnread is refreshed on onResume and on a push event, through the overridable isLogin and
 * requestUnread; chatUnread comes from the conversation list through onUnreadChange. Each change
 * to either count posts the total again. The recruiter subclass overrides only the protected
 * hooks, so the refresh and posting logic is shared.
 */
package com.bravivio.wp.fragment.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.listener.OnBravivioConversationListener;
import com.bravivio.base.easemob.views.BravivioEConversationListView;
import com.bravivio.wp.R;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.events.MainTabEvent;
import com.bravivio.wp.fragment.BaseFragment;
import com.bravivio.wp.server.ServerRequest;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 求职者端 消息：投递、谁看过我、面试邀请、视频点赞的入口，通知（未读数），聊天会话列表。
 * 聊天未读数加通知未读数显示在底部“消息”标签（第 2 个）和桌面图标上。
 * 招聘者端的消息页只换掉布局、入口、未读数请求和标签位置（recruiter.MainMessageFragment）
 */
public class MainMessageFragment extends BaseFragment implements OnBravivioConversationListener {

    /**
     * Notice badge; hidden when the count is zero.
     */
    private TextView tvNoticeCount;
    /**
     * Last chat unread count from the conversation list; it starts at 0 until the list reports.
     */
    private int chatUnread;
    /**
     * Last notice unread count from the server; it starts at 0 until a successful reply.
     */
    private int noticeUnread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), null);
    }

    protected int getLayoutId() {
        return R.layout.fragment_main_message_user;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tvNoticeCount = getView(R.id.tvNoticeCount);
        // Called after the view exists, because the entries are found with findViewById.
        bindEntries();
        BravivioEConversationListView conversationView = getView(R.id.conversationView);
        // Registering this fragment makes the list report chat unread changes to onUnreadChange.
        conversationView.setOnBravivioConversationListener(this);
    }

    /**
     * 通知与各入口打开的页面
     */
    protected void bindEntries() {
        openOnClick(R.id.llNotice, ServerRequest.userNoticeUrl(0));
        openOnClick(R.id.tvJobSend, ServerRequest.jobSendUrl());
        openOnClick(R.id.tvJobSeeMe, ServerRequest.jobSeeMeUrl());
        openOnClick(R.id.tvJobInterview, ServerRequest.jobInterviewUrl());
        openOnClick(R.id.tvJobVideoLike, ServerRequest.jobVideoLikeUrl());
    }

    protected void openOnClick(int id, final String url) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, url);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从通知页面回来时未读数可能已变
        refreshNotice();
    }

    /**
     * 会话列表自己加载，未读数在 onResume 中刷新
     */
    @Override
    public void requestData() {
    }

    /**
     * 收到推送时通知未读数可能已变
     */
    @Subscribe
    public void onEvent(String event) {
        if ("OnPushMessage".equalsIgnoreCase(event)) {
            refreshNotice();
        }
    }

    /**
     * 通知未读数（未登录时不请求）
     */
    private void refreshNotice() {
        // Without a login, no request is made and the previous counts stay as they are.
        if (!isLogin()) return;
        requestUnread(new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, Map<String, Object> data) {
                super.onCallBackEntity(success, message, data);
                // The null check covers a reply that arrives before tvNoticeCount has been found.
                if (success && tvNoticeCount != null) {
                    // count is read from the reply map and converted with NumberUtils.formatToInt.
                    noticeUnread = NumberUtils.formatToInt(data.get("count"));
                    tvNoticeCount.setVisibility(noticeUnread > 0 ? View.VISIBLE : View.GONE);
                    tvNoticeCount.setText(String.valueOf(noticeUnread));
                    postUnread();
                }
            }
        });
    }

    /**
     * Login check for this side; the recruiter subclass checks for a recruiter instead.
     */
    protected boolean isLogin() {
        return WPApplication.getUserEntity() != null;
    }

    /**
     * Unread request for this side; the recruiter subclass sends its own request.
     */
    protected void requestUnread(SimpleHttpCallBack<Map<String, Object>> callBack) {
        ServerRequest.userUnread(callBack);
    }

    /**
     * 本端及消息标签在底部导航中的位置
     */
    protected WPApplication.LoginType getLoginType() {
        return WPApplication.LoginType.求职端;
    }

    protected int getTabIndex() {
        return 2;
    }

    /**
     * Each call posts a new event with the full sum; for example, 3 unread chats and 2 notices
     * give unread 5 on tab index 2 for the job-seeker side.
     */
    private void postUnread() {
        MainTabEvent event = new MainTabEvent();
        event.loginType = getLoginType();
        event.index = getTabIndex();
        event.unread = chatUnread + noticeUnread;
        EventBus.getDefault().post(event);
    }

    /**
     * 会话由列表自己打开
     */
    @Override
    public boolean onConversationClick(EConversationEntity conversation) {
        return false;
    }

    @Override
    public void onUnreadChange(int unReadCount) {
        // The stored chat count is added to the current notice count in postUnread.
        chatUnread = unReadCount;
        postUnread();
    }
}
