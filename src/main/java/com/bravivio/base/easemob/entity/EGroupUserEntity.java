/*
 * Group-member record built on BaseEntity. It holds the member's chat-group code, join time,
 * member id, user code, nickname in the group, role and state. Only getUserCode does more than
 * return a field: it substitutes "NONE" for an empty code.
 */
package com.bravivio.base.easemob.entity;

import com.bravivio.android.base.entity.BaseEntity;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * 群聊用户实体
 */
public class EGroupUserEntity extends BaseEntity implements Serializable {

    /**
     * 群成员所在聊天群code
     */
    private String cgroupCode;
    /**
     * 群成员加入聊天群时间
     */
    private String memberDateTime;
    /**
     * 群成员id
     */
    private int memberId;

    /**
     * 群成员对应的用户code
     */
    private String userCode;
    /**
     * 群成员昵称
     */
    private String userGNickName;
    /**
     * 群成员等级
     */
    private int userGRole;
    /**
     * 群成员状态
     */
    private int userGState;

    public String getCgroupCode() {
        return cgroupCode;
    }

    public String getMemberDateTime() {
        return memberDateTime;
    }

    public int getMemberId() {
        return memberId;
    }

    /**
     * A null or empty code is replaced with "NONE" and written back on first read. Callers such as
     * EChatGroupEntity.isOwner can therefore call equals on the result without a null check.
     */
    public String getUserCode() {
        if (StringUtils.isEmpty(userCode)) {
            userCode = "NONE";
        }
        return userCode;
    }

    public String getUserGNickName() {
        return userGNickName;
    }

    public int getUserGRole() {
        return userGRole;
    }

    public int getUserGState() {
        return userGState;
    }

    public void setCgroupCode(String cgroupCode) {
        this.cgroupCode = cgroupCode;
    }

    public void setMemberDateTime(String memberDateTime) {
        this.memberDateTime = memberDateTime;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    /**
     * Setting null or "" here is undone the next time getUserCode is called, which stores and
     * returns "NONE".
     */
    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setUserGNickName(String userGNickName) {
        this.userGNickName = userGNickName;
    }

    public void setUserGRole(int userGRole) {
        this.userGRole = userGRole;
    }

    public void setUserGState(int userGState) {
        this.userGState = userGState;
    }
}
