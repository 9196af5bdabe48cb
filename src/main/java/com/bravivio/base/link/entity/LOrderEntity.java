/*
 * Plain holder for an order's code, title and amount, each with a getter and setter. The balance
 * and head image values that a balance query adds have no typed field in this class.
 */
package com.bravivio.base.link.entity;

import com.bravivio.android.base.entity.BaseEntity;

/**
 * 交易订单；查询余额时还带有 balance（余额）和 userHeadImg（头像）
 */
public class LOrderEntity extends BaseEntity {

    private String orderCode;
    private String orderTitle;
    private double orderMoney;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getOrderTitle() {
        return orderTitle;
    }

    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }

    public double getOrderMoney() {
        return orderMoney;
    }

    public void setOrderMoney(double orderMoney) {
        this.orderMoney = orderMoney;
    }
}
