package com.bravivio.stub.backend.link;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Store;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The link module's tables (LRequestHelper and the pay URLs): wallets, orders, red packets, transfers,
 * withdrawals, and what the outside platforms hand the backend (WeChat/Alipay authorization codes,
 * third-party apps registered for open authorization).
 * Money moves only inside these tables and only when a request is accepted. Rows are the JSON the app reads.
 * Handlers change the tables while holding this object's lock.
 */
public class LinkTables {

    /** Order states */
    public static final int ORDER_UNPAID = 0;
    public static final int ORDER_PAID = 1;
    public static final int ORDER_CLOSED = 2;

    /** Pay types, as the app numbers them (LConstant.AppPayTypeEnum) */
    public static final int PAY_ALI = 0;
    public static final int PAY_WX = 1;
    public static final int PAY_BALANCE = 2;

    /** The merchant's settings at WeChat Pay and Alipay */
    public String wxAppId = "WX_APP_ID_PLACEHOLDER";
    public String wxPartnerId = "WX_PARTNER_ID_PLACEHOLDER";
    public String wxPayKey = "WX_PAY_KEY_PLACEHOLDER";
    public String aliAppId = "ALI_APP_ID_PLACEHOLDER";
    public String aliPid = "ALI_PID_PLACEHOLDER";

    /**
     * Wallet per account code: balance (元) and payPassword (lower-case hex MD5, as the app sends it; null until set).
     */
    public final Map<String, JSONObject> wallets = new ConcurrentHashMap<>();

    /**
     * Orders by orderCode: orderCode, orderPrefix, orderTitle, orderMoney, orderData, orderState, payType,
     * userCode (owner), prepayId (WeChat), used (spent on a red packet, transfer or top-up).
     */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    /** Red packets by redId (RedEntity fields), with shares: the amounts still to take, in order */
    public final Map<Integer, JSONObject> reds = new ConcurrentHashMap<>();

    /** Takes of red packets: redId, userCode, userNickName, userHeadImg, takeDateTime, takeMoney */
    public final List<JSONObject> redTakes = new ArrayList<>();

    /** Transfers by forwardId (EForwardMoneyEntity / ForwardMoneyEntity fields) */
    public final Map<Integer, JSONObject> transfers = new ConcurrentHashMap<>();

    /** Withdrawals (TakeMoneyEntity fields) */
    public final List<JSONObject> takeMoneys = new ArrayList<>();

    /**
     * WeChat authorization codes WeChat has issued, with the WeChat user each stands for (openid,
     * nickname, headimgurl, unionid…); a code is good for one exchange.
     */
    public final Map<String, JSONObject> wxAuthCodes = new ConcurrentHashMap<>();

    /** Alipay authorization codes Alipay has issued, with the Alipay user (user_id, nick_name, avatar…) */
    public final Map<String, JSONObject> aliAuthCodes = new ConcurrentHashMap<>();

    /** QQ users that have logged in, by openid */
    public final Map<String, JSONObject> qqUsers = new ConcurrentHashMap<>();

    /**
     * Third-party apps registered for open authorization, by appId: appSecret, appPackageName,
     * appMD5 (hex MD5 of the signing certificate), appName, appLogo (relative path).
     */
    public final Map<String, JSONObject> openApps = new ConcurrentHashMap<>();

    /**
     * The caller's wallet, created empty.
     */
    JSONObject wallet(String code) {
        return wallets.computeIfAbsent(code, key -> {
            JSONObject wallet = new JSONObject();
            wallet.put("balance", 0D);
            return wallet;
        });
    }

    /**
     * Adds (or, negative, takes) money to the account's balance.
     */
    void addBalance(String code, double money) {
        JSONObject wallet = wallet(code);
        wallet.put("balance", round(wallet.getDoubleValue("balance") + money));
    }

    /**
     * Checks the pay password the app sent (MD5) against the account's.
     *
     * @return why it is refused, or null when it matches
     */
    String checkPayPassword(String code, String payPassword) {
        String stored = wallet(code).getString("payPassword");
        if (stored == null) {
            return "请先设置支付密码！";
        }
        return stored.equalsIgnoreCase(StringUtils.defaultString(payPassword)) ? null : "支付密码错误！";
    }

    /**
     * The code of the account making the request (its final params), or null when nobody is logged in.
     */
    static String callerCode(ApiRequest request) {
        String code = request.param("userCode");
        return StringUtils.isNotEmpty(code) ? code : StringUtils.trimToNull(request.param("recruiterCode"));
    }

    /**
     * The account making the request, or null.
     */
    static JSONObject caller(Store store, ApiRequest request) {
        String code = callerCode(request);
        return code == null ? null : store.accounts.get(code);
    }

    /** The account's code (job seeker or recruiter) */
    static String code(JSONObject account) {
        return account.containsKey("userCode") ? account.getString("userCode") : account.getString("recruiterCode");
    }

    static int id(JSONObject account) {
        return account.containsKey("userCode") ? account.getIntValue("userId") : account.getIntValue("recruiterId");
    }

    static String nickName(JSONObject account) {
        return account.containsKey("userCode") ? account.getString("userName") : account.getString("recruiterName");
    }

    static String headImg(JSONObject account) {
        return account.containsKey("userCode") ? account.getString("userHeadImg") : account.getString("recruiterHeadImg");
    }

    /** A money amount rounded to the fen */
    static double round(double money) {
        return BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A money parameter, or 0 when absent or not a number */
    static double money(String value) {
        try {
            return round(Double.parseDouble(value));
        } catch (NullPointerException | NumberFormatException e) {
            return 0D;
        }
    }

    /** A number parameter (a coordinate), or null */
    static Double number(String value) {
        try {
            return Double.valueOf(value);
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    static int intParam(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    static long millis(String dateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(dateTime).getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Lower-case hex MD5 of the UTF-8 text */
    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "k1=v1&k2=v2…" with URL-encoded values, in the map's order */
    static String query(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            try {
                query.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query.toString();
    }

    /** One page (from 1, 20 rows) of a list */
    static <T> List<T> page(List<T> rows, String page) {
        int from = (Math.max(intParam(page, 1), 1) - 1) * 20;
        return from >= rows.size() ? new ArrayList<T>() : new ArrayList<>(rows.subList(from, Math.min(from + 20, rows.size())));
    }
}
