/*
 * Runs the phone login screen for both roles, with a password mode and an SMS-code mode toggled
 * through tvLoginModel, starting in password mode. login() reads whichever fields are visible,
 * picks user or recruiter keys from WPApplication.getLoginType() and sends the request through
 * ServerRequest. On success it also logs into the IM service via imLogin, and only then stores the
 * account and opens the matching main screen. Getting a code and logging in both require the
 * agreement checkbox to be ticked. sendCode() disables the code button while the request runs, and
 * startTimer() then counts down before enabling it again.
 */
package com.bravivio.wp.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.BaseApplication;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.SelfStrUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.wp.R;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.entity.RecruiterEntity;
import com.bravivio.wp.entity.UserEntity;
import com.bravivio.wp.server.ServerRequest;
import com.hyphenate.EMCallBack;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BravivioBaseSlidingActivity {

    private TextView tvGetCode;
    private CheckBox checkbox;
    private TextView tvLoginModel;
    /**
     * 0 means SMS-code mode and 1 means password mode; onClickByLogin reads it to decide which
     * mode to switch to next.
     */
    private int loginModel;
    private TextView tvLogin;
    private TextView tvRegisterTip;

    /**
     * 环信用户登录
     */
    private void imLogin(String username, final Runnable successBack) {
        // Both outcomes are posted through handler rather than handled inside the IM SDK callback.
        // On success only successBack runs, so it must hide the progress dialog itself; on failure
        // the dialog is hidden here and the SDK's error text is shown.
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

    private void useCodeLogin() {
        findViewById(R.id.llLoginPwd).setVisibility(View.GONE);
        findViewById(R.id.llLoginCode).setVisibility(View.VISIBLE);
        tvLoginModel.setText("使用密码登录");
        tvRegisterTip.setText("*若该手机号未注册，短信验证后将自动注册");
        tvLogin.setText("登录/注册");
        // Code mode changes the tip and button text to say that an unregistered number is
        // registered automatically after SMS verification.
        loginModel = 0;
    }

    private void usePwdLogin() {
        findViewById(R.id.llLoginPwd).setVisibility(View.VISIBLE);
        findViewById(R.id.llLoginCode).setVisibility(View.GONE);
        loginModel = 1;
        tvLoginModel.setText("使用验证码登录/注册");
        tvRegisterTip.setText("");
        tvLogin.setText("登录");
    }

    /**
     * 登录系统
     */
    public void login() {
        final Map<String, Object> queryParams = new HashMap<>();
        // checkNull returns null when the field is empty, and login stops there; the phone goes
        // under userPhone for LoginType.求职端 and under recruiterPhone otherwise.
        Object phone = EditUtils.checkNull(findViewById(R.id.etPhone), "请输入手机号码！", context);
        if (phone == null)
            return;
        if (WPApplication.getLoginType() == WPApplication.LoginType.求职端) {
            queryParams.put("userPhone", phone);
        } else {
            queryParams.put("recruiterPhone", phone);
        }
        View etCode = findViewById(R.id.etCode);
        // Which credential is sent depends on which layout is on screen, not on loginModel: the
        // code only when the code field is shown, the password only when the password field is
        // shown.
        if (etCode.isShown()) {
            Object code = EditUtils.checkNull(etCode, "请输入短信验证码！", context);
            if (code == null)
                return;
            queryParams.put("code", code);
        }
        View etPassword = findViewById(R.id.etPassword);
        if (etPassword.isShown()) {
            Object password = EditUtils.checkNull(etPassword, "请输入登录密码！", context);
            if (password == null)
                return;
            if (WPApplication.getLoginType() == WPApplication.LoginType.求职端) {
                // The password is sent as its MD5 hash, under a role-specific key.
                queryParams.put("userPassword", MD5Encrypt.MD5(password));
            } else {
                queryParams.put("recruiterPassword", MD5Encrypt.MD5(password));
            }
        }
        // The progress dialog stays up until the server reports failure or imLogin finishes; the
        // callbacks below hide it in both cases.
        showProgress("正在登录中，请稍后……");
        if (WPApplication.getLoginType() == WPApplication.LoginType.求职端) {
            // A -1 userId goes with the job-seeker request, and recruiterId -1 likewise goes with
            // the recruiter one.
            queryParams.put("userId", -1);
            ServerRequest.login(queryParams, new SimpleHttpCallBack<UserEntity>() {
                @Override
                public void onCallBackEntity(boolean status, String message, final UserEntity data) {
                    super.onCallBackEntity(status, message, data);
                    if (status) {
                        // A successful server login is followed by an IM login with the returned
                        // user code. The user is stored and UserMainActivity opened only after
                        // both succeed, so an IM failure leaves no user set by this screen.
                        imLogin(data.getUserCode(), new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                WPApplication.setUser(data);
                                ExitApplication.exitApp();
                                toast("登录成功！");
                                getActivity(UserMainActivity.class).startActivity();
                            }
                        });
                    } else {
                        hideProgress();
                        alert(message);
                    }
                }
            });
        } else if (WPApplication.getLoginType() == WPApplication.LoginType.招聘端) {
            queryParams.put("recruiterId", -1);
            ServerRequest.recruiterLogin(queryParams, new SimpleHttpCallBack<RecruiterEntity>() {
                @Override
                public void onCallBackEntity(boolean status, String message, final RecruiterEntity data) {
                    super.onCallBackEntity(status, message, data);
                    if (status) {
                        // Same sequence for the recruiter role, using the recruiter code,
                        // setRecruiter and RecruiterMainActivity.
                        imLogin(data.getRecruiterCode(), new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                WPApplication.setRecruiter(data);
                                ExitApplication.exitApp();
                                toast("登录成功！");
                                getActivity(RecruiterMainActivity.class).startActivity();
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

    public void onClickByLogin(View v) {
        switch (v.getId()) {
            case R.id.tvGetCode:
                // Requesting a code and logging in are blocked until the agreement checkbox is
                // ticked; switching mode and resetting the password are not.
                if (!checkbox.isChecked()) {
                    alert("请您先阅读并同意《用户协议及隐私政策》！");
                    return;
                }
                sendCode();
                break;
            case R.id.tvLoginModel:
                // From code mode (0) this switches to password mode, and from any other value to
                // code mode.
                if (loginModel == 0) {
                    usePwdLogin();
                } else {
                    useCodeLogin();
                }
                break;
            case R.id.tvResetPwd:
                // Password reset is handled in an external browser at the server's reset URL.
                AIntent.startBrowser(context, ServerRequest.resetUrl());
                break;
            case R.id.tvLogin:
                if (!checkbox.isChecked()) {
                    alert("请您先阅读并同意《用户协议及隐私政策》！");
                    return;
                }
                login();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen(true);
        checkAppVersion();
        setContentView(R.layout.activity_login);
        // A double click on the tab bar opens the app configuration screen, but only when the
        // installed APK is debuggable.
        ViewUtils.onDbClickListener(findViewById(R.id.bravivioTabBar), new Runnable() {
            @Override
            public void run() {
                if (BaseAppUtils.isApkDebuggable(BaseApplication.GlobalContext)) {
                    AIntent.startAppConfig(context);
                }
            }
        });
        tvGetCode = findViewById(R.id.tvGetCode);
        checkbox = findViewById(R.id.checkbox);
        tvLoginModel = findViewById(R.id.tvLoginModel);
        tvRegisterTip = findViewById(R.id.tvRegisterTip);
        tvLogin = findViewById(R.id.tvLogin);

        // The title follows the role chosen before this screen opened; anything other than
        // LoginType.招聘端 gets the job-seeker title.
        if (WPApplication.getLoginType() == WPApplication.LoginType.招聘端) {
            setTitle("登录企业招聘");
        } else {
            setTitle("登录个人求职");
        }

        // The words 用户协议 and 隐私政策 inside the agreement text become blue links, each opening its
        // own server URL in a browser.
        LinkBuilder urlLinkBuilder = LinkBuilder.from(context, "我已阅读并同意《用户协议》和《隐私政策》");
        urlLinkBuilder.addLink(new Link("用户协议")
                .setTextColor(Color.BLUE)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        AIntent.startBrowser(context, ServerRequest.userPrivacyUrl());
                    }
                }));
        urlLinkBuilder.addLink(new Link("隐私政策")
                .setTextColor(Color.BLUE)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        AIntent.startBrowser(context, ServerRequest.privacyUrl());
                    }
                }));
        TextView tvInfo = findViewById(R.id.tvInfo);
        // The touchable movement method is set so the link spans respond to taps.
        tvInfo.setMovementMethod(TouchableMovementMethod.getInstance());
        tvInfo.setText(urlLinkBuilder.build());
        // Every new instance of the screen starts in password mode.
        usePwdLogin();
    }

    /**
     * 发送验证码
     */
    public void sendCode() {
        Object phone = EditUtils.checkNull(findViewById(R.id.etPhone), "请输入手机号码！", context);
        if (phone == null)
            return;
        tvGetCode.setText("发送验证码中");
        // The button is disabled while the request runs so a second code cannot be requested
        // meanwhile. Failure restores it with the retry label, and success hands it over to
        // startTimer.
        tvGetCode.setEnabled(false);
        ServerRequest.sendCode(phone.toString(), new SimpleHttpCallBack<Object>() {
            @Override
            public void onCallBack(boolean status, String message, Object data) {
                super.onCallBack(status, message, data);
                if (status) {
                    toast(message);
                    startTimer();
                } else {
                    tvGetCode.setText("重新发送");
                    tvGetCode.setEnabled(true);
                    alert(message);
                }
            }
        });
    }

    /**
     * Seconds left in the resend countdown; startTimer decrements it and puts it back to 60 when
     * the countdown ends.
     */
    private int secondCount = 60;

    public void startTimer() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view changes are posted through
                // handler instead of being made there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a 0 ms first delay and a 1000 ms period, the first 60 ticks show 60
                        // down to 1. The 61st tick, about 60 seconds in, re-enables the button,
                        // resets the count and cancels this timer.
                        if (secondCount == 0) {
                            tvGetCode.setText("重新发送");
                            tvGetCode.setEnabled(true);
                            secondCount = 60;
                            timer.cancel();
                        } else {
                            tvGetCode.setText(String.format("重新发送（%s秒）", SelfStrUtils.formatNumber(secondCount, 2)));
                            tvGetCode.setEnabled(false);
                            secondCount--;
                        }
                    }
                });

            }
        }, 0, 1000);
    }
}
