package com.bravivio.stub.backend.link;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

import org.apache.commons.lang3.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

/**
 * Orders and their payment: order creation, balance and pay password, the parameters the app hands
 * to WeChat Pay / Alipay. No payment platform is here, so an order paid through WeChat or Alipay stays
 * unpaid (only a test sets its orderState); a balance payment is checked and made here.
 */
public class PayApi {

    private final Store store;

    private final LinkTables tables;

    PayApi(Store store, LinkTables tables) {
        this.store = store;
        this.tables = tables;
    }

    /**
     * "mobile/pay/order/addOrder" {orderPrefix, orderTitle, orderMoney}: a new unpaid order of the caller.
     */
    public JSONObject addOrder(ApiRequest request) {
        JSONObject caller = LinkTables.caller(store, request);
        if (caller == null) {
            return Envelope.fail("请先登录！");
        }
        JSONObject order = createOrder(caller, request);
        if (order == null) {
            return Envelope.fail("订单金额错误！");
        }
        return Envelope.ok("下单成功", orderView(order));
    }

    /**
     * "mobile/pay/checkBalance": the caller's balance and head image.
     */
    public JSONObject checkBalance(ApiRequest request) {
        JSONObject caller = LinkTables.caller(store, request);
        if (caller == null) {
            return Envelope.fail("请先登录！");
        }
        JSONObject data = new JSONObject();
        data.put("balance", tables.wallet(LinkTables.code(caller)).getDoubleValue("balance"));
        data.put("userHeadImg", LinkTables.headImg(caller));
        return Envelope.ok(data);
    }

    /**
     * "mobile/link/user/validatePayPassword" {payPassword}: whether the pay password is the caller's.
     */
    public JSONObject validatePayPassword(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        if (code == null) {
            return Envelope.fail("请先登录！");
        }
        synchronized (tables) {
            String refused = tables.checkPayPassword(code, request.param("payPassword"));
            return refused == null ? Envelope.ok("验证成功", null) : passwordRefused(refused);
        }
    }

    /**
     * "mobile/pay/doBalancePay" {orderCode, payPassword}: pays the caller's unpaid order from the balance,
     * the order's own amount.
     */
    public JSONObject doBalancePay(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        if (code == null) {
            return Envelope.fail("请先登录！");
        }
        synchronized (tables) {
            JSONObject order = unpaidOrder(code, request.param("orderCode"));
            if (order == null) {
                return Envelope.fail("订单不存在或已支付！");
            }
            String refused = tables.checkPayPassword(code, request.param("payPassword"));
            if (refused != null) {
                return passwordRefused(refused);
            }
            double money = order.getDoubleValue("orderMoney");
            if (tables.wallet(code).getDoubleValue("balance") < money) {
                return Envelope.fail("余额不足！");
            }
            tables.addBalance(code, -money);
            order.put("orderState", LinkTables.ORDER_PAID);
            order.put("payType", LinkTables.PAY_BALANCE);
            return Envelope.ok("支付成功", null);
        }
    }

    /**
     * "mobile/pay/doWxPay" {orderCode}: the PayReq parameters of the caller's unpaid order.
     */
    public JSONObject doWxPay(ApiRequest request) {
        return payUnpaidOrder(request, this::wxPayParams);
    }

    /**
     * "mobile/pay/doAliPay" {orderCode}: the order string of the caller's unpaid order for the Alipay SDK.
     */
    public JSONObject doAliPay(ApiRequest request) {
        return payUnpaidOrder(request, this::aliOrderInfo);
    }

    /**
     * What a pay platform needs for the caller's unpaid order "orderCode".
     */
    private JSONObject payUnpaidOrder(ApiRequest request, Function<JSONObject, Object> payData) {
        String code = LinkTables.callerCode(request);
        synchronized (tables) {
            JSONObject order = code == null ? null : unpaidOrder(code, request.param("orderCode"));
            if (order == null) {
                return Envelope.fail("订单不存在或已支付！");
            }
            return Envelope.ok(payData.apply(order));
        }
    }

    /**
     * "pay/wx/app" {orderPrefix, orderTitle, orderMoney, orderData}: a new order and its PayReq
     * parameters: {wx, order}.
     */
    public JSONObject wxApp(ApiRequest request) {
        JSONObject caller = LinkTables.caller(store, request);
        if (caller == null) {
            return Envelope.fail("请先登录！");
        }
        JSONObject order = createOrder(caller, request);
        if (order == null) {
            return Envelope.fail("订单金额错误！");
        }
        JSONObject data = new JSONObject();
        synchronized (tables) {
            data.put("wx", wxPayParams(order));
        }
        data.put("order", orderView(order));
        return Envelope.ok(data);
    }

    /**
     * "pay/ali/app" {orderPrefix, orderTitle, orderMoney, orderData}: a new order and its Alipay order
     * string: {url, order}.
     */
    public JSONObject aliApp(ApiRequest request) {
        JSONObject caller = LinkTables.caller(store, request);
        if (caller == null) {
            return Envelope.fail("请先登录！");
        }
        JSONObject order = createOrder(caller, request);
        if (order == null) {
            return Envelope.fail("订单金额错误！");
        }
        JSONObject data = new JSONObject();
        data.put("url", aliOrderInfo(order));
        data.put("order", orderView(order));
        return Envelope.ok(data);
    }

    /**
     * "mobile/pay/order/updateOrder" {orderCode, orderState}: the caller may close an unpaid order;
     * paid comes only from the payment platform.
     */
    public JSONObject updateOrder(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        synchronized (tables) {
            JSONObject order = code == null ? null : unpaidOrder(code, request.param("orderCode"));
            if (order == null) {
                return Envelope.fail("订单不存在或已支付！");
            }
            if (LinkTables.intParam(request.param("orderState"), -1) != LinkTables.ORDER_CLOSED) {
                return Envelope.fail("订单的支付状态以支付平台的通知为准！");
            }
            order.put("orderState", LinkTables.ORDER_CLOSED);
            return Envelope.ok("订单已关闭", null);
        }
    }

    /**
     * A paid order of the caller with this prefix, not yet spent; null if there is none.
     */
    JSONObject paidOrder(String code, String orderCode, String... prefixes) {
        JSONObject order = orderCode == null ? null : tables.orders.get(orderCode);
        if (order == null || !code.equals(order.getString("userCode")) || order.getIntValue("orderState") != LinkTables.ORDER_PAID
                || order.getBooleanValue("used") || !StringUtils.equalsAny(order.getString("orderPrefix"), prefixes)) {
            return null;
        }
        return order;
    }

    private JSONObject unpaidOrder(String code, String orderCode) {
        JSONObject order = orderCode == null ? null : tables.orders.get(orderCode);
        if (order == null || !code.equals(order.getString("userCode")) || order.getIntValue("orderState") != LinkTables.ORDER_UNPAID) {
            return null;
        }
        return order;
    }

    /**
     * A new unpaid order of the account; null when the amount is not positive.
     */
    private JSONObject createOrder(JSONObject caller, ApiRequest request) {
        double money = LinkTables.money(request.param("orderMoney"));
        if (money <= 0) {
            return null;
        }
        String prefix = StringUtils.defaultString(request.param("orderPrefix"));
        JSONObject order = new JSONObject();
        order.put("orderCode", prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) + store.nextId());
        order.put("orderPrefix", prefix);
        order.put("orderTitle", request.param("orderTitle"));
        order.put("orderMoney", money);
        order.put("orderData", request.param("orderData"));
        order.put("orderState", LinkTables.ORDER_UNPAID);
        order.put("userCode", LinkTables.code(caller));
        tables.orders.put(order.getString("orderCode"), order);
        return order;
    }

    private static JSONObject orderView(JSONObject order) {
        JSONObject view = new JSONObject();
        for (String key : new String[]{"orderCode", "orderTitle", "orderMoney", "orderData", "orderState"}) {
            view.put(key, order.get(key));
        }
        return view;
    }

    /**
     * WeChat Pay's APP parameters (PayReq): a prepay id for the order, signed with the merchant key.
     */
    private Map<String, String> wxPayParams(JSONObject order) {
        if (order.getString("prepayId") == null) {
            order.put("prepayId", "wx" + UUID.randomUUID().toString().replace("-", ""));
        }
        Map<String, String> params = new TreeMap<>();
        params.put("appid", tables.wxAppId);
        params.put("partnerid", tables.wxPartnerId);
        params.put("prepayid", order.getString("prepayId"));
        params.put("package", "Sign=WXPay");
        params.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        params.put("sign", LinkTables.md5Hex(text.append("key=").append(tables.wxPayKey).toString()).toUpperCase(Locale.ROOT));
        return params;
    }

    /**
     * Alipay's APP order string (alipay.trade.app.pay). Not signed: the merchant's private key is not
     * here, and only the Alipay app checks the signature.
     */
    private String aliOrderInfo(JSONObject order) {
        JSONObject bizContent = new JSONObject(true);
        bizContent.put("out_trade_no", order.getString("orderCode"));
        bizContent.put("total_amount", String.format(Locale.ROOT, "%.2f", order.getDoubleValue("orderMoney")));
        bizContent.put("subject", order.getString("orderTitle"));
        bizContent.put("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", tables.aliAppId);
        params.put("biz_content", bizContent.toJSONString());
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("timestamp", LinkTables.now());
        params.put("version", "1.0");
        return LinkTables.query(params);
    }

    /**
     * A refused pay password; data is the hint the pay dialog shows under the password.
     */
    private static JSONObject passwordRefused(String refused) {
        JSONObject answer = Envelope.fail(refused);
        answer.put("data", refused.equals("支付密码错误！") ? "支付密码错误，请重新输入" : refused);
        return answer;
    }
}
