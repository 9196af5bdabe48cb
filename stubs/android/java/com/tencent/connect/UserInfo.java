// Stand-in for the QQ open SDK (com.tencent.connect), which no registry serves; only the members the app calls.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * The QQ user's profile (get_user_info). Without the QQ app no login gives a token, and the QQ open
 * platform is not reachable from here: the request is answered with onError after the call returns.
 */
public class UserInfo {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-1, token.getOpenId() == null ? "未登录QQ" : "无法连接QQ开放平台", null));
            }
        });
    }
}
