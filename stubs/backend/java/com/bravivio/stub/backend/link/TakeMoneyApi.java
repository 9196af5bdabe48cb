package com.bravivio.stub.backend.link;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

import org.apache.commons.lang3.StringUtils;

/**
 * Balance in and out ("mobile/link/takemoney/…"): withdrawals (with the pay password, at least 1元, at most
 * the balance) and top-ups credited from a paid "AliCZ"/"WxCZ" order.
 */
public class TakeMoneyApi {

    private static final String[] TAKE_TYPES = {"支付宝", "微信", "银行卡"};

    private final Store store;

    private final LinkTables tables;

    private final PayApi payApi;

    TakeMoneyApi(Store store, LinkTables tables, PayApi payApi) {
        this.store = store;
        this.tables = tables;
        this.payApi = payApi;
    }

    /**
     * "addTakeMoney" {takeType (0 支付宝, 1 微信, 2 银行卡), takeMoney, aliUserId | wxOpenId | bankName and
     * bankCard, payPassword}: takes the money from the balance and records the withdrawal for review.
     */
    public JSONObject addTakeMoney(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        if (code == null || !store.accounts.containsKey(code)) {
            return Envelope.fail("请先登录！");
        }
        int takeType = LinkTables.intParam(request.param("takeType"), -1);
        double money = LinkTables.money(request.param("takeMoney"));
        boolean hasAccount = takeType == 0 ? StringUtils.isNotEmpty(request.param("aliUserId"))
                : takeType == 1 ? StringUtils.isNotEmpty(request.param("wxOpenId"))
                : takeType == 2 && StringUtils.isNoneEmpty(request.param("bankName"), request.param("bankCard"));
        if (!hasAccount) {
            return Envelope.fail("请填写提现账户！");
        }
        if (money < 1) {
            return Envelope.fail("提现金额最少1元！");
        }
        synchronized (tables) {
            String refused = tables.checkPayPassword(code, request.param("payPassword"));
            if (refused != null) {
                return Envelope.fail(refused);
            }
            if (money > tables.wallet(code).getDoubleValue("balance")) {
                return Envelope.fail("您的余额不足！");
            }
            tables.addBalance(code, -money);
            JSONObject take = new JSONObject();
            take.put("takeId", (int) store.nextId());
            take.put("takeType", takeType);
            take.put("takeTypeStr", TAKE_TYPES[takeType]);
            take.put("takeMoney", money);
            take.put("takeState", 0);
            take.put("takeStateStr", "审核中");
            take.put("takeDateTime", LinkTables.now());
            take.put("aliUserId", request.param("aliUserId"));
            take.put("wxOpenId", request.param("wxOpenId"));
            take.put("bankName", request.param("bankName"));
            take.put("bankCard", request.param("bankCard"));
            take.put("userCode", code);
            tables.takeMoneys.add(take);
            return Envelope.ok("提现申请已提交，请等待审核！", take);
        }
    }

    /**
     * "payInMoney" {money}: credits the balance from the caller's paid, not yet credited top-up order of
     * that amount.
     */
    public JSONObject payInMoney(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        double money = LinkTables.money(request.param("money"));
        synchronized (tables) {
            if (code != null) {
                for (JSONObject order : tables.orders.values()) {
                    if (payApi.paidOrder(code, order.getString("orderCode"), "AliCZ", "WxCZ") != null && order.getDoubleValue("orderMoney") == money) {
                        order.put("used", true);
                        tables.addBalance(code, money);
                        return Envelope.ok("充值成功", null);
                    }
                }
            }
            return Envelope.fail("未找到已支付的充值订单！");
        }
    }

    /**
     * "showConfig": the withdrawal notes shown under the form (takeInfo).
     */
    public JSONObject showConfig(ApiRequest request) {
        JSONObject data = new JSONObject();
        data.put("takeInfo", "提现金额最少1元，提交后1-3个工作日内到账。");
        return Envelope.ok(data);
    }
}
