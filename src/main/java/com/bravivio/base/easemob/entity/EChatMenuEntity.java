package com.bravivio.base.easemob.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面底部菜单：有子菜单时点击展开子菜单，否则打开 menuUrl
 */
public class EChatMenuEntity implements Serializable {

    private String menuName;

    private String menuUrl;

    /**
     * Starts as an empty list; callers read its size without a null check.
     */
    private List<EChatMenuEntity> childs = new ArrayList<>();

    public String getMenuName() {
        return menuName;
    }

    public String getMenuUrl() {
        return menuUrl;
    }

    public List<EChatMenuEntity> getChilds() {
        return childs;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public void setMenuUrl(String menuUrl) {
        this.menuUrl = menuUrl;
    }

    /**
     * null keeps the list empty rather than null.
     */
    public void setChilds(List<EChatMenuEntity> childs) {
        this.childs = childs == null ? new ArrayList<EChatMenuEntity>() : childs;
    }
}
