package com.bravivio.android.base.entity;

/**
 * Result that carries two payloads: the main one in "data" and a second one in "other".
 */
public class MultiData<A, B> {

    private A data;
    private B other;

    public A getData() {
        return data;
    }

    public void setData(A data) {
        this.data = data;
    }

    public B getOther() {
        return other;
    }

    public void setOther(B other) {
        this.other = other;
    }
}
