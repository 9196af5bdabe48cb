// Stand-in for the QQ open SDK (com.tencent.connect), which no registry serves; only the members the app calls.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The QQ user's profile (get_user_info) for the token of a login: the one the QQ app handed over
 * with that login's answer (Tencent.onActivityResultData). Answered after the call returns.
 */
public class UserInfo {

    /** The QQ users' profiles by access token */
    public static final Map<String, JSONObject> PROFILES = new ConcurrentHashMap<>();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject profile = token.getAccessToken() == null ? null : PROFILES.get(token.getAccessToken());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (profile == null) {
                    listener.onError(new UiError(-1, token.getOpenId() == null ? "未登录QQ" : "QQ登录已失效", null));
                    return;
                }
                try {
                    listener.onComplete(new JSONObject(profile.toString()).put("ret", 0));
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, "QQ用户信息无效", e.getMessage()));
                }
            }
        });
    }
}
