/*
 * Runs the recruiter's main screen. onCreate sets LoginType.招聘端, registers the push alias and a
 * fixed city request parameter, then builds a three-page pager driven by a bottom tab bar.
 * EventBus string events handle logout, version checks and a role switch that logs the same phone
 * in as a job seeker and moves to UserMainActivity. MainTabEvent posts for this role set per-tab
 * unread numbers and the launcher badge. logout() clears both stored accounts, the push alias and
 * the IM session before opening StartActivity, and it is also registered as the IM exit-user
 * callback.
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
import com.bravivio.wp.entity.UserEntity;
import com.bravivio.wp.events.MainTabEvent;
import com.bravivio.wp.fragment.MainBrowserFragment;
import com.bravivio.wp.fragment.recruiter.MainIndexFragment;
import com.bravivio.wp.fragment.recruiter.MainMessageFragment;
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

public class RecruiterMainActivity extends BravivioBaseActivity implements PHConfig.OnPushListener {

    protected NavigationController mNavigationController;
    protected BravivioViewPager viewPager;
    protected PageNavigationView pageBottomTabLayout;

    /**
     * 环信用户登录
     */
    private void imLogin(String username, final Runnable successBack) {
        // Works the same as the IM login on the login screen. Success only posts successBack,
        // which must hide the progress dialog; failure hides it here and shows the SDK error.
        EConfig.eUserLogin(username, "YOUR_IM_PASSWORD", new EMCallBack() {
            @Override
            public void onSuccess() {
                handler.post(successBack);
            }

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
            public void onProgress(int progress, String status) {

            }
        });
    }

    private void initData() {
        // The push alias is the recruiter id prefixed with Recruiter; for example, id 42 gives
        // Recruiter42.
        JPushTagAliasUtils.getInstance(context).setAlias("Recruiter" + ServerRequest.getRecruiterId());
        OKHttpUtils.addFinalParams("city", "合肥市");
    }

    private void initView() {
        pageBottomTabLayout = getView(R.id.pageBottomTabLayout);
        viewPager = getView(R.id.viewPager);
        viewPager.setLocked(true);
        // A limit of 5 is above the three pages, so every tab's fragment stays alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(5);
        BravivioPageFragmentAdapter fragmentAdapter = new BravivioPageFragmentAdapter(getSupportFragmentManager());
        fragmentAdapter.getFragments().add(new MainIndexFragment());
        fragmentAdapter.getFragments().add(new MainMessageFragment());
        // The third tab is a browser fragment that opens the recruiter's own page URL under the
        // title 我的.
        Fragment browserFragment = new MainBrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", ServerRequest.recruiterSelfUrl());
        arguments.putString("title", "我的");
        browserFragment.setArguments(arguments);
        arguments.putBoolean("firstLoad", true);
        fragmentAdapter.getFragments().add(browserFragment);
        PageNavigationView.CustomBuilder builder = this.pageBottomTabLayout.custom();
        // Tabs are added in the same order as the fragments above, because the controller is tied
        // to the pager by index.
        builder.addItem(newItem(R.mipmap.icon_index, "首页", R.mipmap.icon_index_select));
        builder.addItem(newItem(R.mipmap.icon_message, "消息", R.mipmap.icon_message_select));
        builder.addItem(newItem(R.mipmap.icon_self, "我的", R.mipmap.icon_self_select));
        mNavigationController = builder.build();
        mNavigationController.setupWithViewPager(viewPager);
        viewPager.setAdapter(fragmentAdapter);
        mNavigationController.addSimpleTabItemSelectedListener(new SimpleTabItemSelectedListener() {
            @Override
            public void onSelected(int index, int old) {
                // Selecting tab index 2 requires a login; if AppUtils.checkLogin returns false,
                // the previously selected tab is reselected.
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

    private void logout() {
        // Both stored accounts are cleared whatever the role. The IM session is then ended, the
        // first tab reselected and each tab's unread number set to 0 before StartActivity opens.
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


    private BaseTabItem newItem(int drawable, String text, int checkedDrawable) {
        SpecialTab mainTab = new SpecialTab(this);
        mainTab.initialize(drawable, checkedDrawable, text);
        // Unselected tab labels are grey and the selected label is green.
        mainTab.setTextDefaultColor(Color.parseColor("#8E8E8E"));
        mainTab.setTextCheckedColor(Color.parseColor("#1FCA8F"));
        return mainTab;
    }

    boolean isCanExit = false;

    /**
     * A first back press only shows a toast and sets isCanExit for 800 ms; a second press within
     * that window calls ExitApplication.exitApp().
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The role is set here as well, so WPApplication.getLoginType() reports the recruiter role
        // however this screen was reached.
        WPApplication.setLoginType(WPApplication.LoginType.招聘端);
        ATheme.getInstance().init(this);

        checkAppVersion();
        setTitle("首页");
        initData();
        initView();
        EConfig.setOnExitUser(new Runnable() {
            @Override
            public void run() {
                logout();
            }
        });
    }

    @Subscribe
    public void onEvent(String event) {
        // Event names are compared ignoring case, and any other string is ignored.
        if (event.equalsIgnoreCase("Logout")) {
            logout();
        } else if (event.equalsIgnoreCase("CheckVersion")) {
            checkAppVersion(true);
        } else if (event.equalsIgnoreCase("SwitchRole")) {
            showProgress("正在切换中，请稍后……");
            Map<String, Object> queryParams = new HashMap<>();
            // The role switch logs in as a job seeker with the current recruiter's phone and the
            // auto flag, sending no password or code.
            queryParams.put("userPhone", WPApplication.getRecruiter().getRecruiterPhone());
            queryParams.put("auto", true);
            ServerRequest.login(queryParams, new SimpleHttpCallBack<UserEntity>() {
                @Override
                public void onCallBackEntity(boolean status, String message, final UserEntity data) {
                    super.onCallBackEntity(status, message, data);
                    if (status) {
                        // Only after the IM login under the returned user code succeeds is the
                        // recruiter cleared, the role set to LoginType.求职端 and the user stored. On
                        // a server or IM error, the stored recruiter and role are left untouched
                        // here.
                        imLogin(data.getUserCode(), new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                WPApplication.setRecruiter(null);
                                ExitApplication.exitApp();
                                WPApplication.setLoginType(WPApplication.LoginType.求职端);
                                WPApplication.setUser(data);
                                getActivity(UserMainActivity.class).startActivity();
                                toast("身份切换成功！");
                            }
                        });
                    } else {
                        hideProgress();
                        alert(message);
                    }
                }
            });

        }
    }

    @Subscribe
    public void onEventByTag(MainTabEvent event) {
        // Events with a negative index or meant for the other role are dropped. Otherwise the
        // tab's unread number and the launcher icon badge both take event.unread.
        if (event.index < 0) return;
        if (event.loginType != WPApplication.LoginType.招聘端)
            return;
        mNavigationController.setMessageNumber(event.index, event.unread);
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, event.unread);
    }

    /**
     * Returns false for every push without reading the intent.
     */
    @Override
    public boolean onPush(Context context, Intent intent) {
        return false;
    }
}
