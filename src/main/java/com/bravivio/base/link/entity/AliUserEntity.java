/*
 * Only user_id has a typed getter, and there is no setter, so the value comes from whatever
 * populates the object.
 */
package com.bravivio.base.link.entity;

import com.bravivio.android.base.entity.BaseEntity;

/**
 * 支付宝授权用户，由服务端以授权码换得；其余字段按原样保存，交给网页时一并返回
 */
public class AliUserEntity extends BaseEntity {

    /**
     * 支付宝用户号
     */
    private String user_id;

    public String getUser_id() {
        return user_id;
    }
}
