package com.bravivio.android.base.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 视图工具
 */
public class ViewUtils {

    /**
     * Two clicks within this many milliseconds count as a double click.
     */
    private static final long DOUBLE_CLICK_TIME = 500;

    /**
     * 关闭软键盘
     */
    public static void closeKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the field and shows the soft keyboard; the request is posted so it also works while
     * the screen is still being created.
     */
    public static void openKeyboard(final EditText editText) {
        editText.requestFocus();
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Sets the layout-param width and height (px, or MATCH_PARENT / WRAP_CONTENT) and keeps the
     * existing params type.
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    /**
     * Sets the margins (px) when the view's layout params support them.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    /**
     * Theme's selectableItemBackground (ripple on press) as the view background.
     */
    public static void setViewSelectableItemBackground(View view) {
        TypedValue typedValue = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        view.setBackgroundResource(typedValue.resourceId);
    }

    /**
     * Runs runnable on a double click of the view; this replaces the view's click listener.
     */
    public static void onDbClickListener(View view, final Runnable runnable) {
        view.setOnClickListener(new View.OnClickListener() {

            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < DOUBLE_CLICK_TIME) {
                    lastClickTime = 0;
                    runnable.run();
                } else {
                    lastClickTime = now;
                }
            }
        });
    }
}
