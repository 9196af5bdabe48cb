package com.bravivio.android.base.listener;

import com.bravivio.android.base.views.control.BravivioViewHolder;

/**
 * Data source and row renderer of a BravivioRecyclerView. bravivioViewType is the ordinal of a
 * BravivioViewTypeEnum.
 */
public interface OnBravivioRecyclerDataListener<T> {

    /**
     * Loads one page (from 1) and hands the rows to callBack.
     */
    void getData(int page, PageDataCallBack<T> callBack);

    /**
     * @return the layout resource of the row
     */
    int getItemViewLayout(T item, int position, int bravivioViewType);

    /**
     * Binds the row's views.
     */
    void onRenderView(T item, int position, int bravivioViewType, BravivioViewHolder holder);
}
