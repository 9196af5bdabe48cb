/*
 * Sets up the app process at start. It registers request parameters and a per-request encrypted
 * token header, points the chat, auth and version-check helpers at paths under
 * ServerRequest.getMainUrl(), and starts the crash, chat, map, push and link libraries. Recruiter
 * and user profiles live in static fields backed by JSON in BaseAppUtils.memoryDataInfo: the
 * getters reload them lazily, and the setters keep the field, the stored JSON and the OKHttpUtils
 * final params in step. A lazily built HttpProxyCacheServer is shared through getProxy, and
 * chat-contact intents open a browser page chosen by the current login type.
 */
package com.bravivio.wp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.BaseApplication;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.link.server.LRequestHelper;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.push.PHConfig;
import com.bravivio.wp.entity.RecruiterEntity;
import com.bravivio.wp.entity.UserEntity;
import com.bravivio.wp.renders.JobRender;
import com.bravivio.wp.server.ServerRequest;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.headers.HeaderInjector;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class WPApplication extends BaseApplication implements AIntent.OnIntentListener, PHConfig.OnPushListener {

    /**
     * Preference keys for the stored JSON profiles; changing either makes profiles saved under the
     * old key invisible to the getters.
     */
    private static String RecruiterInfoKey = "RecruiterInfo2";
    private static String UserInfoKey = "UserInfo2";
    private static RecruiterEntity recruiter;
    private static UserEntity user;
    /**
     * Appended to the token plaintext so two tokens built in the same millisecond still differ.
     */
    final static AtomicInteger tokenCounter = new AtomicInteger();
    /**
     * Stays null until setLoginType is called; onStartIntent treats null the same as 求职端.
     */
    private static LoginType loginType;
    /**
     * Null until the first getProxy call builds it.
     */
    private HttpProxyCacheServer proxy;

    /**
     * 当前登陆端
     *
     * @return
     */
    public static LoginType getLoginType() {
        return loginType;
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        // The cast requires the application context to be this class; the server is built once and
        // then reused.
        WPApplication app = (WPApplication) context.getApplicationContext();
        HttpProxyCacheServer cache = app.proxy;
        return cache == null ? (app.proxy = app.newProxy()) : cache;
    }

    /**
     * 采用RSA非对称加密
     */
    private static Key getPublicKey() {
        try {
            String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCvz1bChb+E1UUzWCwmJKZrFBpaChsBbuHpe8se/FjLEvDZ+OZ8WVPjUPuzQywpr4Fpi53ZU+aMfM28y1QsC/Oziuqr8GuxXcDa5XDXFabzfjS8lT7zFQJhBuhFSL/GokN63fY0OKYEhfSs9kW2feeQJQCPqCEqW9v4gKYy014oLwIDAQAB";
            // The Base64 text is decoded into an X.509 public key spec; on any exception the trace
            // is printed and null is returned.
            byte[] data = Base64.decode(key, Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            return fact.generatePublic(spec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RecruiterEntity getRecruiter() {
        // After a process restart the static field is empty, so the first call rebuilds it from
        // the stored JSON. Going through setRecruiter also re-registers the recruiter request
        // params.
        if (recruiter == null && BaseAppUtils.memoryDataInfo.getString(RecruiterInfoKey, null) != null) {
            setRecruiter(JSON.parseObject(BaseAppUtils.memoryDataInfo.getString(RecruiterInfoKey, null), RecruiterEntity.class));
        }
        return recruiter;
    }

    /**
     * 获取token
     *
     * @return
     */
    public static String getToken() {
        try {
            // The plaintext is a fixed prefix plus the current millis plus the counter, as UTF-8,
            // encrypted in blocks with the public key.
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            byte[] data = ("APP_SECRET_PLACEHOLDER_android" + System.currentTimeMillis() + tokenCounter.incrementAndGet()).getBytes(Charset.forName("UTF-8"));
            int inputLen = data.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 分段加密，每段最多117字节
            while (inputLen - offSet > 0) {
                // Input is cut into slices of at most 117 bytes, and each slice is encrypted by
                // its own doFinal, with the outputs concatenated. For example, 250 bytes give
                // slices at offsets 0, 117 and 234 of 117, 117 and 16 bytes; the next offset, 351,
                // ends the loop.
                if (inputLen - offSet > 117) {
                    cache = cipher.doFinal(data, offSet, 117);
                } else {
                    cache = cipher.doFinal(data, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * 117;
            }
            byte[] encryptedData = out.toByteArray();
            out.close();
            // Base64.DEFAULT inserts line breaks, which are stripped so the token fits in one
            // header value.
            return Base64.encodeToString(encryptedData, Base64.DEFAULT).replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static UserEntity getUserEntity() {
        if (user == null && BaseAppUtils.memoryDataInfo.getString(UserInfoKey, null) != null) {
            setUser(JSON.parseObject(BaseAppUtils.memoryDataInfo.getString(UserInfoKey, null), UserEntity.class));
        }
        return user;
    }

    private HttpProxyCacheServer newProxy() {
        // Cache is capped at 1024*1024*1024 = 1,073,741,824 bytes and kept in a Bravivio folder
        // under the app's files directory.
        return new HttpProxyCacheServer
                .Builder(this)
                .headerInjector(new UserAgentHeadersInjector())
                .maxCacheSize(1024L * 1024 * 1024)
                .cacheDirectory(new File(getFilesDir().getAbsolutePath() + "/Bravivio"))
                .build();
    }

    public static void setLoginType(LoginType loginType) {
        WPApplication.loginType = loginType;
    }

    /**
     * Sets the field at once, then persists asynchronously through apply. On null, recruiterId
     * becomes -1, and both recruiterCode and the stored JSON are removed.
     */
    public static RecruiterEntity setRecruiter(RecruiterEntity recruiter) {
        SharedPreferences.Editor editor = BaseAppUtils.memoryDataInfo.edit();
        WPApplication.recruiter = recruiter;
        if (recruiter != null) {
            OKHttpUtils.addFinalParams("recruiterId", recruiter.getRecruiterId());
            OKHttpUtils.addFinalParams("recruiterCode", recruiter.getRecruiterCode());
            editor.putString(RecruiterInfoKey, JSON.toJSONString(recruiter));
        } else {
            OKHttpUtils.addFinalParams("recruiterId", -1);
            OKHttpUtils.removeFinalParams("recruiterCode");
            editor.remove(RecruiterInfoKey);
        }
        editor.apply();
        return recruiter;
    }

    /**
     * Same scheme as setRecruiter: on null, userId becomes -1, and both userCode and the stored
     * JSON are removed.
     */
    public static UserEntity setUser(UserEntity user) {
        SharedPreferences.Editor editor = BaseAppUtils.memoryDataInfo.edit();
        WPApplication.user = user;
        if (user != null) {
            OKHttpUtils.addFinalParams("userId", user.getUserId());
            OKHttpUtils.addFinalParams("userCode", user.getUserCode());
            editor.putString(UserInfoKey, JSON.toJSONString(user));
        } else {
            OKHttpUtils.addFinalParams("userId", -1);
            OKHttpUtils.removeFinalParams("userCode");
            editor.remove(UserInfoKey);
        }
        editor.apply();
        return user;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID_PLACEHOLDER", false);
        // Fixed params that identify the client, registered like the user and recruiter ids.
        OKHttpUtils.addFinalParams("mobile", true);
        OKHttpUtils.addFinalParams("model", "android");
        BaseRequest.checkVersionUrl = ServerRequest.getMainUrl() + "appshare/version?pkg=" + getPackageName();
        AConfig.setSlideMaxTouchX(DensityUtils.dip2px(50.0F));
        // A fresh token is built for each request. The header is left out when getToken returns
        // null or an empty string.
        OKHttpUtils.setOnRequestListener(new OKHttpUtils.OnRequestListener() {

            @Override
            public void onBeforeRequest(Request.Builder requestBuilder) {
                String token = getToken();
                if (StringUtils.isNotEmpty(token)) {
                    requestBuilder.header("token", token);
                }
            }
        });
        // Static endpoint fields of the chat and link helpers, all built from the same main URL
        // that the libraries below are initialized with.
        ERequestHelper.showTargetsUrl = ServerRequest.getMainUrl() + "chat/user/showTargets";
        ERequestHelper.checkMuteUrl = ServerRequest.getMainUrl() + "chat/group/checkMute";
        ERequestHelper.checkRedStateUrl = ServerRequest.getMainUrl() + "chat/red/check";
        ERequestHelper.countUnreadUrl = ServerRequest.getMainUrl() + "chat/contact/countUnread";
        ERequestHelper.collectionUrl = ServerRequest.getMainUrl() + "chat/collection/list";
        ERequestHelper.deleteCollectionUrl = ServerRequest.getMainUrl() + "chat/collection/delete";
        ERequestHelper.addCollectionUrl = ServerRequest.getMainUrl() + "chat/collection/add";
        ERequestHelper.checkTargetUrl = ServerRequest.getMainUrl() + "chat/user/checkTarget";
        ERequestHelper.uploadFileUrl = ServerRequest.getMainUrl() + "upload";
        LRequestHelper.checkWxAuthorUrl = ServerRequest.getMainUrl() + "wx/user/author";
        LRequestHelper.checkAliAuthorUrl = ServerRequest.getMainUrl() + "ali/user/author";
        // Enables exactly the three listed chat functions.
        EConfig.initConfig("EASEMOB_APP_KEY_PLACEHOLDER", this, ServerRequest.getMainUrl(),
                EConstant.ChatFunctionEnum.置顶聊天, EConstant.ChatFunctionEnum.检测聊天关系, EConstant.ChatFunctionEnum.发送语音);
        EConfig.addMessageRender(JobRender.class);
        MConfig.initConfig(this);
        AIntent.setOnIntentListener(this);
        PHConfig.initConfig(this);
        PHConfig.setOnPushListener(this);
        LConfig.initConfig(this, ServerRequest.getMainUrl(), "WX_APP_ID_PLACEHOLDER", "LINK_APP_ID_PLACEHOLDER");
        AConfig.setRequestPermissionsTipHtml(ServerRequest.firstTipUrl());
    }

    @Override
    public boolean onPush(Context context, Intent intent) {
        // 收到推送后发出事件通知
        EventBus.getDefault().post("OnPushMessage");
        return false;
    }

    @Override
    public boolean onStartIntent(Intent intent) {
        // Handles only intents whose action ends with BravivioChatContactActivity; the user code
        // is read from the extra named by the enum constant.
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith("BravivioChatContactActivity")) {
            String userCode = intent.getStringExtra(AConstant.BravivioChatContactActivity.EXTRA_USER_CODE.name());
            // The recruiter side opens the candidate's resume. Any other login type, including
            // null, opens the recruiter info page.
            if (getLoginType() == LoginType.招聘端) {
                AIntent.startBrowser(this, "个人简历", ServerRequest.userResumeUrl(userCode));
            } else {
                AIntent.startBrowser(this, "招聘人", ServerRequest.recruiterInfoUrl(userCode));
            }
            // Returns true only when this method opened a page itself.
            return true;
        }
        return false;
    }

    public enum LoginType {
        /**
         * 求职端
         */
        求职端,
        /**
         * 招聘端
         */
        招聘端
    }

    /**
     * Passed to the cache proxy builder. It returns an empty map for every url, so proxied
     * requests carry no added headers.
     */
    public class UserAgentHeadersInjector implements HeaderInjector {
        @Override
        public Map<String, String> addHeaders(String url) {
            return new HashMap<>();
        }
    }
}
