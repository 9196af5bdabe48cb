// Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves; only the members the app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

/**
 * QQ login and share as they go on a device without the QQ app: every request is answered, after the
 * call returns, with onError (QQ is not installed); no QQ answer ever comes back through onActivityResult.
 * The token and openid set by the app are kept.
 */
public class Tencent {

    /** The error of a request that needs the QQ app */
    static final int ERROR_QQ_NOT_INSTALLED = -6;

    static final String MSG_QQ_NOT_INSTALLED = "未安装手机QQ";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Hands a QQ answer that came back through onActivityResult to the listener.
     *
     * @return whether the result was a QQ answer; never, since QQ is absent
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /**
     * Logs in through the QQ app.
     *
     * @return 0 when the login was started, else the error code
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        return answerNotInstalled(listener);
    }

    /**
     * Asks again for the given scope.
     */
    public int reAuth(Activity activity, String scope, IUiListener listener) {
        return answerNotInstalled(listener);
    }

    public QQToken getQQToken() {
        return token;
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /**
     * Shares to a QQ friend through the QQ app.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answerNotInstalled(listener);
    }

    /**
     * Shares to Qzone through the QQ app.
     */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answerNotInstalled(listener);
    }

    /**
     * Answers onError (QQ not installed) once the caller's call has returned.
     */
    static int answerNotInstalled(final IUiListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, MSG_QQ_NOT_INSTALLED, null));
                }
            }
        });
        return ERROR_QQ_NOT_INSTALLED;
    }
}
