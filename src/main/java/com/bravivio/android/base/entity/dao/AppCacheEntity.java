package com.bravivio.android.base.entity.dao;

/**
 * Entity of table "APP_CACHE_ENTITY" (read and written by AppCacheEntityDao): one cached content
 * under a tag and a key, with its validity and the time it was saved.
 */
public class AppCacheEntity {

    /** Primary key "_id"; a primitive, so it is always bound. */
    private long cacheId;
    private String cacheTag;
    private String cacheKey;
    private String cacheContent;
    /** 有效期 */
    private long validate;
    /** 保存时间 */
    private long time;

    public AppCacheEntity() {
    }

    public AppCacheEntity(long cacheId, String cacheTag, String cacheKey, String cacheContent, long validate, long time) {
        this.cacheId = cacheId;
        this.cacheTag = cacheTag;
        this.cacheKey = cacheKey;
        this.cacheContent = cacheContent;
        this.validate = validate;
        this.time = time;
    }

    public long getCacheId() {
        return cacheId;
    }

    public void setCacheId(long cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheTag() {
        return cacheTag;
    }

    public void setCacheTag(String cacheTag) {
        this.cacheTag = cacheTag;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheContent() {
        return cacheContent;
    }

    public void setCacheContent(String cacheContent) {
        this.cacheContent = cacheContent;
    }

    public long getValidate() {
        return validate;
    }

    public void setValidate(long validate) {
        this.validate = validate;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
