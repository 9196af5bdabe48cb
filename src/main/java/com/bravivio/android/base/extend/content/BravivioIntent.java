/*
 * Wraps one Intent and the Context passed to newInstance. getActivity sets the target class, the
 * putExtra overloads add extras, and startActivity or startActivityForResult hands that same
 * Intent to the Context. Each builder method returns this, so calls chain.
 */
package com.bravivio.android.base.extend.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Fluent builder of an Intent that the owning Context starts, e.g.
 * {@code getActivity(X.class).putExtra(k, v).startActivity()}.
 */
public class BravivioIntent {

    /**
     * Used both to resolve the target class and to start the Intent.
     */
    private final Context context;
    /**
     * Reused by every call, so starting twice sends the same target and extras again.
     */
    private final Intent intent = new Intent();

    /**
     * Instances come only from newInstance.
     */
    private BravivioIntent(Context context) {
        this.context = context;
    }

    public static BravivioIntent newInstance(Context context) {
        return new BravivioIntent(context);
    }

    /**
     * Sets the activity to start.
     */
    public BravivioIntent getActivity(Class<? extends Activity> activity) {
        intent.setClass(context, activity);
        return this;
    }

    /**
     * As with Intent, a second extra under the same name replaces the first.
     */
    public BravivioIntent putExtra(String name, String value) {
        intent.putExtra(name, value);
        return this;
    }

    public BravivioIntent putExtra(String name, boolean value) {
        intent.putExtra(name, value);
        return this;
    }

    public BravivioIntent putExtra(String name, int value) {
        intent.putExtra(name, value);
        return this;
    }

    public BravivioIntent putExtra(String name, int[] value) {
        intent.putExtra(name, value);
        return this;
    }

    public BravivioIntent putExtra(String name, String[] value) {
        intent.putExtra(name, value);
        return this;
    }

    public void startActivity() {
        context.startActivity(intent);
    }

    /**
     * The owning Context must be an Activity, which gets the result.
     */
    public void startActivityForResult(int requestCode) {
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
