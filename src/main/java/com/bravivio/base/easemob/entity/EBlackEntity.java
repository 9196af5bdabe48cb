/*
 * Serializable blacklist entry that pairs an id with the blocked user's EUserEntity; it holds only
 * fields with getters and setters.
 */
package com.bravivio.base.easemob.entity;

import java.io.Serializable;

/**
 * 黑名单条目
 */
public class EBlackEntity implements Serializable {

    /**
     * Boxed Integer, so it reads as null until set.
     */
    private Integer blackId;

    /**
     * 被拉黑的用户
     */
    private EUserEntity targetUser;

    public Integer getBlackId() {
        return blackId;
    }

    public EUserEntity getTargetUser() {
        return targetUser;
    }

    public void setBlackId(Integer blackId) {
        this.blackId = blackId;
    }

    public void setTargetUser(EUserEntity targetUser) {
        this.targetUser = targetUser;
    }
}
