/*
 * Describes one emoticon set: its code, header, item strings, grid size in rows and columns, a
 * small-face flag, a sort index and a type. update refreshes an existing set from another instance
 * and keeps its own sortIndex.
 */
package com.bravivio.base.easemob.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 表情实体
 */
public class EFaceEntity implements Serializable {

    private int columnCount;

    private String faceCode;

    /**
     * The list starts empty, so getFaceItems returns non-null until setFaceItems or update assigns
     * another value.
     */
    private List<String> faceItems = new ArrayList<>();

    private String faceHead;

    private int rowCount;

    /**
     * 是否小表情
     */
    private boolean isSmallFace;

    private int sortIndex;

    private int type;

    public int getColumnCount() {
        return columnCount;
    }

    public String getFaceCode() {
        return faceCode;
    }

    public String getFaceHead() {
        return faceHead;
    }

    public List<String> getFaceItems() {
        return faceItems;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public int getType() {
        return type;
    }

    /**
     * Matches only the exact code "CollectFace", case-sensitive. faceCode must be set, or the call
     * throws.
     */
    public boolean isCollectFace() {
        return faceCode.equals("CollectFace");
    }

    public boolean isSmallFace() {
        return isSmallFace;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setFaceCode(String faceCode) {
        this.faceCode = faceCode;
    }

    public void setFaceHead(String faceHead) {
        this.faceHead = faceHead;
    }

    public void setFaceItems(List<String> faceItems) {
        this.faceItems = faceItems;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setSmallFace(boolean smallFace) {
        isSmallFace = smallFace;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Every field except sortIndex is copied, so a set keeps its position after an update. The
     * faceItems list is shared with source by reference, so later changes to one list show in
     * both.
     */
    public void update(EFaceEntity source) {
        this.columnCount = source.getColumnCount();
        this.rowCount = source.getRowCount();
        this.faceCode = source.getFaceCode();
        this.faceItems = source.getFaceItems();
        this.isSmallFace = source.isSmallFace();
        this.faceHead = source.getFaceHead();
        this.type = source.getType();
    }
}
