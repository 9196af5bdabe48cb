package com.bravivio.stub.backend.link;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Red packets ("mobile/bravivio/red/…"): sent with a paid "RED" order, split into shares when sent
 * (equal, or random for 拼手气), taken once per account into the balance; after a day what is left goes
 * back to the sender.
 */
public class RedApi {

    /** A red packet not taken up within this time expires */
    private static final long EXPIRY_MILLIS = 24L * 60 * 60 * 1000;

    /** Nearby red packets are those within this distance, in metres */
    private static final double AROUND_METRES = 1000;

    private final Store store;

    private final LinkTables tables;

    private final PayApi payApi;

    private final Random random = new Random();

    RedApi(Store store, LinkTables tables, PayApi payApi) {
        this.store = store;
        this.tables = tables;
        this.payApi = payApi;
    }

    /**
     * "addRed" {orderCode, sendType, redMoney, redCount, redTitle, redType, [redAddress, redLatitude,
     * redLongitude], [redQuestion, redAnswer]}: a red packet paid by the caller's "RED" order of the same
     * amount; one with a question is taken only with its answer.
     */
    public JSONObject addRed(ApiRequest request) {
        JSONObject caller = LinkTables.caller(store, request);
        if (caller == null) {
            return Envelope.fail("请先登录！");
        }
        double redMoney = LinkTables.money(request.param("redMoney"));
        int redCount = LinkTables.intParam(request.param("redCount"), 0);
        if (redCount < 1 || redMoney / redCount < 0.01) {
            return Envelope.fail("单个红包金额不得少于0.01元！");
        }
        synchronized (tables) {
            JSONObject order = payApi.paidOrder(LinkTables.code(caller), request.param("orderCode"), "RED");
            if (order == null) {
                return Envelope.fail("红包订单未支付！");
            }
            if (order.getDoubleValue("orderMoney") != redMoney) {
                return Envelope.fail("红包金额与订单金额不符！");
            }
            order.put("used", true);
            int redType = LinkTables.intParam(request.param("redType"), 0);
            JSONObject red = new JSONObject();
            red.put("redId", (int) store.nextId());
            red.put("redType", redType);
            red.put("redTypeStr", redType == 1 ? "拼手气红包" : "普通红包");
            red.put("redState", 0);
            red.put("redStateStr", "待领取");
            red.put("sendType", LinkTables.intParam(request.param("sendType"), 0));
            red.put("redTitle", request.param("redTitle"));
            red.put("redQuestion", request.param("redQuestion"));
            red.put("redAnswer", request.param("redAnswer"));
            red.put("redMoney", redMoney);
            red.put("redCount", redCount);
            red.put("countTake", 0);
            red.put("redDateTime", LinkTables.now());
            red.put("userId", LinkTables.id(caller));
            red.put("userCode", LinkTables.code(caller));
            red.put("userNickName", LinkTables.nickName(caller));
            red.put("userHeadImg", LinkTables.headImg(caller));
            red.put("redAddress", request.param("redAddress"));
            red.put("redLatitude", LinkTables.number(request.param("redLatitude")));
            red.put("redLongitude", LinkTables.number(request.param("redLongitude")));
            red.put("shares", split(redMoney, redCount, redType == 1));
            tables.reds.put(red.getInteger("redId"), red);
            return Envelope.ok("发送成功", view(red, LinkTables.code(caller)));
        }
    }

    /**
     * "takeRed" {redId, redAnswer}: the caller takes the next share, if it answers the red packet's
     * question (when it has one). data is the amount taken ("0" when none was left), other the red
     * packet as the caller now sees it.
     */
    public JSONObject takeRed(ApiRequest request) {
        JSONObject caller = LinkTables.caller(store, request);
        if (caller == null) {
            return Envelope.fail("请先登录！");
        }
        String code = LinkTables.code(caller);
        synchronized (tables) {
            JSONObject red = red(request.param("redId"));
            if (red == null) {
                return Envelope.fail("红包不存在！");
            }
            if (takeOf(red, code) != null) {
                return Envelope.fail("您已领取过该红包！");
            }
            if (red.getIntValue("sendType") == 0 && code.equals(red.getString("userCode"))) {
                return Envelope.fail("不能领取自己发出的红包！");
            }
            if (red.getIntValue("redState") != 0) {
                JSONObject answer = Envelope.ok(red.getIntValue("redState") == 2 ? "红包已过期！" : "手慢了，红包已被领完！", "0");
                answer.put("other", view(red, code));
                return answer;
            }
            if (StringUtils.isNotEmpty(red.getString("redQuestion")) && !StringUtils.equals(red.getString("redAnswer"), request.param("redAnswer"))) {
                return Envelope.fail("回答错误！");
            }
            JSONArray shares = red.getJSONArray("shares");
            double money = shares.getDoubleValue(0);
            shares.remove(0);
            JSONObject take = new JSONObject();
            take.put("redId", red.getIntValue("redId"));
            take.put("userCode", code);
            take.put("userNickName", LinkTables.nickName(caller));
            take.put("userHeadImg", LinkTables.headImg(caller));
            take.put("takeDateTime", LinkTables.now());
            take.put("takeMoney", money);
            tables.redTakes.add(take);
            tables.addBalance(code, money);
            red.put("countTake", red.getIntValue("countTake") + 1);
            if (shares.isEmpty()) {
                red.put("redState", 1);
                red.put("redStateStr", "已领完");
            }
            JSONObject answer = Envelope.ok("领取成功", String.valueOf(money));
            answer.put("other", view(red, code));
            return answer;
        }
    }

    /**
     * "showRedDetails" {redId}: the red packet as the caller sees it (take, takeMoney: the caller's own).
     */
    public JSONObject showRedDetails(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        synchronized (tables) {
            JSONObject red = red(request.param("redId"));
            if (red == null) {
                return Envelope.fail("红包不存在！");
            }
            return Envelope.ok(view(red, code));
        }
    }

    /**
     * "showTakeRed" {page, redId}: who took the red packet; once it is over, the best share first.
     */
    public JSONObject showTakeRed(ApiRequest request) {
        synchronized (tables) {
            JSONObject red = red(request.param("redId"));
            if (red == null) {
                return Envelope.fail("红包不存在！");
            }
            List<JSONObject> rows = takesOf(red.getIntValue("redId"));
            if (red.getIntValue("redState") != 0) {
                rows.sort(Comparator.comparingDouble((JSONObject row) -> row.getDoubleValue("takeMoney")).reversed());
            } else {
                rows.sort(Comparator.comparing((JSONObject row) -> row.getString("takeDateTime")).reversed());
            }
            return Envelope.ok(LinkTables.page(rows, request.param("page")));
        }
    }

    /**
     * "showRedRecord" {type, page, year}: the caller's red packets of that year, newest first: type 0
     * those sent, type 1 those taken (sender's name, take time and amount).
     */
    public JSONObject showRedRecord(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        String year = StringUtils.defaultString(request.param("year"));
        List<JSONObject> rows = new ArrayList<>();
        synchronized (tables) {
            for (JSONObject row : records(code, request.param("type"))) {
                if (row.getString(dateKey(request.param("type"))).startsWith(year)) {
                    rows.add(row);
                }
            }
        }
        rows.sort(Comparator.comparing((JSONObject row) -> row.getString(dateKey(request.param("type")))).reversed());
        return Envelope.ok(LinkTables.page(rows, request.param("page")));
    }

    /**
     * "showCountRed" {type}: per year, newest first, how many red packets the caller sent (0) or took (1)
     * and their sum: [{doYear, doCount, doMoney}]; other: the caller's userNickName and userHeadImg.
     */
    public JSONObject showCountRed(ApiRequest request) {
        JSONObject caller = LinkTables.caller(store, request);
        if (caller == null) {
            return Envelope.fail("请先登录！");
        }
        String type = request.param("type");
        Map<String, JSONObject> years = new TreeMap<>(Comparator.reverseOrder());
        synchronized (tables) {
            for (JSONObject row : records(LinkTables.code(caller), type)) {
                JSONObject year = years.computeIfAbsent(row.getString(dateKey(type)).substring(0, 4), key -> {
                    JSONObject count = new JSONObject();
                    count.put("doYear", key);
                    count.put("doCount", 0);
                    count.put("doMoney", 0D);
                    return count;
                });
                year.put("doCount", year.getIntValue("doCount") + 1);
                year.put("doMoney", LinkTables.round(year.getDoubleValue("doMoney") + row.getDoubleValue("1".equals(type) ? "takeMoney" : "redMoney")));
            }
        }
        JSONObject user = new JSONObject();
        user.put("userNickName", LinkTables.nickName(caller));
        user.put("userHeadImg", LinkTables.headImg(caller));
        JSONObject answer = Envelope.ok(new ArrayList<>(years.values()));
        answer.put("other", user);
        return answer;
    }

    /**
     * "showRoundRed" {redLatitude, redLongitude}: nearby red packets (sendType 2) still to take.
     */
    public JSONObject showRoundRed(ApiRequest request) {
        String code = LinkTables.callerCode(request);
        Double lat = LinkTables.number(request.param("redLatitude"));
        Double lng = LinkTables.number(request.param("redLongitude"));
        if (lat == null || lng == null) {
            return Envelope.fail("定位失败！");
        }
        List<JSONObject> rows = new ArrayList<>();
        synchronized (tables) {
            for (JSONObject red : tables.reds.values()) {
                expire(red);
                if (red.getIntValue("sendType") == 2 && red.getIntValue("redState") == 0 && red.get("redLatitude") != null
                        && distance(lat, lng, red.getDoubleValue("redLatitude"), red.getDoubleValue("redLongitude")) <= AROUND_METRES) {
                    rows.add(view(red, code));
                }
            }
        }
        return Envelope.ok(rows);
    }

    /**
     * The red packet with this id, expired if its day is over; null if there is none.
     */
    private JSONObject red(String redId) {
        JSONObject red = tables.reds.get(LinkTables.intParam(redId, -1));
        if (red != null) {
            expire(red);
        }
        return red;
    }

    /**
     * Ends a red packet still open after a day: what is left goes back to the sender.
     */
    private void expire(JSONObject red) {
        if (red.getIntValue("redState") != 0 || System.currentTimeMillis() - LinkTables.millis(red.getString("redDateTime")) < EXPIRY_MILLIS) {
            return;
        }
        double left = 0;
        for (Object share : red.getJSONArray("shares")) {
            left += ((Number) share).doubleValue();
        }
        red.getJSONArray("shares").clear();
        tables.addBalance(red.getString("userCode"), LinkTables.round(left));
        red.put("redState", 2);
        red.put("redStateStr", "已过期");
    }

    /**
     * The red packet's fields (without the shares still to take, nor its question's answer) and, for
     * this account, whether it took it (take), how much (takeMoney) and who took it last (takeUserCode,
     * takeUserNickName).
     */
    private JSONObject view(JSONObject red, String code) {
        JSONObject view = (JSONObject) red.clone();
        view.remove("shares");
        view.remove("redAnswer");
        JSONObject own = code == null ? null : takeOf(red, code);
        view.put("take", own != null);
        view.put("takeMoney", own == null ? 0D : own.getDoubleValue("takeMoney"));
        view.put("takeDateTime", own == null ? null : own.getString("takeDateTime"));
        List<JSONObject> takes = takesOf(red.getIntValue("redId"));
        if (!takes.isEmpty()) {
            JSONObject last = own != null ? own : takes.get(takes.size() - 1);
            view.put("takeUserCode", last.getString("userCode"));
            view.put("takeUserNickName", last.getString("userNickName"));
        }
        return view;
    }

    private JSONObject takeOf(JSONObject red, String code) {
        for (JSONObject take : takesOf(red.getIntValue("redId"))) {
            if (code.equals(take.getString("userCode"))) {
                return take;
            }
        }
        return null;
    }

    private List<JSONObject> takesOf(int redId) {
        List<JSONObject> takes = new ArrayList<>();
        for (JSONObject take : tables.redTakes) {
            if (take.getIntValue("redId") == redId) {
                takes.add(take);
            }
        }
        return takes;
    }

    /**
     * The account's sent red packets (type 0) or its takes shown as red packets (type 1).
     */
    private List<JSONObject> records(String code, String type) {
        List<JSONObject> rows = new ArrayList<>();
        if (code == null) {
            return rows;
        }
        if ("1".equals(type)) {
            for (JSONObject take : tables.redTakes) {
                if (code.equals(take.getString("userCode"))) {
                    JSONObject red = tables.reds.get(take.getIntValue("redId"));
                    JSONObject row = view(red, code);
                    rows.add(row);
                }
            }
        } else {
            for (JSONObject red : tables.reds.values()) {
                expire(red);
                if (code.equals(red.getString("userCode"))) {
                    rows.add(view(red, code));
                }
            }
        }
        return rows;
    }

    private static String dateKey(String type) {
        return "1".equals(type) ? "takeDateTime" : "redDateTime";
    }

    /**
     * The red packet's money in shares of at least 0.01, adding up to it: equal (the last takes the
     * rounding), or random.
     */
    private JSONArray split(double money, int count, boolean randomly) {
        JSONArray shares = new JSONArray();
        BigDecimal left = BigDecimal.valueOf(money);
        for (int i = count; i > 1; i--) {
            BigDecimal share;
            if (randomly) {
                // between 0.01 and twice the average of what is left, keeping 0.01 for each share after it
                BigDecimal max = left.subtract(BigDecimal.valueOf(0.01 * (i - 1))).min(left.multiply(BigDecimal.valueOf(2)).divide(BigDecimal.valueOf(i), 2, RoundingMode.DOWN));
                share = BigDecimal.valueOf(0.01 + random.nextDouble() * Math.max(0, max.doubleValue() - 0.01)).setScale(2, RoundingMode.DOWN).max(BigDecimal.valueOf(0.01));
            } else {
                share = left.divide(BigDecimal.valueOf(i), 2, RoundingMode.DOWN);
            }
            shares.add(share.doubleValue());
            left = left.subtract(share);
        }
        shares.add(left.setScale(2, RoundingMode.HALF_UP).doubleValue());
        return shares;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
