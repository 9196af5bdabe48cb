/*
 * Plain data object that Gson fills from JSON, with two static factories that parse either one
 * object or a JSON array of them. It extends BaseEntity and adds account, bank, order, time,
 * error, state and type fields, each with a plain getter and setter. Numeric fields use boxed
 * types, so any key missing from the JSON leaves its field null.
 */
package com.bravivio.base.link.entity;

import com.bravivio.android.base.entity.BaseEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TakeMoneyEntity extends BaseEntity {


    /**
     * String tag equal to the simple class name, exposed as a public constant.
     */
    public static final String ACTION = "TakeMoneyEntity";
    /**
     * aliUserId : string
     * bankCard : string
     * bankName : string
     * orderCode : string
     * takeDateTime : string
     * takeError : string
     * takeId : 0
     * takeMoney : 0.0
     * takeState : 0
     * takeStateStr : string
     * takeType : 0
     * takeTypeStr : string
     * userId : 0
     * wxOpenId : string
     */

    private String aliUserId;
    private String bankCard;
    private String bankName;
    private String orderCode;
    private String takeDateTime;
    private String takeError;
    /**
     * Boxed Integer and Double fields stay null when the JSON lacks their key, so unboxing a
     * getter result such as getTakeId() into an int throws NullPointerException.
     */
    private Integer takeId;
    private Double takeMoney;
    private Integer takeState;
    private String takeStateStr;
    private Integer takeType;
    private String takeTypeStr;
    private Integer userId;
    private String wxOpenId;

    /**
     * Parses a JSON array into a list. The anonymous TypeToken subclass keeps the generic
     * ArrayList<TakeMoneyEntity> type at run time, so Gson builds TakeMoneyEntity elements instead
     * of generic maps. Gson returns null for a null or empty string and throws on malformed JSON;
     * a fresh Gson is made on each call.
     */
    public static List<TakeMoneyEntity> arrayTakeMoneyEntityFromData(String str) {
        Type listType = new TypeToken<ArrayList<TakeMoneyEntity>>() {
        }.getType();
        return new Gson().fromJson(str, listType);
    }

    /**
     * Parses one JSON object; an unknown key is ignored and a missing one leaves its field at its
     * default, which is null for the boxed and string fields.
     */
    public static TakeMoneyEntity objectFromData(String str) {
        return new Gson().fromJson(str, TakeMoneyEntity.class);
    }

    public String getAliUserId() {
        return aliUserId;
    }

    public String getBankCard() {
        return bankCard;
    }

    public String getBankName() {
        return bankName;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getTakeDateTime() {
        return takeDateTime;
    }

    public String getTakeError() {
        return takeError;
    }

    public Integer getTakeId() {
        return takeId;
    }

    public Double getTakeMoney() {
        return takeMoney;
    }

    public Integer getTakeState() {
        return takeState;
    }

    public String getTakeStateStr() {
        return takeStateStr;
    }

    public Integer getTakeType() {
        return takeType;
    }

    public String getTakeTypeStr() {
        return takeTypeStr;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getWxOpenId() {
        return wxOpenId;
    }

    public void setAliUserId(String aliUserId) {
        this.aliUserId = aliUserId;
    }

    public void setBankCard(String bankCard) {
        this.bankCard = bankCard;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setTakeDateTime(String takeDateTime) {
        this.takeDateTime = takeDateTime;
    }

    public void setTakeError(String takeError) {
        this.takeError = takeError;
    }

    public void setTakeId(Integer takeId) {
        this.takeId = takeId;
    }

    public void setTakeMoney(Double takeMoney) {
        this.takeMoney = takeMoney;
    }

    public void setTakeState(Integer takeState) {
        this.takeState = takeState;
    }

    public void setTakeStateStr(String takeStateStr) {
        this.takeStateStr = takeStateStr;
    }

    public void setTakeType(Integer takeType) {
        this.takeType = takeType;
    }

    public void setTakeTypeStr(String takeTypeStr) {
        this.takeTypeStr = takeTypeStr;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setWxOpenId(String wxOpenId) {
        this.wxOpenId = wxOpenId;
    }
}
