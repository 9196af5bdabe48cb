/*
 * Serializable favorites entry holding a saved message as JSON text, the time it was saved and the
 * conversation it came from. It has getters and setters only: nothing here parses the JSON or
 * checks the date format.
 */
package com.bravivio.base.easemob.entity;

import java.io.Serializable;

/**
 * 收藏条目
 */
public class ECollectionEntity implements Serializable {

    /**
     * Primitive int, so an id that was never set reads as 0.
     */
    private int collectionId;

    /**
     * 收藏的消息：EMessageEntity 的 JSON
     */
    private String collectionData;

    /**
     * 收藏时间，yyyy-MM-dd HH:mm:ss
     */
    private String collectionDateTime;

    /**
     * 收藏时所在的会话（用户或群组code）
     */
    private String targetUserCode;

    public int getCollectionId() {
        return collectionId;
    }

    /**
     * Raw JSON text; callers parse it into EMessageEntity themselves.
     */
    public String getCollectionData() {
        return collectionData;
    }

    public String getCollectionDateTime() {
        return collectionDateTime;
    }

    public String getTargetUserCode() {
        return targetUserCode;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public void setCollectionData(String collectionData) {
        this.collectionData = collectionData;
    }

    public void setCollectionDateTime(String collectionDateTime) {
        this.collectionDateTime = collectionDateTime;
    }

    public void setTargetUserCode(String targetUserCode) {
        this.targetUserCode = targetUserCode;
    }
}
