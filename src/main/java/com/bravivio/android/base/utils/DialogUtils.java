/*
 * Builds three kinds of AlertDialog in the AndroidBaseDialogStyleC style: an alert with one OK
 * button, a confirm with OK and Cancel, and a single-line text prompt. The prompt overloads all
 * delegate to showPrompt, which wraps an EditText in a padded FrameLayout. It reports the trimmed
 * text through OnPromptCallBack exactly once, true for OK and false for any cancel. Each call
 * builds and shows a new dialog and returns at once, so results arrive only through the listeners.
 */
package com.bravivio.android.base.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.bravivio.android.base.R;

/**
 * 提示、确认、输入对话框
 */
public class DialogUtils {

    /**
     * 输入对话框的结果回调
     */
    public interface OnPromptCallBack {
        /**
         * @param ok    true 为点击了“确定”，false 为“取消”
         * @param value 输入框的内容（已去掉首尾空白）
         */
        void promptResult(boolean ok, String value);
    }

    /**
     * 提示框，只有“确定”按钮
     */
    public static void alert(Context context, String title, String msg) {
        // A null listener leaves the dialog cancelable, so back or an outside touch may close it.
        alert(context, title, msg, null);
    }

    /**
     * 提示框，点击“确定”后回调 onClickListener。
     * With a listener the dialog cannot be cancelled, so the listener always runs (callers finish
     * their screen in it).
     */
    public static void alert(Context context, String title, String msg, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AndroidBaseDialogStyleC);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("确定", onClickListener);
        // With a listener the dialog ignores back and outside touches, so only the button can
        // close it.
        builder.setCancelable(onClickListener == null);
        builder.show();
    }

    /**
     * 确认框：“确定”回调 onClickListener，“取消”只关闭
     */
    public static void confirm(Context context, String title, String msg, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AndroidBaseDialogStyleC);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("确定", onClickListener);
        // A null listener makes Cancel close the dialog without a callback. The dialog stays
        // cancelable, so back also closes it without calling onClickListener.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 输入框
     *
     * @param hint 输入框的提示文字
     */
    public static void prompt(Context context, String title, String hint, OnPromptCallBack callBack) {
        // No default text, and maxLength 0, which showPrompt treats as no length limit.
        showPrompt(context, title, null, hint, 0, callBack);
    }

    /**
     * 输入框，限制最大输入长度
     *
     * @param maxLength 最多可输入的字数
     */
    public static void prompt(Context context, String title, String hint, int maxLength, OnPromptCallBack callBack) {
        showPrompt(context, title, null, hint, maxLength, callBack);
    }

    /**
     * 输入框，带默认值
     *
     * @param defaultValue 输入框的初始内容
     * @param hint         输入框的提示文字
     */
    public static void prompt(Context context, String title, String defaultValue, String hint, OnPromptCallBack callBack) {
        showPrompt(context, title, defaultValue, hint, 0, callBack);
    }

    /**
     * maxLength 0 means no limit. Cancel (button or back) reports false with the current text.
     */
    private static void showPrompt(Context context, String title, String defaultValue, String hint, int maxLength, final OnPromptCallBack callBack) {
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(hint);
        if (maxLength > 0) {
            // LengthFilter counts UTF-16 chars, so a character outside the BMP, such as many
            // emoji, uses two of maxLength.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        if (defaultValue != null) {
            editText.setText(defaultValue);
            // Moves the cursor to the end of the default text so typing appends instead of
            // inserting at the start.
            editText.setSelection(editText.getText().length());
        }
        FrameLayout container = new FrameLayout(context);
        // The FrameLayout holds the padding, 20dp on each side and 8dp on top, so the field lines
        // up with the title text rather than touching the dialog edges.
        int padding = DensityUtils.dip2px(20);
        container.setPadding(padding, DensityUtils.dip2px(8), padding, 0);
        container.addView(editText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AndroidBaseDialogStyleC);
        builder.setTitle(title);
        builder.setView(container);
        // The text is read when OK is pressed, so it reflects the user's last edit. OK dismisses
        // without cancelling, so the cancel listener below does not fire as well.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callBack != null) {
                    callBack.promptResult(true, editText.getText().toString().trim());
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() rather than dismiss() routes the Cancel button through the
                // OnCancelListener, so the button, back and outside touches all give the same
                // single false result.
                dialog.cancel();
            }
        });
        // Fires for back, outside touch and the Cancel button. It still passes the current trimmed
        // text, so a caller can keep a draft.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callBack != null) {
                    callBack.promptResult(false, editText.getText().toString().trim());
                }
            }
        });
        builder.show();
    }
}
