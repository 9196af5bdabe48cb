package com.bravivio.android.base.views.menu;

import com.bravivio.android.base.listener.OnBravivioMenuClick;

/**
 * One entry of a BravivioPopupMenu, handed back to its OnBravivioMenuClick.
 */
public class BravivioMenuItem {

    /** Position in the menu, from 0. */
    private int index;
    private String title;
    private String subTitle;
    /** A drawable resource id or an image URL; null for none. */
    private Object icon;
    private OnBravivioMenuClick onBravivioMenuClick;
    private boolean hidden;

    public BravivioMenuItem(int index, String title, String subTitle, Object icon, OnBravivioMenuClick onBravivioMenuClick) {
        this.index = index;
        this.title = title;
        this.subTitle = subTitle;
        this.icon = icon;
        this.onBravivioMenuClick = onBravivioMenuClick;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public Object getIcon() {
        return icon;
    }

    public OnBravivioMenuClick getOnBravivioMenuClick() {
        return onBravivioMenuClick;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
