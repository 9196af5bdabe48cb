package com.bravivio.stub.backend.link;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

/**
 * Transfers ("mobile/link/forward/…"): paid by the sender's "FR" order, held until the receiver confirms
 * (the money then goes to the receiver's balance); after a day unconfirmed, it goes back to the sender.
 */
public class ForwardApi {

    /** An unconfirmed transfer expires after this time */
    private static final long EXPIRY_MILLIS = 24L * 60 * 60 * 1000;

    private final Store store;

    private final LinkTables tables;

    private final PayApi payApi;

    ForwardApi(Store store, LinkTables tables, PayApi payApi) {
        this.store = store;
        this.tables = tables;
        this.payApi = payApi;
    }

    /**
     * "forwardMoney" {forwardMoney, orderCode, targetUserCode, forwardDetails}: a transfer of the caller's
     * paid "FR" order of that amount to another account.
     */
    public JSONObject forwardMoney(ApiRequest request) {
        JSONObject caller = LinkTables.caller(store, request);
        if (caller == null) {
            return Envelope.fail("请先登录！");
        }
        String targetCode = request.param("targetUserCode");
        JSONObject target = targetCode == null ? null : store.accounts.get(targetCode);
        if (target == null) {
            return Envelope.fail("收款人不存在！");
        }
        if (targetCode.equals(LinkTables.code(caller))) {
            return Envelope.fail("不能转账给自己！");
        }
        synchronized (tables) {
            JSONObject order = payApi.paidOrder(LinkTables.code(caller), request.param("orderCode"), "FR");
            if (order == null) {
                return Envelope.fail("转账订单未支付！");
            }
            if (order.getDoubleValue("orderMoney") != LinkTables.money(request.param("forwardMoney"))) {
                return Envelope.fail("转账金额与订单金额不符！");
            }
            order.put("used", true);
            JSONObject transfer = new JSONObject();
            transfer.put("forwardId", (int) store.nextId());
            transfer.put("forwardMoney", order.getDoubleValue("orderMoney"));
            transfer.put("forwardState", 0);
            transfer.put("forwardDetails", request.param("forwardDetails"));
            transfer.put("forwardDateTime", LinkTables.now());
            transfer.put("orderCode", order.getString("orderCode"));
            transfer.put("userId", LinkTables.id(caller));
            transfer.put("userCode", LinkTables.code(caller));
            transfer.put("userNickName", LinkTables.nickName(caller));
            transfer.put("targetUserId", LinkTables.id(target));
            transfer.put("targetUserCode", targetCode);
            transfer.put("targetUserNickName", LinkTables.nickName(target));
            tables.transfers.put(transfer.getInteger("forwardId"), transfer);
            return Envelope.ok("转账成功", transfer);
        }
    }

    /**
     * "showForwardDetails" {forwardId}: the transfer, for its sender or receiver.
     */
    public JSONObject showForwardDetails(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        synchronized (tables) {
            JSONObject transfer = transfer(request.param("forwardId"), code);
            return transfer == null ? Envelope.fail("转账不存在！") : Envelope.ok(transfer);
        }
    }

    /**
     * "takeForwardMoney" {forwardId}: the receiver confirms; the money goes to the receiver's balance.
     */
    public JSONObject takeForwardMoney(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        synchronized (tables) {
            JSONObject transfer = transfer(request.param("forwardId"), code);
            if (transfer == null) {
                return Envelope.fail("转账不存在！");
            }
            if (!code.equals(transfer.getString("targetUserCode"))) {
                return Envelope.fail("只有收款人可以确认收款！");
            }
            if (transfer.getIntValue("forwardState") == 1) {
                return Envelope.fail("您已收款！");
            }
            if (transfer.getIntValue("forwardState") == 2) {
                return Envelope.fail("转账已过期！");
            }
            tables.addBalance(code, transfer.getDoubleValue("forwardMoney"));
            transfer.put("forwardState", 1);
            transfer.put("forwardUpdateTime", LinkTables.now());
            return Envelope.ok("收款成功", null);
        }
    }

    /**
     * "mobile/link/user/showUserInfo" {userCode}: that account's nickname and head image.
     */
    public JSONObject showUserInfo(ApiRequest request) {
        JSONObject account = request.param("userCode") == null ? null : store.accounts.get(request.param("userCode"));
        if (account == null) {
            return Envelope.fail("用户不存在！");
        }
        JSONObject data = new JSONObject();
        data.put("userCode", request.param("userCode"));
        data.put("userNickName", LinkTables.nickName(account));
        data.put("userHeadImg", LinkTables.headImg(account));
        return Envelope.ok(data);
    }

    /**
     * The transfer if the account sent or receives it, expired (money back to the sender) if its day
     * is over; null otherwise.
     */
    private JSONObject transfer(String forwardId, String code) {
        JSONObject transfer = tables.transfers.get(LinkTables.intParam(forwardId, -1));
        if (transfer == null || code == null || !(code.equals(transfer.getString("userCode")) || code.equals(transfer.getString("targetUserCode")))) {
            return null;
        }
        if (transfer.getIntValue("forwardState") == 0 && System.currentTimeMillis() - LinkTables.millis(transfer.getString("forwardDateTime")) >= EXPIRY_MILLIS) {
            tables.addBalance(transfer.getString("userCode"), transfer.getDoubleValue("forwardMoney"));
            transfer.put("forwardState", 2);
            transfer.put("forwardUpdateTime", LinkTables.now());
        }
        return transfer;
    }
}
