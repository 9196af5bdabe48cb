/*
 * Keeps data in two ways: typed fields with getters and setters for the amount, state and times,
 * and BaseEntity's put for values such as orderCode that have no field here. forwardState is a
 * plain int, so callers compare it directly with the 0, 1 and 2 codes.
 */
package com.bravivio.base.link.entity;

import com.bravivio.android.base.entity.BaseEntity;

/**
 * 转账。发起时只填金额、订单号和收款人（targetUserCode、forwardDetails 以 put 加入）；
 * 详情由服务端返回
 */
public class ForwardMoneyEntity extends BaseEntity {

    private double forwardMoney;
    /** 状态：0 待收款，1 已收款，2 已过期 */
    private int forwardState;
    private String forwardDateTime;
    /** 收款或过期的时间 */
    private String forwardUpdateTime;
    /** 转账人 */
    private int userId;
    /** 收款人 */
    private int targetUserId;
    private String targetUserNickName;

    public double getForwardMoney() {
        return forwardMoney;
    }

    public void setForwardMoney(double forwardMoney) {
        this.forwardMoney = forwardMoney;
    }

    /**
     * 支付转账金额的订单号，随转账请求提交
     */
    public void setOrderCode(String orderCode) {
        // Stored under the key orderCode through BaseEntity's put rather than in a field of this
        // class.
        put("orderCode", orderCode);
    }

    public int getForwardState() {
        return forwardState;
    }

    public void setForwardState(int forwardState) {
        this.forwardState = forwardState;
    }

    public String getForwardDateTime() {
        return forwardDateTime;
    }

    public String getForwardUpdateTime() {
        return forwardUpdateTime;
    }

    public void setForwardUpdateTime(String forwardUpdateTime) {
        this.forwardUpdateTime = forwardUpdateTime;
    }

    public int getUserId() {
        return userId;
    }

    public int getTargetUserId() {
        return targetUserId;
    }

    public String getTargetUserNickName() {
        return targetUserNickName;
    }
}
