/*
 * Runs the job-seeker home screen: onCreate sets the 求职端 login type, starts the theme, checks the
 * app version, registers the push alias and a city request parameter, then builds four locked
 * pager pages tied to a bottom tab bar. String events from EventBus trigger logout, a version
 * check, a role switch, or a new work-reminder check after a push. MainTabEvent updates the unread
 * badges on the tabs and on the launcher icon. A role switch needs a recruiter login and then an
 * IM login before local user state changes, and the app only exits after a second back press
 * within 800 ms.
 */
package com.bravivio.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.adapter.BravivioPageFragmentAdapter;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.control.BravivioViewPager;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.push.PHConfig;
import com.bravivio.base.push.receiver.JPushTagAliasUtils;
import com.bravivio.wp.R;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.entity.RecruiterEntity;
import com.bravivio.wp.events.MainTabEvent;
import com.bravivio.wp.fragment.MainBrowserFragment;
import com.bravivio.wp.fragment.user.MainIndexFragment;
import com.bravivio.wp.fragment.user.MainMessageFragment;
import com.bravivio.wp.fragment.user.MainVideoFragment;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.utils.AppUtils;
import com.bravivio.wp.views.SpecialTab;
import com.hyphenate.EMCallBack;

import java.util.HashMap;
import java.util.Map;

import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import me.majiajie.pagerbottomtabstrip.NavigationController;
import me.majiajie.pagerbottomtabstrip.listener.SimpleTabItemSelectedListener;
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;

import org.greenrobot.eventbus.Subscribe;

/**
 * 求职者端 主页
 */
public class UserMainActivity extends BravivioBaseActivity implements PHConfig.OnPushListener {

    /**
     * Set in initView; logout, onEventByTag and the tab listener all dereference
     * mNavigationController, so they depend on initView having run.
     */
    protected PageNavigationView pageBottomTabLayout;
    protected NavigationController mNavigationController;
    protected BravivioViewPager viewPager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // onEventByTag drops any MainTabEvent whose loginType differs from the type set here.
        WPApplication.setLoginType(WPApplication.LoginType.求职端);
        ATheme.getInstance().init(this);
        // Runs the no-argument version check; the CheckVersion event calls the overload with true
        // instead.
        checkAppVersion();
        setTitle("首页");
        initData();
        initView();
        checkWork();
        // When the IM layer reports that the user has left, the screen runs the full logout;
        // initView registers the same runnable again.
        EConfig.setOnExitUser(new Runnable() {
            @Override
            public void run() {
                logout();
            }
        });
    }

    /**
     * 请求工作提醒，成功后弹窗，确认后打开打卡页面
     */
    private void checkWork() {
        // Only a successful reply shows the dialog; String.valueOf turns a missing title, message
        // or url key into the text "null" instead of throwing.
        ServerRequest.checkWork(new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, Map<String, Object> mapData) {
                super.onCallBackEntity(success, message, mapData);
                if (success) {
                    String title = String.valueOf(mapData.get("title"));
                    String content = String.valueOf(mapData.get("message"));
                    String url = String.valueOf(mapData.get("url"));
                    alert(title, content, new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.openUrl(context, url, "打卡");
                        }
                    });
                }
            }
        });
    }

    /**
     * Logs into IM with the given code; both results are posted to handler so UI work runs on that
     * handler's thread, errors hide the progress and show the IM error text, and progress reports
     * are ignored.
     */
    private void imLogin(String code, Runnable successBack) {
        EConfig.eUserLogin(code, "bravivio", new EMCallBack() {
            @Override
            public void onError(int code, final String error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        alert("社交登录失败", error);
                    }
                });
            }

            @Override
            public void onSuccess() {
                handler.post(successBack);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    /**
     * Tags are compared ignoring case, so "logout" and "Logout" act the same; unknown tags do
     * nothing.
     */
    @Subscribe
    public void onEvent(String eventTag) {
        if (eventTag.equalsIgnoreCase("Logout")) {
            logout();
        } else if (eventTag.equalsIgnoreCase("CheckVersion")) {
            checkAppVersion(true);
        } else if (eventTag.equalsIgnoreCase("SwitchRole")) {
            showProgress("正在切换中，请稍后……");
            Map<String, Object> map = new HashMap<>();
            // Logs in as a recruiter using the current user's phone with auto set; on failure the
            // progress is hidden and the server message is shown.
            map.put("recruiterPhone", WPApplication.getUserEntity().getUserPhone());
            map.put("auto", true);
            ServerRequest.recruiterLogin(map, new SimpleHttpCallBack<RecruiterEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String message, final RecruiterEntity recruiterEntity) {
                    super.onCallBackEntity(success, message, recruiterEntity);
                    if (success) {
                        // Local state only switches after the IM login for the recruiter code
                        // succeeds: clear the user, exit open screens, set the 招聘端 type and
                        // recruiter, then start the recruiter home.
                        imLogin(recruiterEntity.getRecruiterCode(), new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                WPApplication.setUser(null);
                                ExitApplication.exitApp();
                                WPApplication.setLoginType(WPApplication.LoginType.招聘端);
                                WPApplication.setRecruiter(recruiterEntity);
                                toast("身份切换成功！");
                                getActivity(RecruiterMainActivity.class).startActivity();
                            }
                        });
                    } else {
                        hideProgress();
                        alert(message);
                    }
                }
            });
        } else if (eventTag.equalsIgnoreCase("OnPushMessage")) {
            // A push message repeats the work-reminder request, so a new reminder can pop up
            // without reopening the screen.
            checkWork();
        }
    }

    /**
     * Ignores negative indexes and events for other login types; otherwise the same unread value
     * goes to the tab and the launcher badge, so index 2 with unread 3 shows 3 on both.
     */
    @Subscribe
    public void onEventByTag(MainTabEvent mainTabEvent) {
        if (mainTabEvent.index < 0) return;
        if (mainTabEvent.loginType != WPApplication.LoginType.求职端) return;
        mNavigationController.setMessageNumber(mainTabEvent.index, mainTabEvent.unread);
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, mainTabEvent.unread);
    }

    private void initData() {
        // The alias is the user id prefixed with "User", so id 42 becomes "User42"; logout removes
        // it.
        JPushTagAliasUtils.getInstance(context).setAlias("User" + ServerRequest.getUserId());
        OKHttpUtils.addFinalParams("city", "合肥市");
    }

    private void initView() {
        pageBottomTabLayout = getView(R.id.pageBottomTabLayout);
        //得到ViewPager
        viewPager = getView(R.id.viewPager);
        //禁止滑动
        viewPager.setLocked(true);
        //预加载数量
        viewPager.setOffscreenPageLimit(5);
        //新建适配器
        final BravivioPageFragmentAdapter adapter = new BravivioPageFragmentAdapter(getSupportFragmentManager());
        // Page order must match the tab order added below: 0 home, 1 video, 2 messages, 3 a
        // browser page loading userSelfUrl with firstLoad set.
        adapter.getFragments().add(new MainIndexFragment());
        adapter.getFragments().add(new MainVideoFragment());
        adapter.getFragments().add(new MainMessageFragment());
        Fragment browserFragment = new MainBrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", ServerRequest.userSelfUrl());
        bundle.putString("title", "我的");
        bundle.putBoolean("firstLoad", true);
        browserFragment.setArguments(bundle);
        adapter.getFragments().add(browserFragment);
        //自定义的按钮
        PageNavigationView.CustomBuilder navigationBuilder = pageBottomTabLayout.custom();
        navigationBuilder.addItem(newItem(R.mipmap.icon_index, "首页", R.mipmap.icon_index_select));
        navigationBuilder.addItem(newItem(R.mipmap.icon_zone, "蛙视界", R.mipmap.icon_zone_select));
        navigationBuilder.addItem(newItem(R.mipmap.icon_message, "消息", R.mipmap.icon_message_select));
        navigationBuilder.addItem(newItem(R.mipmap.icon_self, "我的", R.mipmap.icon_self_select));
        mNavigationController = navigationBuilder.build();
        mNavigationController.setupWithViewPager(viewPager);
        viewPager.setAdapter(adapter);
        mNavigationController.addSimpleTabItemSelectedListener(new SimpleTabItemSelectedListener() {
            @Override
            public void onSelected(int index, int old) {
                // Selecting the message tab (index 2) while the login check fails reselects the
                // previous tab, so the user stays where they were.
                if (index == 2 || index == 4) {
                    if (!AppUtils.checkLogin(context)) {
                        mNavigationController.setSelect(old);
                    }
                }

            }
        });
        EConfig.setOnExitUser(new Runnable() {
            @Override
            public void run() {
                logout();
            }
        });
    }

    /**
     * Clears the push alias, recruiter, user and IM session, returns to the first tab and zeroes
     * every tab badge, then exits open screens and opens the start screen.
     */
    private void logout() {
        JPushTagAliasUtils.getInstance(context).removeAlias();
        WPApplication.setRecruiter(null);
        WPApplication.setUser(null);
        EConfig.eUserLogout();
        mNavigationController.setSelect(0);
        for (int i = 0; i < mNavigationController.getItemCount(); i++) {
            mNavigationController.setMessageNumber(i, 0);
        }
        ExitApplication.exitApp();
        getActivity(StartActivity.class).startActivity();
    }

    @Override
    public boolean onPush(Context context, Intent intent) {
        return false;
    }

    /**
     * 构建底部标签
     */
    private BaseTabItem newItem(int image, String label, int checkedImage) {
        SpecialTab radioTab = new SpecialTab(this);
        //设置文字和图标
        radioTab.initialize(image, checkedImage, label);
        radioTab.setTextDefaultColor(Color.parseColor("#8E8E8E"));
        radioTab.setTextCheckedColor(Color.parseColor("#1FCA8F"));
        return radioTab;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * 再按一次退出程序
     */
    boolean isCanExit = false;

    /**
     * The first press shows a toast and sets isCanExit for 800 ms; a press at 500 ms exits the
     * app, a press at 900 ms only shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (isCanExit) {
            ExitApplication.exitApp();
        } else {
            es.dmoral.toasty.Toasty.normal(context, "再按一次退出" + BaseAppUtils.getApplicationName(context), Toast.LENGTH_SHORT).show();
            isCanExit = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isCanExit = false;
                }
            }, 800);
        }
    }
}
