/*
 * Exposes only openid, as a read-only typed field; nothing in this class sets it.
 */
package com.bravivio.base.link.entity;

import com.bravivio.android.base.entity.BaseEntity;

/**
 * 微信授权用户，由服务端以授权码换得；其余字段（昵称、头像等）按原样保存，交给网页时一并返回
 */
public class WXUserEntity extends BaseEntity {

    private String openid;

    public String getOpenid() {
        return openid;
    }
}
