package com.bravivio.android.base.listener;

/**
 * Data source of a BravivioLetterRecyclerView: the recycler contract plus each row's index letter.
 */
public interface OnBravivioLetterListener<T> extends OnBravivioRecyclerDataListener<T> {

    /**
     * @return the index letter the row is grouped under
     */
    String getLetter(T item);
}
