package com.bravivio.stub.backend.link;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;

import org.apache.commons.lang3.StringUtils;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Sign-in with other platforms and open authorization: WeChat and Alipay authorization codes exchanged
 * for the platform's user (each code once), the Alipay auth string, QQ user check, third-party app check.
 */
public class AuthorApi {

    /** How far the app's clock may be from the server's in a checkApp request */
    private static final long CHECK_APP_WINDOW_MILLIS = 5 * 60 * 1000;

    private final LinkTables tables;

    AuthorApi(LinkTables tables) {
        this.tables = tables;
    }

    /**
     * "mobile/link/checkWxAuthor", "wx/user/author" {auth_code}: the WeChat user of the code.
     */
    public JSONObject checkWxAuthor(ApiRequest request) {
        JSONObject user = request.param("auth_code") == null ? null : tables.wxAuthCodes.remove(request.param("auth_code"));
        return user == null ? Envelope.fail("微信授权码无效或已使用！") : Envelope.ok("授权成功", user);
    }

    /**
     * "mobile/link/checkAliAuthor", "ali/user/author" {auth_code}: the Alipay user of the code.
     */
    public JSONObject checkAliAuthor(ApiRequest request) {
        JSONObject user = request.param("auth_code") == null ? null : tables.aliAuthCodes.remove(request.param("auth_code"));
        return user == null ? Envelope.fail("支付宝授权码无效或已使用！") : Envelope.ok("授权成功", user);
    }

    /**
     * "mobile/link/doAliLogin": the auth string for the Alipay SDK (AuthTask.authV2). Not signed: the
     * merchant's private key is not here, and only the Alipay app checks the signature.
     */
    public JSONObject doAliLogin(ApiRequest request) {
        Map<String, String> params = new TreeMap<>();
        params.put("apiname", "com.alipay.account.auth");
        params.put("app_id", tables.aliAppId);
        params.put("app_name", "mc");
        params.put("auth_type", "AUTHACCOUNT");
        params.put("biz_type", "openservice");
        params.put("method", "alipay.open.auth.sdk.code.get");
        params.put("pid", tables.aliPid);
        params.put("product_id", "APP_FAST_LOGIN");
        params.put("scope", "kuaijie");
        params.put("target_id", UUID.randomUUID().toString().replace("-", ""));
        return Envelope.ok(LinkTables.query(params));
    }

    /**
     * "mobile/link/checkQqAuthor" {openid, nickname, figureurl…}: keeps the QQ user and answers it.
     */
    public JSONObject checkQqAuthor(ApiRequest request) {
        String openid = request.param("openid");
        if (StringUtils.isEmpty(openid)) {
            return Envelope.fail("QQ授权信息无效！");
        }
        JSONObject user = new JSONObject();
        user.putAll(request.params());
        // the app's own params that every request carries are not part of the QQ user
        for (String key : new String[]{"mobile", "model", "city", "userId", "userCode", "recruiterId", "recruiterCode"}) {
            user.remove(key);
        }
        tables.qqUsers.put(openid, user);
        return Envelope.ok("授权成功", user);
    }

    /**
     * "mobile/link/app/checkApp" {appId, appSecret, appPackageName, appMD5, appTimestamp, appSign}: whether
     * the calling app is the registered one (secret, package, signing certificate) and the request is
     * signed and fresh; answers its appName and appLogo.
     */
    public JSONObject checkApp(ApiRequest request) {
        JSONObject app = request.param("appId") == null ? null : tables.openApps.get(request.param("appId"));
        if (app == null) {
            return Envelope.fail("应用未注册！");
        }
        String sign = LinkTables.md5Hex(request.param("appId") + request.param("appSecret") + request.param("appPackageName")
                + request.param("appMD5") + request.param("appTimestamp"));
        if (!sign.equalsIgnoreCase(StringUtils.defaultString(request.param("appSign")))) {
            return Envelope.fail("应用签名错误！");
        }
        Double timestamp = LinkTables.number(request.param("appTimestamp"));
        if (timestamp == null || Math.abs(System.currentTimeMillis() - timestamp) > CHECK_APP_WINDOW_MILLIS) {
            return Envelope.fail("请求已过期，请检查手机时间！");
        }
        if (!app.getString("appSecret").equals(request.param("appSecret")) || !app.getString("appPackageName").equals(request.param("appPackageName"))
                || !app.getString("appMD5").equalsIgnoreCase(StringUtils.defaultString(request.param("appMD5")))) {
            return Envelope.fail("应用验证失败！");
        }
        JSONObject data = new JSONObject();
        data.put("appName", app.getString("appName"));
        data.put("appLogo", app.getString("appLogo"));
        return Envelope.ok(data);
    }
}
