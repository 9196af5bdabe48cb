/*
 * Builds the server addresses for red packets, user info, article forwarding, withdrawals, social
 * login, app authorization, balance payment and payment orders, and sends each request as a POST
 * through the OKHttpUtils singleton. Each request method fills a HashMap of form fields, or passes
 * an entity object whole, then hands the caller's SimpleHttpCallBack straight to post. Nothing is
 * returned, so results arrive only through that callback. Every address is a relative path
 * appended to the shared static mainUrl. The paths start without a separator, so mainUrl must hold
 * the base address with a trailing one before requests go out.
 */
package com.bravivio.base.link.server;

import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.MultiData;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.link.entity.AliUserEntity;
import com.bravivio.base.link.entity.AuthorizationEntity;
import com.bravivio.base.link.entity.ForwardMoneyEntity;
import com.bravivio.base.link.entity.LOrderEntity;
import com.bravivio.base.link.entity.QQUserEntity;
import com.bravivio.base.link.entity.RedRecordEntity;
import com.bravivio.base.link.entity.RedTakeEntity;
import com.bravivio.base.link.entity.TakeMoneyEntity;
import com.bravivio.base.link.entity.WXUserEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务接口辅助
 */
public class LRequestHelper {

    /**
     * Shared base address that every URL here starts with. The URL fields below copy its value
     * when the class initializes, so a later assignment reaches only the methods that concatenate
     * mainUrl at call time. The fields keep their value unless they are reassigned too. Example:
     * if mainUrl later becomes "B/", aliPayUrl() returns "B/pay/ali/app" while checkWxAuthorUrl
     * still holds "mobile/link/checkWxAuthor".
     */
    public static String mainUrl = "";




    /**
     * 获取微信授权信息地址
     */
    public static String checkWxAuthorUrl = mainUrl + "mobile/link/checkWxAuthor";

    /**
     * 获取支付宝授权信息地址
     */
    public static String checkAliAuthorUrl = mainUrl + "mobile/link/checkAliAuthor";


    /**
     * 获取支付宝本人信息地址
     */
    public static String checkAliAuthorInfoUrl = mainUrl + "mobile/link/doAliLogin";

    /**
     * 获取支付宝支付参数数据地址
     */
    public static String aliPayUrl() {
        // The concatenation runs at call time, so this address follows the current mainUrl, unlike
        // the field-based addresses.
        return mainUrl + "pay/ali/app";
    }


    /**
     * 获取微信支付参数数据地址
     */
    public static String wxPayUrl() {
        return mainUrl + "pay/wx/app";
    }

    /**
     * 微信支付地址
     */
    public static String doWxPayUrl = mainUrl + "mobile/pay/doWxPay";


    /**
     * 支付宝支付地址
     */
    public static String doAliPayUrl = mainUrl + "mobile/pay/doAliPay";



    /**
     * 记录页面地址
     */
    public static String showRecordPage(int userId) {
        // userId is appended as a query parameter. As an int it needs no encoding; userId 7 gives
        // "...showRecordPage?userId=7".
        return mainUrl + "mobile/link/record/showRecordPage?userId=" + userId;
    }


    /**
     * 红包功能
     */

    /**
     * 发送红包
     *
     * @param params   红包参数
     * @param callBack 回调
     */
    public static void addRed(Map<String, Object> params, SimpleHttpCallBack<RedEntity> callBack) {
        // The caller's params map is posted unchanged; this method adds no fields.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/addRed", params, callBack);
    }

    /**
     * 领取红包
     *
     * @param redId     红包ID
     * @param redAnswer 红包问题的回答（红包有问题时由服务器验证）
     * @param callBack  回调
     */
    public static void takeRed(int redId, String redAnswer, SimpleHttpCallBack<MultiData<String, RedEntity>> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("redId", redId);
        // redAnswer is put as given, null included, since HashMap allows null values.
        params.put("redAnswer", redAnswer);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/takeRed", params, callBack);
    }

    /**
     * 查看周围红包
     *
     * @param lat      纬度
     * @param lng      经度
     * @param callBack 回调
     */
    public static void showAroundRed(double lat, double lng, SimpleHttpCallBack<List<RedEntity>> callBack) {
        Map<String, Object> params = new HashMap<>();
        // The coordinates go under redLatitude and redLongitude. Both arguments are doubles, so
        // swapped arguments would still compile; lat must come first.
        params.put("redLatitude", lat);
        params.put("redLongitude", lng);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showRoundRed", params, callBack);
    }

    /**
     * 查看红包详情
     *
     * @param redId    红包ID
     * @param callBack 回调
     */
    public static void showRedDetails(Object redId, SimpleHttpCallBack<RedEntity> callBack) {
        Map<String, Object> params = new HashMap<>();
        // redId is typed Object, so whatever value the caller holds, number or string, is posted
        // as is.
        params.put("redId", redId);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showRedDetails", params, callBack);
    }

    /**
     * 查看红包记录
     *
     * @param page     页码
     * @param callBack 回调
     */
    public static void showRedRecord(int page, int type, String date, SimpleHttpCallBack<List<RedEntity>> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("page", page);
        // The date string is sent under the key "year", not "date".
        params.put("year", date);
        // This call, showTakeRed and showConfig use the post overload with two extra true flags.
        // The other requests use the three-argument form.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showRedRecord", params, callBack, true, true);
    }


    /**
     * 查看红包领取记录
     *
     * @param page     页码
     * @param redId    红包ID
     * @param callBack 回调
     */
    public static void showTakeRed(int page, int redId, SimpleHttpCallBack<List<RedTakeEntity>> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("redId", redId);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showTakeRed", params, callBack, true, true);
    }

    /**
     * 查看我的红包数量
     *
     * @param type        类型
     * @param callBack    回调
     */
    public static void showCountRed(int type, SimpleHttpCallBack<MultiData<List<RedRecordEntity>, Map<String, Object>>> callBack) {
        Map<String, Object> params = new HashMap<>();
        // The response pairs a list of RedRecordEntity with a map, both delivered in one
        // MultiData.
        params.put("type", type);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showCountRed", params, callBack);
    }

    /**
     * 本人信息功能
     */

    /**
     * 查看用户信息
     *
     * @param userCode 用户Code
     * @param callBack 回调
     */
    public static void showUserInfo(String userCode, SimpleHttpCallBack<BaseEntity> callBack) {
        Map<String, Object> params = new HashMap<>();
        // userCode goes as given. The callback is typed only as BaseEntity.
        params.put("userCode", userCode);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/user/showUserInfo", params, callBack);
    }

    /**
     * 验证支付密码是否正确
     *
     * @param payPassword 支付密码
     * @param callBack    回调
     */
    public static void validatePayPassword(String payPassword, SimpleHttpCallBack<BaseEntity> callBack) {
        Map<String, Object> params = new HashMap<>();
        // The password passes through MD5Encrypt.MD5 before it goes into the map, so the raw text
        // is never placed in the posted fields. doBalancePay handles its password the same way.
        params.put("payPassword", MD5Encrypt.MD5(payPassword));
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/user/validatePayPassword", params, callBack);
    }


    /**
     * 转发文章功能
     */

    /**
     * 转发文章
     *
     * @param forwardEntity 文章实体
     * @param callBack      回调
     */
    public static void forwardMoney(ForwardMoneyEntity forwardEntity, SimpleHttpCallBack callBack) {
        // The whole ForwardMoneyEntity is passed in place of a map. addTakeMoney and checkQqAuthor
        // pass their entities the same way.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/forward/forwardMoney", forwardEntity, callBack);
    }

    /**
     * 查看转发文章详情
     *
     * @param forwardId 转发文章ID
     * @param callBack  回调
     */
    public static void showForwardDetails(int forwardId, SimpleHttpCallBack<ForwardMoneyEntity> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("forwardId", forwardId);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/forward/showForwardDetails", params, callBack);
    }

    /**
     * 领取转发赚钱
     *
     * @param forwardId 转发文章ID
     * @param callBack  回调
     */
    public static void takeForwardMoney(int forwardId, SimpleHttpCallBack callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("forwardId", forwardId);
        // Sends the same single forwardId field as showForwardDetails, but to the take endpoint.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/forward/takeForwardMoney", params, callBack);
    }

    /**
     * 提现功能
     */

    /**
     * 提现
     *
     * @param entity   提现实体
     * @param callBack 回调
     */
    public static void addTakeMoney(TakeMoneyEntity entity, SimpleHttpCallBack callBack) {
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/takemoney/addTakeMoney", entity, callBack);
    }

    /**
     * 充值
     *
     * @param money    充值金额
     * @param callBack 回调
     */
    public static void addPayInMoney(double money, SimpleHttpCallBack callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("money", money);
        // No client-side check is made on money: zero or negative values are posted as given.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/takemoney/payInMoney", params, callBack);
    }

    /**
     * 获取插件配置
     *
     * @param callBack 回调
     */
    public static void showConfig(SimpleHttpCallBack<BaseEntity> callBack) {
        Map<String, Object> params = new HashMap<>();
        // An empty map is still passed, so the request carries no form fields.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/takemoney/showConfig", params, callBack, true, true);
    }


    /**
     * 社会化组件功能
     */

    /**
     * 微信登录验证
     *
     * @param code     微信授权验证码
     * @param callBack 回调
     */
    public static void checkWxAuthor(String code, SimpleHttpCallBack<WXUserEntity> callBack) {
        // When checkWxAuthorUrl is empty, the method returns at once and the callback is never
        // invoked. A caller waiting on that callback then gets neither a result nor an error.
        if (StringUtils.isEmpty(checkWxAuthorUrl)) return;
        Map<String, Object> params = new HashMap<>();
        // Double quotes are stripped from the code first, so "\"a1b2\"" becomes "a1b2". A null
        // code throws NullPointerException before any request is made.
        params.put("auth_code", code.replace("\"", ""));
        OKHttpUtils.getInstance().post(checkWxAuthorUrl, params, callBack);
    }

    /**
     * 支付宝登录验证
     *
     * @param code     支付宝授权验证码
     * @param callBack 回调
     */
    public static void checkAliAuthor(String code, SimpleHttpCallBack<AliUserEntity> callBack) {
        Map<String, Object> params = new HashMap<>();
        // Strips quotes the same way as checkWxAuthor, but has no empty-URL guard before posting.
        params.put("auth_code", code.replace("\"", ""));
        OKHttpUtils.getInstance().post(checkAliAuthorUrl, params, callBack);
    }


    /**
     * 支付宝用户登录信息
     *
     * @param infoCallBack 回调
     */
    public static void doAliLogin(SimpleHttpCallBack<String> infoCallBack) {
        HashMap<String, Object> params = new HashMap<>();
        // Posts an empty map to the field address. The callback receives the reply as a String.
        OKHttpUtils.getInstance().post(checkAliAuthorInfoUrl, params, infoCallBack);
    }

    /**
     * 验证QQ登录信息
     *
     * @param qqUserEntity QQ认证信息
     * @param callBack     回调
     */
    public static void checkQqAuthor(QQUserEntity qqUserEntity, SimpleHttpCallBack<QQUserEntity> callBack) {
        // The QQ entity is posted whole, and the callback is typed to return a QQUserEntity.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/checkQqAuthor", qqUserEntity, callBack);
    }

    /**
     * 授权验证功能
     */

    /**
     * 应用授权验证
     *
     * @param appId          授权ID
     * @param appSecret      授权密钥
     * @param appPackageName 应用包名
     * @param appMD5         应用MD5值
     * @param callBack       回调
     */
    public static void checkApp(String appId, String appSecret, String appPackageName, String appMD5, SimpleHttpCallBack<AuthorizationEntity> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("appSecret", appSecret);
        params.put("appPackageName", appPackageName);
        params.put("appMD5", appMD5);
        // The timestamp is read once and used both as a field and inside the signature, so the two
        // values always agree.
        long appTimestamp = System.currentTimeMillis();
        params.put("appTimestamp", appTimestamp);
        // The signature hashes the four values and the timestamp joined with no separators. For
        // example, appId "a", appSecret "s", package "p", appMD5 "m" and timestamp 1000 give the
        // MD5 of "aspm1000". A null argument joins as the text "null".
        String appSign = MD5Encrypt.MD5(appId + appSecret + appPackageName + appMD5 + appTimestamp);
        params.put("appSign", appSign);
        // appType is fixed at 0 for every call.
        params.put("appType", 0);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/app/checkApp", params, callBack);
    }


    /**
     * 余额支付功能
     */

    /**
     * 获取账户余额
     *
     * @param callBack 回调
     */
    public static void checkBalance(SimpleHttpCallBack<LOrderEntity> callBack) {
        HashMap<String, Object> params = new HashMap<>();
        // The form is empty, and the balance comes back typed as an LOrderEntity.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/pay/checkBalance", params, callBack);
    }

    /**
     * 余额支付
     *
     * @param password     密码
     * @param orderCode    订单号
     * @param orderTitle   订单标题
     * @param orderMoney   订单金额
     * @param infoCallBack 回调
     */
    public static void doBalancePay(String password, String orderCode, String orderTitle, double orderMoney, SimpleHttpCallBack infoCallBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderCode", orderCode);
        params.put("orderTitle", orderTitle);
        params.put("orderMoney", orderMoney);
        // Only the password is hashed; the order code, title and money go as given.
        params.put("payPassword", MD5Encrypt.MD5(password));
        OKHttpUtils.getInstance().post(mainUrl + "mobile/pay/doBalancePay", params, infoCallBack);
    }



    /**
     * 微信支付
     *
     * @param orderCode    订单号
     * @param orderTitle   订单标题
     * @param orderMoney   订单金额
     * @param infoCallBack 回调
     */
    public static void doWxPay(String orderCode, String orderTitle, double orderMoney, SimpleHttpCallBack<Map<String, String>> infoCallBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderCode", orderCode);
        params.put("orderTitle", orderTitle);
        params.put("orderMoney", orderMoney);
        // Posts to the doWxPayUrl field, captured from mainUrl at class initialization unless
        // reassigned, and not to wxPayUrl(). The callback receives the result as a string map.
        OKHttpUtils.getInstance().post(doWxPayUrl, params, infoCallBack);
    }

    /**
     * 支付宝支付
     *
     * @param orderCode    订单号
     * @param orderTitle   订单标题
     * @param orderMoney   订单金额
     * @param infoCallBack 回调
     */
    public static void doAliPay(String orderCode, String orderTitle, double orderMoney, SimpleHttpCallBack<String> infoCallBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderCode", orderCode);
        params.put("orderTitle", orderTitle);
        params.put("orderMoney", orderMoney);
        // Also uses a field address, doAliPayUrl. The result arrives as a single String.
        OKHttpUtils.getInstance().post(doAliPayUrl, params, infoCallBack);
    }



    /**
     * 添加交易订单
     *
     * @param orderPrefix  订单标识
     * @param orderTitle   订单标题
     * @param orderMoney   订单金额
     * @param infoCallBack 回调
     */
    public static void addPayOrder(String orderPrefix, String orderTitle, double orderMoney, SimpleHttpCallBack<LOrderEntity> infoCallBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderMoney", orderMoney);
        params.put("orderTitle", orderTitle);
        // orderPrefix, title and money are sent as given. The callback is typed for an
        // LOrderEntity, whose order code the update call below takes.
        params.put("orderPrefix", orderPrefix);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/pay/order/addOrder", params, infoCallBack);
    }

    /**
     * 更新交易订单
     *
     * @param orderCode    订单号
     * @param payType      支付方式
     * @param orderState   订单状态
     * @param infoCallBack 回调
     */
    public static void updatePayOrder(String orderCode, int payType, int orderState, SimpleHttpCallBack infoCallBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderCode", orderCode);
        params.put("payType", payType);
        // payType and orderState are posted as plain ints with no range check here.
        params.put("orderState", orderState);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/pay/order/updateOrder", params, infoCallBack);
    }
}
