/*
 * Read-only record of one claim: fields have getters only, and the head image getter turns a
 * stored path into a full address.
 */
package com.bravivio.base.link.entity;

import com.bravivio.android.base.server.BaseRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 红包的一条领取记录
 */
public class RedTakeEntity {

    /** 领取人 */
    private String userCode;
    private String userNickName;
    private String userHeadImg;
    private String takeDateTime;
    /** 领取金额 */
    private double takeMoney;

    public String getUserCode() {
        return userCode;
    }

    public String getUserNickName() {
        return userNickName;
    }

    /**
     * The head image URL; a relative path gets BaseRequest.mainUrl in front of it.
     */
    public String getUserHeadImgUrl() {
        if (StringUtils.isEmpty(userHeadImg) || userHeadImg.startsWith("http://") || userHeadImg.startsWith("https://")) {
            return userHeadImg;
        }
        return BaseRequest.mainUrl + userHeadImg;
    }

    public String getTakeDateTime() {
        return takeDateTime;
    }

    public double getTakeMoney() {
        return takeMoney;
    }
}
