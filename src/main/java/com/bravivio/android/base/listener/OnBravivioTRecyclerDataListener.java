package com.bravivio.android.base.listener;

/**
 * Recycler data source whose rows of one kind may have several view types (chat bubbles).
 */
public interface OnBravivioTRecyclerDataListener<T> extends OnBravivioRecyclerDataListener<T> {

    /**
     * @return the view type of the row; rows with equal types share recycled views
     */
    int getItemViewType(T item, int position, int bravivioViewType);
}
