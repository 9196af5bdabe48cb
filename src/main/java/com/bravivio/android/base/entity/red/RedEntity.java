/*
 * Plain bean for one red packet: the sender, the amounts and counts, its state, and the taker's
 * details. objectFromData fills it from JSON text with Gson, and getUserHeadImgUrl turns the
 * stored head image path into a full address. It is Serializable, so it can travel in an Intent or
 * a Bundle.
 */
package com.bravivio.android.base.entity.red;

import com.bravivio.android.base.server.BaseRequest;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

/**
 * 红包. Parsed from the server answer, and sent as the JSON text of a chat message (Gson).
 */
public class RedEntity implements Serializable {

    /** 红包编号 */
    private int redId;
    /** 红包类型：0 普通，1 拼手气，2 口令 */
    private int redType;
    /**
     * Text sent along with the type; nothing here keeps it in step with redType.
     */
    private String redTypeStr;
    /** 状态，0 为可领取 */
    private int redState;
    /**
     * Text sent along with the state; it is not derived from redState.
     */
    private String redStateStr;
    /** 发放方式：0 单聊，1 群聊，2 附近 */
    private int sendType;
    private String redTitle;
    /** 口令问题，为空时不需回答 */
    private String redQuestion;
    /**
     * The answer text; this class never compares it with redQuestion.
     */
    private String redAnswer;
    /** 红包总金额 */
    private double redMoney;
    /** 红包个数 */
    private int redCount;
    /** 已领取个数 */
    private int countTake;
    /** 领取到的金额 */
    private double takeMoney;
    /**
     * Send time as a string, stored as received and never parsed here.
     */
    private String redDateTime;
    /**
     * Take time, kept as a string like redDateTime.
     */
    private String takeDateTime;
    /** 发红包的用户 */
    private int userId;
    /**
     * Code of the sending user, alongside userId.
     */
    private String userCode;
    private String userNickName;
    /**
     * May be a relative path; getUserHeadImgUrl gives the full address.
     */
    private String userHeadImg;
    /** 领取红包的用户 */
    private String takeUserCode;
    /**
     * Nickname of the taker identified by takeUserCode.
     */
    private String takeUserNickName;
    /** 当前用户是否已领取 */
    private boolean take;

    /**
     * Parses the JSON text of a red packet message.
     */
    public static RedEntity objectFromData(String str) {
        // Gson sets the fields directly by name, not through the setters. A field missing from the
        // text keeps its default, so a missing redState reads as 0 and a missing take reads as
        // false.
        return new Gson().fromJson(str, RedEntity.class);
    }

    public int getRedId() {
        return redId;
    }

    public void setRedId(int redId) {
        this.redId = redId;
    }

    public int getRedType() {
        return redType;
    }

    /**
     * Stores any int; the meanings listed on the field are not enforced.
     */
    public void setRedType(int redType) {
        this.redType = redType;
    }

    public String getRedTypeStr() {
        return redTypeStr;
    }

    public void setRedTypeStr(String redTypeStr) {
        this.redTypeStr = redTypeStr;
    }

    public int getRedState() {
        return redState;
    }

    public void setRedState(int redState) {
        this.redState = redState;
    }

    public String getRedStateStr() {
        return redStateStr;
    }

    public void setRedStateStr(String redStateStr) {
        this.redStateStr = redStateStr;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public String getRedTitle() {
        return redTitle;
    }

    public void setRedTitle(String redTitle) {
        this.redTitle = redTitle;
    }

    public String getRedQuestion() {
        return redQuestion;
    }

    public void setRedQuestion(String redQuestion) {
        this.redQuestion = redQuestion;
    }

    public String getRedAnswer() {
        return redAnswer;
    }

    public void setRedAnswer(String redAnswer) {
        this.redAnswer = redAnswer;
    }

    public double getRedMoney() {
        return redMoney;
    }

    public void setRedMoney(double redMoney) {
        this.redMoney = redMoney;
    }

    public int getRedCount() {
        return redCount;
    }

    public void setRedCount(int redCount) {
        this.redCount = redCount;
    }

    public int getCountTake() {
        return countTake;
    }

    public void setCountTake(int countTake) {
        this.countTake = countTake;
    }

    public double getTakeMoney() {
        return takeMoney;
    }

    public void setTakeMoney(double takeMoney) {
        this.takeMoney = takeMoney;
    }

    public String getRedDateTime() {
        return redDateTime;
    }

    public void setRedDateTime(String redDateTime) {
        this.redDateTime = redDateTime;
    }

    public String getTakeDateTime() {
        return takeDateTime;
    }

    public void setTakeDateTime(String takeDateTime) {
        this.takeDateTime = takeDateTime;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public String getUserHeadImg() {
        return userHeadImg;
    }

    public void setUserHeadImg(String userHeadImg) {
        this.userHeadImg = userHeadImg;
    }

    /**
     * The head image URL; a relative path gets BaseRequest.mainUrl in front of it.
     */
    public String getUserHeadImgUrl() {
        if (StringUtils.isEmpty(userHeadImg) || userHeadImg.startsWith("http://") || userHeadImg.startsWith("https://")) {
            return userHeadImg;
        }
        // Plain concatenation, with no slash added or removed between the two parts; for example,
        // mainUrl followed by upload/a.png.
        return BaseRequest.mainUrl + userHeadImg;
    }

    public String getTakeUserCode() {
        return takeUserCode;
    }

    public void setTakeUserCode(String takeUserCode) {
        this.takeUserCode = takeUserCode;
    }

    public String getTakeUserNickName() {
        return takeUserNickName;
    }

    public void setTakeUserNickName(String takeUserNickName) {
        this.takeUserNickName = takeUserNickName;
    }

    public boolean isTake() {
        return take;
    }

    public void setTake(boolean take) {
        this.take = take;
    }
}
