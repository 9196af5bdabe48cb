/*
 * Fragment base that keeps the attached Context and offers view lookup, toasts and screen-start
 * helpers.
 */
package com.bravivio.android.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bravivio.android.base.extend.content.BravivioIntent;

/**
 * 页面（Fragment）的基类，与 BravivioBaseActivity 对应
 */
public class BravivioBaseFragment extends Fragment {

    /**
     * Null until onAttach runs; toast and getActivity(Class) rely on it.
     */
    protected Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * 在页面的根布局中查找（onCreateView 之后可用）
     */
    public <T extends View> T findViewById(int id) {
        // getView() is null before onCreateView returns and after the view is destroyed, so call
        // this only while the view exists.
        return getView().findViewById(id);
    }

    public <T extends View> T getView(int id) {
        return findViewById(id);
    }

    public void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public BravivioIntent getActivity(Class<? extends Activity> activity) {
        return BravivioIntent.newInstance(context).getActivity(activity);
    }
}
