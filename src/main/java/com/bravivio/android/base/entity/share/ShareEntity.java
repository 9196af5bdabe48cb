package com.bravivio.android.base.entity.share;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * What is shared to another app: title, content, thumbnail and link. Each subclass fixes its
 * ShareTypeEnum; a plain ShareEntity has none and is used with doShare false (not shareable).
 */
public class ShareEntity implements Serializable {

    public enum ShareTypeEnum {
        TEXT, IMAGE, VIDEO, VOICE, WEB
    }

    /** Set by the subclass constructors. */
    protected ShareTypeEnum shareType;

    private String title;
    private String content;
    private String thumbUrl;
    private String url;
    /** 是否可以分享到其他应用 */
    private boolean doShare = true;

    public ShareTypeEnum getShareType() {
        return shareType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * The page the shared item links to.
     */
    public String getUrl() {
        return url;
    }

    public boolean isDoShare() {
        return doShare;
    }

    public void setDoShare(boolean doShare) {
        this.doShare = doShare;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }
}
