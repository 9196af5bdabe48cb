// Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves; only the members the app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ login and share go through the QQ app: a request starts the QQ app's screen (ACTION_LOGIN or
 * ACTION_SHARE) for a result, or, where no QQ app answers that Intent, is answered with onError (QQ
 * is not installed) after the call returns. The QQ app's answer comes back through the caller's
 * onActivityResult and reaches the listener through onActivityResultData: RESULT_OK with the JSON
 * under KEY_RESPONSE (a login's openid, access_token, expires_in and the user's profile; a share's
 * done), else cancelled. The token and openid set by the app are kept.
 */
public class Tencent {

    /** The error of a request that needs the QQ app */
    static final int ERROR_QQ_NOT_INSTALLED = -6;

    static final String MSG_QQ_NOT_INSTALLED = "未安装手机QQ";

    /** The QQ app's screens, and the request codes they answer */
    public static final String ACTION_LOGIN = "com.tencent.qq.action.LOGIN";

    public static final String ACTION_SHARE = "com.tencent.qq.action.SHARE";

    static final int REQUEST_LOGIN = 10101;

    static final int REQUEST_SHARE = 10102;

    /** The extra of the QQ app's answer: JSON text */
    public static final String KEY_RESPONSE = "key_response";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Hands a QQ answer that came back through onActivityResult to the listener; a login's profile
     * is kept for UserInfo under its access token.
     *
     * @return whether the result was a QQ answer
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_SHARE) {
            return false;
        }
        if (listener == null) {
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(KEY_RESPONSE) == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject response = new JSONObject(data.getStringExtra(KEY_RESPONSE));
            if (requestCode == REQUEST_LOGIN) {
                UserInfo.PROFILES.put(response.optString("access_token"), response);
            }
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "QQ应答无效", e.getMessage()));
        }
        return true;
    }

    /**
     * Logs in through the QQ app.
     *
     * @return 0 when the login was started, else the error code
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        return startQQ(activity, new Intent(ACTION_LOGIN).putExtra("scope", scope), REQUEST_LOGIN, listener);
    }

    /**
     * Asks again for the given scope.
     */
    public int reAuth(Activity activity, String scope, IUiListener listener) {
        return login(activity, scope, listener);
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
        startQQ(activity, new Intent(ACTION_SHARE).putExtras(params), REQUEST_SHARE, listener);
    }

    /**
     * Shares to Qzone through the QQ app.
     */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, new Intent(ACTION_SHARE).putExtras(params).putExtra("qzone", true), REQUEST_SHARE, listener);
    }

    /**
     * Starts the QQ app's screen for its answer.
     *
     * @return 0 when it was started, else the error code
     */
    private static int startQQ(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return answerNotInstalled(listener);
        }
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }

    /**
     * Answers onError (QQ not installed) once the caller's call has returned.
     */
    private static int answerNotInstalled(final IUiListener listener) {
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
