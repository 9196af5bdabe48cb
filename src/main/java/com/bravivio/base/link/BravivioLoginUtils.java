/*
 * Runs QQ, WeChat and Alipay sign-in and reports each outcome to an OnBravivioLoginListener, as
 * either a user entity or an auth code on success or a message on failure. QQ login registers
 * loginUiListener with LConfig.mTencent, copies the returned token and openid back into it,
 * fetches the user profile, and has the server check it through LRequestHelper. WeChat sends a
 * SendAuth request and parks the listener in a static field until onWxAuthorBack receives the
 * response, so that call must come after wxLogin or wxAuthor. Alipay first fetches an auth string
 * from the server, then runs AuthTask on a new thread to obtain an auth_code.
 */
package com.bravivio.base.link;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.link.entity.AliUserEntity;
import com.bravivio.base.link.entity.QQUserEntity;
import com.bravivio.base.link.entity.WXUserEntity;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.base.link.server.LRequestHelper;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import es.dmoral.toasty.Toasty;

import java.util.Map;

import org.json.JSONObject;

public class BravivioLoginUtils {

    /**
     * Kept in a static field so that getQQUserInfo can hand this same listener to reAuth, which
     * sends a reauthorization back into qqLogin's onComplete path.
     */
    public static IUiListener loginUiListener=null;
    /**
     * Only one WeChat login can be pending at a time: each wxLogin call overwrites this, and
     * onWxAuthorBack clears it once the outcome is delivered.
     */
    private static OnBravivioLoginListener<WXUserEntity> onWxBravivioLoginListener;
    /**
     * Pending wxAuthor listener, which receives the raw WeChat code rather than a user entity. It
     * is overwritten and cleared just like the login field.
     */
    private static OnBravivioLoginListener<String> onWxBravivioAuthorListener;

    /**
     * QQ登录
     * @param tContext
     * @param onBravivioLoginListener
     */
    public static void qqLogin(final Activity tContext, final OnBravivioLoginListener<QQUserEntity> onBravivioLoginListener){
        // Each call replaces the previous listener, so only the latest QQ login's callbacks reach
        // getQQUserInfo and any reauthorization.
        loginUiListener=new IUiListener() {
            @Override
            public void onComplete(Object o) {
                // An exception here is printed and reported to the listener as a failed authorization.
                try {
                    // initOpenidAndToken swallows its own JSON errors, so a response missing keys
                    // still goes on to getQQUserInfo with whatever token mTencent already held.
                    // Only a failed cast or an error thrown by getQQUserInfo reaches the catch.
                    initOpenidAndToken((JSONObject) o);
                    getQQUserInfo(tContext,onBravivioLoginListener);
                }catch (Exception e){
                    e.printStackTrace();
                    if (onBravivioLoginListener != null) {
                        onBravivioLoginListener.onLoginFail("QQ授权失败！");
                    }
                }
            }

            @Override
            public void onError(UiError uiError) {
                Toasty.normal(tContext,"QQ授权失败！",Toast.LENGTH_LONG).show();
                if (onBravivioLoginListener != null) {
                    onBravivioLoginListener.onLoginFail("QQ授权失败！");
                }
            }
            @Override
            public void onCancel() {
                Toasty.normal(tContext,"您取消了QQ授权！",Toast.LENGTH_LONG).show();
                if (onBravivioLoginListener != null) {
                    onBravivioLoginListener.onLoginFail("您取消了QQ授权！");
                }
            }
        };
        LConfig.mTencent.login(tContext, "get_user_info", loginUiListener);
    }

    /**
     * 获取qq用户信息
     * @param context
     * @param onBravivioLoginListener
     */
    private static void getQQUserInfo(final Context context, final OnBravivioLoginListener<QQUserEntity> onBravivioLoginListener){
        // Uses the token that initOpenidAndToken just stored, which is why that call must run
        // first.
        UserInfo info = new UserInfo(context, LConfig.mTencent.getQQToken());
        info.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                try {
                    JSONObject response = (JSONObject) o;
                    QQUserEntity qqUserEntity= QQUserEntity.objectFromData(response.toString());
                    // The openid is taken from mTencent, as set by initOpenidAndToken, not from
                    // the profile response.
                    qqUserEntity.setOpenid(LConfig.mTencent.getOpenId());
                    // For ret 100030 this listener reports nothing: reAuth with scope "all"
                    // restarts the flow through loginUiListener. The cast to Activity holds
                    // because qqLogin passes its Activity here. A response without "ret" throws
                    // and is reported as a failure by the catch below.
                    if(response.getInt("ret")==100030){
                        LConfig.mTencent.reAuth((Activity) context,"all",loginUiListener);
                    }else {
                        Log.d("STAG", "QQ用户信息：" + response.toString());
                        // The caller's listener hears about success only after the server accepts
                        // the profile. The entity it receives is the server's data, not the local
                        // qqUserEntity.
                        LRequestHelper.checkQqAuthor(qqUserEntity, new SimpleHttpCallBack<QQUserEntity>() {
                            @Override
                            public void onCallBackEntity(boolean success, String message, QQUserEntity data) {
                                super.onCallBackEntity(success, message, data);
                                if (success) {
                                    if (onBravivioLoginListener != null) {
                                        onBravivioLoginListener.onLoginSuccess(data);
                                    }
                                } else {
                                    // A server rejection shows an alert and reaches the listener.
                                    if (onBravivioLoginListener != null) {
                                        onBravivioLoginListener.onLoginFail(message);
                                    }
                                    // The listener is told about the failure before the alert is
                                    // raised.
                                    AIntent.doAlert(message);
                                }
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if (onBravivioLoginListener != null) {
                        onBravivioLoginListener.onLoginFail("获取QQ用户信息失败！");
                    }
                }
            }

            @Override
            public void onError(UiError uiError) {
                Log.d("STAG","getUserInfo:onError");
                Toasty.normal(context,"获取QQ用户信息失败！",Toast.LENGTH_LONG).show();
                if (onBravivioLoginListener != null) {
                    onBravivioLoginListener.onLoginFail("获取QQ用户信息失败！");
                }
            }

            @Override
            public void onCancel() {
                Log.d("STAG","getUserInfo:onCancel");
                Toasty.normal(context,"已取消获取QQ用户信息！",Toast.LENGTH_LONG).show();
                if (onBravivioLoginListener != null) {
                    onBravivioLoginListener.onLoginFail("已取消获取QQ用户信息！");
                }
            }
        });

    }


    /**
     * 初始化QQ数据
     * @param jsonObject
     */
    private static void initOpenidAndToken(JSONObject jsonObject) {
        // getString throws if any of the three keys is missing, and the empty catch then leaves
        // mTencent unchanged.
        try{
            String token=jsonObject.getString("access_token");
            String expires=jsonObject.getString("expires_in");
            String openId=jsonObject.getString("openid");

            // The session is updated only when all three values are non-empty. A partial response
            // changes nothing.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                LConfig.mTencent.setAccessToken(token, expires);
                LConfig.mTencent.setOpenId(openId);
            }
        }catch (Exception e){

        }
    }

    /**
     * wxLogin and wxAuthor send identical requests, and only the listener field they fill differs.
     * If both are pending, onWxAuthorBack serves both from one response.
     */
    public static void wxLogin(OnBravivioLoginListener<WXUserEntity> onBravivioLoginListener){
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        LConfig.mWxApi.sendReq(req);
        BravivioLoginUtils.onWxBravivioLoginListener=onBravivioLoginListener;
    }

    public static void wxAuthor(OnBravivioLoginListener<String> onBravivioLoginListener){
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        LConfig.mWxApi.sendReq(req);
        BravivioLoginUtils.onWxBravivioAuthorListener=onBravivioLoginListener;
    }

    /**
     * On ERR_OK the login listener gets a server-checked WXUserEntity, while the author listener
     * gets resp.code at once. Every other errCode fails both pending listeners with a matching
     * message and clears them.
     */
    public static void onWxAuthorBack(SendAuth.Resp resp){

        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            if(BravivioLoginUtils.onWxBravivioLoginListener!=null){
                // The login field stays set until the server answers, and it is read again only in
                // the callback.
                LRequestHelper.checkWxAuthor(resp.code, new SimpleHttpCallBack<WXUserEntity>() {
                    @Override
                    public void onCallBackEntity(boolean success, String message, WXUserEntity data) {
                        super.onCallBackEntity(success, message, data);
                        if(success){
                            // The field is read at callback time. If wxLogin ran again before the
                            // server answered, the newer listener receives this result and is then
                            // cleared below.
                            if (BravivioLoginUtils.onWxBravivioLoginListener != null) {
                                onWxBravivioLoginListener.onLoginSuccess(data);
                            }
                        }else {
                            if (onWxBravivioLoginListener != null) {
                                onWxBravivioLoginListener.onLoginFail(message);
                            }
                            AIntent.doAlert(message);
                        }
                        // Cleared after success or failure, so a later response with no new
                        // wxLogin call is ignored.
                        BravivioLoginUtils.onWxBravivioLoginListener = null;
                    }
                });
            }

            if(BravivioLoginUtils.onWxBravivioAuthorListener!=null){
                BravivioLoginUtils.onWxBravivioAuthorListener.onLoginSuccess(resp.code);
            }
            // Cleared whether or not a listener was set, so the code reaches at most one wxAuthor
            // caller.
            BravivioLoginUtils.onWxBravivioAuthorListener=null;

        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            if(BravivioLoginUtils.onWxBravivioLoginListener!=null){
                BravivioLoginUtils.onWxBravivioLoginListener.onLoginFail("您取消了微信操作！");
            }

            if(BravivioLoginUtils.onWxBravivioAuthorListener!=null){
                BravivioLoginUtils.onWxBravivioAuthorListener.onLoginFail("您取消了微信操作！");
            }

            onWxBravivioAuthorListener=null;
            onWxBravivioLoginListener = null;
        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            if(BravivioLoginUtils.onWxBravivioLoginListener!=null){
                BravivioLoginUtils.onWxBravivioLoginListener.onLoginFail("微信授权失败！");
            }
            if(BravivioLoginUtils.onWxBravivioAuthorListener!=null){
                BravivioLoginUtils.onWxBravivioAuthorListener.onLoginFail("微信授权失败！");
            }
            onWxBravivioAuthorListener=null;
            onWxBravivioLoginListener = null;
        } else {
            if(BravivioLoginUtils.onWxBravivioLoginListener!=null){
                BravivioLoginUtils.onWxBravivioLoginListener.onLoginFail("微信发生未知错误！");
            }

            if(BravivioLoginUtils.onWxBravivioAuthorListener!=null){
                BravivioLoginUtils.onWxBravivioAuthorListener.onLoginFail("微信发生未知错误！");
            }

            onWxBravivioAuthorListener=null;
            onWxBravivioLoginListener = null;
        }

    }


    /**
     * 支付宝Autho
     * @param tContext
     * @param onBravivioLoginListener
     */
    public static void aliAuthor(final Activity tContext, final OnBravivioLoginListener<String> onBravivioLoginListener) {
        // doAliLogin supplies the auth string passed to authV2. If that request fails, only an
        // alert is shown and the listener is never called.
        LRequestHelper.doAliLogin(new SimpleHttpCallBack<String>() {
            @Override
            public void onCallBackEntity(boolean success, String message, final String data) {
                super.onCallBackEntity(success, message, data);
                if (success) {
                    final Runnable authRunnable = new Runnable() {
                        @Override
                        public void run() {
                            AuthTask authTask = new AuthTask(tContext);
                            Map<String, String> authResult = authTask.authV2(data, true);
                            // The "result" string is parsed into a map that is then searched for
                            // auth_code.
                            String result = authResult.get("result");
                            Map authMapResult = OKHttpUtils.getUrlParams(result);
                            // Only resultStatus 9000 with an auth_code counts as success. Every other
                            // answer is reported with the cancellation message, even when the user
                            // did not cancel.
                            if (NumberUtils.formatToInt(authResult.get("resultStatus")) == 9000 && authMapResult.get("auth_code") != null) {
                                // The null check runs before posting, so with no listener nothing
                                // is queued on LConfig.mHandler.
                                if (onBravivioLoginListener != null)
                                    LConfig.mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onBravivioLoginListener.onLoginSuccess(authMapResult.get("auth_code").toString());
                                        }
                                    });
                            } else {
                                if (onBravivioLoginListener != null)
                                    LConfig.mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onBravivioLoginListener.onLoginFail("您取消了支付宝授权！");
                                        }
                                    });
                            }
                        }
                    };
                    // authV2 waits for the user's Alipay interaction, so it runs on its own
                    // thread. The listener callbacks above are posted back to the UI thread.
                    Thread authThread = new Thread(authRunnable);
                    authThread.start();
                } else {
                    // A server failure here never reaches onBravivioLoginListener.
                    AIntent.doAlert(message);
                }
            }
        });
    }

    /**
     * 支付宝登录
     * @param tContext
     * @param onBravivioLoginListener
     */
    public static void aliLogin(final Activity tContext, final OnBravivioLoginListener<AliUserEntity> onBravivioLoginListener) {
        LRequestHelper.doAliLogin(new SimpleHttpCallBack<String>() {
            @Override
            public void onCallBackEntity(boolean success, String message, final String data) {
                super.onCallBackEntity(success, message, data);
                if (success) {
                    final Runnable authRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // 构造AuthTask 对象
                            AuthTask authTask = new AuthTask(tContext);
                            // 调用授权接口，获取授权结果
                            Map<String, String> authResult = authTask.authV2(data, true);
                            String result = authResult.get("result");
                            Map authMapResult = OKHttpUtils.getUrlParams(result);
                            if (NumberUtils.formatToInt(authResult.get("resultStatus")) == 9000 && authMapResult.get("auth_code") != null) {
                                // After a successful Alipay step, the auth_code is exchanged with
                                // the server for an AliUserEntity. This callback calls the
                                // listener directly rather than posting it through
                                // LConfig.mHandler.
                                LRequestHelper.checkAliAuthor(authMapResult.get("auth_code").toString(), new SimpleHttpCallBack<AliUserEntity>() {
                                    @Override
                                    public void onCallBackEntity(boolean success, String message, AliUserEntity data) {
                                        super.onCallBackEntity(success, message, data);
                                        if (success) {
                                            if (onBravivioLoginListener != null) {
                                                onBravivioLoginListener.onLoginSuccess(data);
                                            }
                                        } else {
                                            // Unlike the QQ and WeChat server checks, a rejection
                                            // here raises no alert, and the listener only receives
                                            // the message.
                                            if (onBravivioLoginListener != null) {
                                                onBravivioLoginListener.onLoginFail(message);
                                            }
                                        }
                                    }
                                });
                            } else {
                                // A failed or cancelled Alipay step is posted through
                                // LConfig.mHandler, as in aliAuthor.
                                if (onBravivioLoginListener != null)
                                    LConfig.mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onBravivioLoginListener.onLoginFail("您取消了支付宝授权！");
                                        }
                                    });
                            }
                        }
                    };
                    // As in aliAuthor, the callbacks arrive on the UI thread (checkAliAuthor
                    // answers there too).
                    Thread authThread = new Thread(authRunnable);
                    authThread.start();
                } else {
                    // As in aliAuthor, a failed doAliLogin request leaves the listener uncalled.
                    AIntent.doAlert(message);
                }
            }
        });
    }



}
