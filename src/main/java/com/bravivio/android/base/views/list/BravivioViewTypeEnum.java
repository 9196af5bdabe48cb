package com.bravivio.android.base.views.list;

/**
 * Row kinds of the recycler lists; the ordinal is passed as bravivioViewType. DataView rows show
 * the data, FinalTopView/FinalBottomView are the fixed header/footer rows, LetterView the index
 * letter rows of the letter list.
 */
public enum BravivioViewTypeEnum {
    DataView, FinalTopView, FinalBottomView, LetterView
}
