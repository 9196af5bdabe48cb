/*
 * User model extending the group-member record with a contact link, a mark name, a head image path
 * and a nickname, built from JSON by Gson factories. Getters pick the display name by priority and
 * turn the image path into a full URL. isFriend depends on the linked contact.
 */
package com.bravivio.base.easemob.entity;

import com.bravivio.base.easemob.server.ERequestHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EUserEntity extends EGroupUserEntity implements Serializable {

    private EContactEntity contact;

    /**
     * This markName shadows nothing in EContactEntity; it is a separate field, and getUserNickName
     * uses it first.
     */
    private String markName;

    private String userHeadImg;

    private String userNickName;

    public static List<EUserEntity> arrayEUserEntityFromData(String str) {

        Type listType = new TypeToken<ArrayList<EUserEntity>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public static EUserEntity objectFromData(String str) {
        return new Gson().fromJson(str, EUserEntity.class);
    }


    public EContactEntity getContact() {
        return contact;
    }

    public String getMarkName() {
        return markName;
    }

    public String getUserHeadImg() {
        return userHeadImg;
    }

    public String getUserHeadImgUrl() {
        if (StringUtils.isEmpty(userHeadImg)) {
            return userHeadImg;
        }
        if (userHeadImg.startsWith("http://") || userHeadImg.startsWith("https://")) {
            return userHeadImg;
        }
        return ERequestHelper.mainUrl + userHeadImg;
    }

    /**
     * The display name follows a priority: this object's markName first, then the in-group
     * nickname from EGroupUserEntity, and finally userNickName, which may be null.
     */
    public String getUserNickName() {
        if (StringUtils.isNotEmpty(markName)) {
            return markName;
        }
        if (StringUtils.isNotEmpty(getUserGNickName())) {
            return getUserGNickName();
        }
        return userNickName;
    }

    /**
     * Counts as a friend only if a linked contact has a non-zero contactId; a contact left at the
     * default id 0 gives false.
     */
    public boolean isFriend() {
        return this.contact != null && this.contact.getContactId() != 0;
    }

    public void setContact(EContactEntity contact) {
        this.contact = contact;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public void setUserHeadImg(String userHeadImg) {
        this.userHeadImg = userHeadImg;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }
}
