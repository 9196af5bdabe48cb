/*
 * Watches for the soft keyboard by adding itself as a global-layout listener on the given view's
 * tree at construction. Each layout pass measures how far the window's visible frame ends above
 * the root view's bottom, and listeners hear only about changes between open and closed. The
 * height measured at each opening is stored in ARecord, so getKeyboardHeight can size panels
 * before the keyboard appears again.
 */
package com.bravivio.android.base.views;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 软键盘弹出/收起监听：根视图布局变化时比较窗口可见区域与根视图高度
 */
public class BravivioSoftKeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * ARecord key of the last measured keyboard height.
     */
    private static final String KEY_KEYBOARD_HEIGHT = "SoftKeyboardHeight";

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();

    private final View rootView;

    /**
     * Starts as closed, so a keyboard already shown at construction is reported on the first
     * layout pass.
     */
    private boolean isSoftKeyboardOpened = false;

    /**
     * @param rootView 窗口的根视图（decor view）或其中任意一个视图
     */
    public BravivioSoftKeyboardHelper(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * 上次测得的键盘高度（px），还没有弹出过键盘时为 260dp
     */
    public static int getKeyboardHeight() {
        return ARecord.get().getInt(KEY_KEYBOARD_HEIGHT, DensityUtils.dip2px(260));
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        // Example: root height 2000 and visible bottom 1200 give a difference of 800, above 2000 /
        // 4 = 500, so the keyboard counts as open with height 800.
        int screenHeight = rootView.getRootView().getHeight();
        // What the window does not show below the visible frame is taken by the keyboard.
        int heightDiff = screenHeight - visible.bottom;
        // More than a quarter of the screen: a keyboard, not a navigation bar.
        boolean opened = heightDiff > screenHeight / 4;
        if (opened && !isSoftKeyboardOpened) {
            isSoftKeyboardOpened = true;
            // The height is stored and reported only on the change to open; a resize while open is
            // not reported.
            ARecord.get().setAttr(KEY_KEYBOARD_HEIGHT, heightDiff);
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(heightDiff);
            }
        } else if (!opened && isSoftKeyboardOpened) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }
}
