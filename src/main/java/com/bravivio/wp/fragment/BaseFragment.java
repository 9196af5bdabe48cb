/*
 * Loads a fragment's data lazily, once it is both started and visible to the user. onStart and
 * setUserVisibleHint each call prepareRequestData, which calls the subclass's requestData only
 * when both conditions hold and nothing has been loaded yet, unless the caller forces it.
 * onDestroyView clears both flags, so a recreated view loads again. The fragment also stays
 * registered on the default EventBus from onCreate to onDestroy.
 */
package com.bravivio.wp.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bravivio.android.base.fragment.BravivioBaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public abstract class BaseFragment extends BravivioBaseFragment {
    protected boolean isDataLoaded;
    protected boolean isViewInitiated;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy; both span the whole fragment, not each view.
        // A page without @Subscribe methods (MainVideoFragment) is refused by EventBus and stays out.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both flags means the next onStart on a new view passes the check in
        // prepareRequestData again.
        isDataLoaded = false;
        isViewInitiated = false;
        Log.d("STAG", "释放！" + getClass());
    }

    @Override
    public void onStart() {
        super.onStart();
        // This must be set before prepareRequestData runs, or the isViewInitiated test there would
        // refuse the first load.
        isViewInitiated = true;
        prepareRequestData();
        Log.d("STAG", "onStart");
    }

    public boolean prepareRequestData() {
        return prepareRequestData(false);
    }

    //可见性变化时尝试加载数据
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onStart, while isViewInitiated is still false, so nothing
        // loads until the view is started.
        prepareRequestData();
        if (isVisibleToUser) {
            Log.d("STAG", "setUserVisibleHint");
        }
    }

    public boolean prepareRequestData(boolean forceUpdate) {
        // A load needs all three: visible, started, and either not loaded yet or forced. A forced
        // call on a hidden page still returns false and loads nothing.
        if (getUserVisibleHint() && isViewInitiated && (!isDataLoaded || forceUpdate)) {
            requestData();
            // The flag is set right after the request is issued, not when it finishes, so a failed
            // request is not retried until the flag is cleared or the load is forced.
            isDataLoaded = true;
            Log.d("STAG", "重新加载数据！");
            return true;
        }
        return false;
    }

    /**
     * Runs only from prepareRequestData, after onStart, so views found in onActivityCreated are
     * already set.
     */
    public abstract void requestData();
}
