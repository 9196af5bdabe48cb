package com.bravivio.stub.backend.app;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Accounts: user/send (SMS code), user/login and recruiter/login (by code, which registers a new
 * phone; by password; or auto, switching role on the same phone), user/info, recruiter/info,
 * user/update, user/wxBind, user/wxLogin.
 */
public class AccountHandlers {

    /** Fields of a job seeker that user/update may change */
    private static final List<String> USER_FIELDS = Arrays.asList("userName", "userHideName", "userHeadImg", "userSex",
            "userSexStr", "userAge", "userBirthday", "userDetails", "userInterest", "userFormal", "userFormalStr",
            "userType", "userTypeStr", "userSoldier", "userSoldierStr", "workYear", "firstWorkDate");

    private final Store store;

    private final AppTables tables;

    private final Random random = new Random();

    public AccountHandlers(Store store, AppTables tables) {
        this.store = store;
        this.tables = tables;
    }

    /**
     * userPhone: keeps a new 6-digit code for the phone (both roles)
     */
    public JSONObject send(ApiRequest request) {
        String phone = request.param("userPhone");
        if (StringUtils.isEmpty(phone)) return Envelope.fail("请输入手机号码！");
        tables.codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return Envelope.ok("验证码已发送，请注意查收！", null);
    }

    public JSONObject userLogin(ApiRequest request) {
        return login(request, "user", "recruiter");
    }

    public JSONObject recruiterLogin(ApiRequest request) {
        return login(request, "recruiter", "user");
    }

    /**
     * &lt;role&gt;Phone with code (a new phone is registered), &lt;role&gt;Password, or auto=true
     * (the caller, signed in with the other role, switches to this role on the same phone; the
     * account is made when missing) → the account of the role
     */
    private JSONObject login(ApiRequest request, String role, String otherRole) {
        String phone = request.param(role + "Phone");
        if (StringUtils.isEmpty(phone)) return Envelope.fail("请输入手机号码！");
        JSONObject account = AppTables.byPhone(store, role + "Phone", phone);
        if ("true".equals(request.param("auto"))) {
            JSONObject caller = otherRole.equals("user") ? AppTables.user(store, request) : AppTables.recruiter(store, request);
            if (caller == null || !phone.equals(caller.getString(otherRole + "Phone"))) return Envelope.fail("请先登录！");
        } else if (request.param("code") != null) {
            if (!request.param("code").equals(tables.codes.get(phone))) return Envelope.fail("验证码错误！");
            tables.codes.remove(phone);
        } else {
            if (account == null) return Envelope.fail("该手机号未注册，请使用验证码登录/注册！");
            String password = request.param(role + "Password");
            if (StringUtils.isEmpty(password) || !password.equals(account.getString(role + "Password"))) {
                return Envelope.fail("手机号或密码错误！");
            }
        }
        if (account == null) {
            account = role.equals("user") ? AppTables.newUser(store, phone) : AppTables.newRecruiter(store, phone);
        }
        return Envelope.ok("登录成功！", role.equals("user") ? tables.userJson(account) : tables.recruiterJson(account));
    }

    /**
     * userId: the signed-in job seeker's account, fresh
     */
    public JSONObject userInfo(ApiRequest request) {
        JSONObject user = AppTables.user(store, request);
        if (user == null || user.getIntValue("userId") != AppTables.intParam(request, "userId", -1)) {
            return Envelope.fail("登录已失效，请重新登录！");
        }
        return Envelope.ok(tables.userJson(user));
    }

    /**
     * recruiterId: the signed-in recruiter's account, fresh
     */
    public JSONObject recruiterInfo(ApiRequest request) {
        JSONObject recruiter = AppTables.recruiter(store, request);
        if (recruiter == null || recruiter.getIntValue("recruiterId") != AppTables.intParam(request, "recruiterId", -1)) {
            return Envelope.fail("登录已失效，请重新登录！");
        }
        return Envelope.ok(tables.recruiterJson(recruiter));
    }

    /**
     * The job seeker's profile fields given → the account
     */
    public JSONObject userUpdate(ApiRequest request) {
        JSONObject user = AppTables.user(store, request);
        if (user == null) return Envelope.fail("请先登录！");
        for (String field : USER_FIELDS) {
            if (request.param(field) != null) user.put(field, request.param(field));
        }
        return Envelope.ok("修改成功！", tables.userJson(user));
    }

    /**
     * authorCode: binds the WeChat account of the code to the job seeker, unless another is bound
     * to it
     */
    public JSONObject wxBind(ApiRequest request) {
        JSONObject user = AppTables.user(store, request);
        if (user == null) return Envelope.fail("请先登录！");
        String wxAccount = wxAccount(request);
        if (wxAccount == null) return Envelope.fail("微信授权失败！");
        JSONObject bound = byWxAccount(wxAccount);
        if (bound != null && bound != user) return Envelope.fail("该微信已绑定其他账号！");
        user.put("userWxAccount", wxAccount);
        return Envelope.ok("绑定成功！", tables.userJson(user));
    }

    /**
     * authorCode → the job seeker bound to its WeChat account
     */
    public JSONObject wxLogin(ApiRequest request) {
        String wxAccount = wxAccount(request);
        JSONObject user = wxAccount == null ? null : byWxAccount(wxAccount);
        if (user == null) return Envelope.fail("该微信未绑定账号，请先使用手机号登录！");
        return Envelope.ok("登录成功！", tables.userJson(user));
    }

    /**
     * The WeChat account an auth code stands for (WeChat's servers are not reached: the code
     * names it)
     */
    private static String wxAccount(ApiRequest request) {
        String code = request.param("authorCode");
        return StringUtils.isEmpty(code) ? null : "wx_" + code;
    }

    private JSONObject byWxAccount(String wxAccount) {
        for (JSONObject account : store.accounts.values()) {
            if (wxAccount.equals(account.getString("userWxAccount"))) return account;
        }
        return null;
    }
}
