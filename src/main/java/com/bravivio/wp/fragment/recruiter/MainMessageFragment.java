/*
 * Reuses the job-seeker message page's flow for refreshing unread counts and the tab badge,
 * changing only the hooks it calls: layout, entry links, login check, unread request, login type
 * and tab index.
 */
package com.bravivio.wp.fragment.recruiter;

import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.wp.R;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.server.ServerRequest;

import java.util.Map;

/**
 * 招聘者端 消息：收到的简历、面试、视频点赞的入口，通知（未读数），聊天会话列表。
 * 聊天未读数加通知未读数显示在底部“消息”标签（第 1 个）和桌面图标上
 */
public class MainMessageFragment extends com.bravivio.wp.fragment.user.MainMessageFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_message_recruiter;
    }

    @Override
    protected void bindEntries() {
        openOnClick(R.id.llNotice, ServerRequest.recruiterNoticeUrl(0));
        openOnClick(R.id.tvResumeReceived, ServerRequest.recruiterReceiveUrl());
        openOnClick(R.id.tvInterview, ServerRequest.recruiterInterviewUrl());
        openOnClick(R.id.tvVideoPraise, ServerRequest.recruiterPraiseUrl());
    }

    @Override
    protected boolean isLogin() {
        // refreshNotice returns early when this is false, so unread counts are requested only
        // while a recruiter is signed in.
        return WPApplication.getRecruiter() != null;
    }

    @Override
    protected void requestUnread(SimpleHttpCallBack<Map<String, Object>> callBack) {
        ServerRequest.recruiterUnread(callBack);
    }

    @Override
    protected WPApplication.LoginType getLoginType() {
        return WPApplication.LoginType.招聘端;
    }

    @Override
    protected int getTabIndex() {
        return 1;
    }
}
