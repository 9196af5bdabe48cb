/*
 * Serializable record of a money transfer between a user and a target user. It holds an order
 * code, an amount, a state, details and two timestamps. Two Gson factories build it from JSON,
 * either as a single object or as a list.
 */
package com.bravivio.base.easemob.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EForwardMoneyEntity implements Serializable {

    private String forwardDateTime;

    private String forwardDetails;

    private int forwardId;

    /**
     * The amount is kept as a double, so values such as 0.1 are binary approximations.
     */
    private double forwardMoney;

    private int forwardState;

    private String forwardUpdateTime;

    private String orderCode;

    /**
     * targetUserCode and targetUserId, and userCode and userId, are two pairs for the two sides;
     * each field is set separately and nothing checks that a pair agrees.
     */
    private String targetUserCode;

    private int targetUserId;

    private String userCode;

    private int userId;

    /**
     * The TypeToken keeps the element type, so Gson builds real EForwardMoneyEntity objects
     * instead of maps. Gson returns null for null or empty input and throws JsonSyntaxException
     * for malformed text.
     */
    public static List<EForwardMoneyEntity> arrayEForwardMoneyEntityFromData(String str) {

        Type listType = new TypeToken<ArrayList<EForwardMoneyEntity>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    /**
     * JSON keys must equal the field names, such as forwardMoney or targetUserCode, because no
     * naming annotations are used; keys that do not match are ignored.
     */
    public static EForwardMoneyEntity objectFromData(String str) {

        return new Gson().fromJson(str, EForwardMoneyEntity.class);
    }

    public String getForwardDateTime() {
        return forwardDateTime;
    }

    public String getForwardDetails() {
        return forwardDetails;
    }

    public int getForwardId() {
        return forwardId;
    }

    public double getForwardMoney() {
        return forwardMoney;
    }

    public int getForwardState() {
        return forwardState;
    }

    public String getForwardUpdateTime() {
        return forwardUpdateTime;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getTargetUserCode() {
        return targetUserCode;
    }

    public int getTargetUserId() {
        return targetUserId;
    }

    public String getUserCode() {
        return userCode;
    }

    public int getUserId() {
        return userId;
    }

    public void setForwardDateTime(String forwardDateTime) {
        this.forwardDateTime = forwardDateTime;
    }

    public void setForwardDetails(String forwardDetails) {
        this.forwardDetails = forwardDetails;
    }

    public void setForwardId(int forwardId) {
        this.forwardId = forwardId;
    }

    public void setForwardMoney(double forwardMoney) {
        this.forwardMoney = forwardMoney;
    }

    public void setForwardState(int forwardState) {
        this.forwardState = forwardState;
    }

    public void setForwardUpdateTime(String forwardUpdateTime) {
        this.forwardUpdateTime = forwardUpdateTime;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setTargetUserCode(String targetUserCode) {
        this.targetUserCode = targetUserCode;
    }

    public void setTargetUserId(int targetUserId) {
        this.targetUserId = targetUserId;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
