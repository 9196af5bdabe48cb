package com.bravivio.android.base.listener;

import android.view.View;

import com.bravivio.android.base.views.menu.BravivioMenuItem;

/**
 * Click on an item of a BravivioPopupMenu.
 */
public interface OnBravivioMenuClick {

    /**
     * @param item the clicked item
     * @param view the item's view
     */
    void onClick(BravivioMenuItem item, View view);
}
