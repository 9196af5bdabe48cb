/*
 * Serializable description of a chat partner, either a user or a group, with flags that describe
 * the current user's standing in it (owner, manager, muted, removed). Apart from getHeadImgUrl, it
 * only stores fields through getters and setters. getHeadImgUrl turns a stored head image path
 * into a loadable address by prefixing ERequestHelper.mainUrl when the path is relative.
 */
package com.bravivio.base.easemob.entity;

import com.bravivio.base.easemob.server.ERequestHelper;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话目标（用户或群组），由 ERequestHelper.showTargets 获得；各字段以当前用户的角度给出
 */
public class ETargetEntity implements Serializable {

    /**
     * 用户code或群组code，即会话ID
     */
    private String code;

    /**
     * 显示名：用户为备注名、群昵称或昵称，群组为群名称
     */
    private String name;

    /**
     * Stored as received, possibly a relative path; views should read it through getHeadImgUrl.
     */
    private String headImg;

    /**
     * 0 用户，1 群组（只有群组显示已读人数）
     */
    private int type;

    /**
     * 群成员数
     */
    private int countUser;

    /**
     * A flag separate from type; nothing in this class keeps the two in agreement.
     */
    private boolean group;

    /**
     * 当前用户是群主
     */
    private boolean owner;

    /**
     * 当前用户是群管理员
     */
    private boolean manager;

    /**
     * 匿名（昵称）会话
     */
    private boolean nick;

    /**
     * 当前用户在该群中被禁言
     */
    private boolean mute;

    /**
     * 当前用户已不在该群中
     */
    private boolean removed;

    /**
     * 当前用户是服务端群成员，群消息以管理员身份发出
     */
    private boolean server;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getHeadImg() {
        return headImg;
    }

    /**
     * Absolute http/https addresses and empty values are returned unchanged; relative paths get
     * mainUrl prepended, as EUserEntity.getUserHeadImgUrl does.
     */
    public String getHeadImgUrl() {
        if (StringUtils.isEmpty(headImg) || headImg.startsWith("http://") || headImg.startsWith("https://")) {
            return headImg;
        }
        return ERequestHelper.mainUrl + headImg;
    }

    public int getType() {
        return type;
    }

    public int getCountUser() {
        return countUser;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isOwner() {
        return owner;
    }

    public boolean isManager() {
        return manager;
    }

    public boolean isNick() {
        return nick;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isServer() {
        return server;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCountUser(int countUser) {
        this.countUser = countUser;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }

    public void setNick(boolean nick) {
        this.nick = nick;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public void setServer(boolean server) {
        this.server = server;
    }
}
