package com.bravivio.android.base.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

/**
 * 输入框工具
 */
public class EditUtils {

    /**
     * The trimmed text of a TextView/EditText, or null after showing msg as a toast when the text
     * is empty (the view then takes focus). A null view always shows msg and gives null.
     */
    public static Object checkNull(View view, String msg, Context context) {
        String value = view == null ? "" : getEditOrTextViewValue(view).trim();
        if (StringUtils.isEmpty(value)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            if (view != null) {
                view.requestFocus();
            }
            return null;
        }
        return value;
    }

    /**
     * The text of a TextView/EditText; "" for any other view or null.
     */
    public static String getEditOrTextViewValue(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        return "";
    }

    /**
     * Sets the text of a TextView/EditText; other views are left alone.
     */
    public static void setEditOrTextViewValue(View view, String value) {
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
        }
    }

    /**
     * Backspace at the cursor: a selection is deleted whole, an image span (a face placeholder)
     * that ends at the cursor is deleted whole, otherwise one character.
     */
    public static void deleteEdit(EditText editText) {
        Editable editable = editText.getText();
        int start = Selection.getSelectionStart(editable);
        int end = Selection.getSelectionEnd(editable);
        if (start < 0 || end < 0) {
            return;
        }
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
            return;
        }
        if (end == 0) {
            return;
        }
        int deleteStart = Character.isLowSurrogate(editable.charAt(end - 1)) && end >= 2 ? end - 2 : end - 1;
        for (ImageSpan span : editable.getSpans(end, end, ImageSpan.class)) {
            if (editable.getSpanEnd(span) == end) {
                deleteStart = Math.min(deleteStart, editable.getSpanStart(span));
            }
        }
        editable.delete(deleteStart, end);
    }
}
