/*
 * Built by objectFromData from a JSON string, after which setOpenid adds the openid under its own
 * key through BaseEntity's put; the class declares no typed fields.
 */
package com.bravivio.base.link.entity;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.entity.BaseEntity;

/**
 * QQ用户信息（get_user_info 的应答加 openid），全部字段按原样提交服务端验证
 */
public class QQUserEntity extends BaseEntity {

    /**
     * 解析 QQ 用户信息的 JSON
     */
    public static QQUserEntity objectFromData(String str) {
        return JSON.parseObject(str, QQUserEntity.class);
    }

    public void setOpenid(String openid) {
        put("openid", openid);
    }
}
