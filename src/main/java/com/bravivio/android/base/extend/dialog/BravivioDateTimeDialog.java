/*
 * Inflates a layout with a date picker and a time picker, seeds both from a millisecond time, and
 * shows them in an AlertDialog. On confirm it reads the pickers back into a fresh Calendar in the
 * default time zone and hands it to the callback; cancelling just dismisses. The call returns as
 * soon as the dialog is shown.
 */
package com.bravivio.android.base.extend.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.bravivio.android.base.R;

import java.util.Calendar;

/**
 * 日期时间选择对话框（年月日 + 24 小时制时分）
 */
public class BravivioDateTimeDialog {

    /**
     * 点击“确定”后回调选中的日期时间
     */
    public interface OnDateTimeConfirm {
        /**
         * @param calendar 选中的年月日时分，秒和毫秒为 0
         */
        void selectedDateTime(Calendar calendar);
    }

    /**
     * 弹出选择框
     *
     * @param title         标题
     * @param initialMillis 初始显示的时间（毫秒）
     * @param onDateTimeConfirm 只在点击“确定”时回调，“取消”只关闭
     */
    public static void selectTime(Context context, String title, long initialMillis, final OnDateTimeConfirm onDateTimeConfirm) {
        // Null root: the dialog supplies the layout parameters when the view is set.
        View view = LayoutInflater.from(context).inflate(R.layout.android_base_dialog_date_time, null);
        final DatePicker datePicker = view.findViewById(R.id.android_base_datePicker);
        final TimePicker timePicker = view.findViewById(R.id.android_base_timePicker);

        Calendar initial = Calendar.getInstance();
        initial.setTimeInMillis(initialMillis);
        // Calendar months count from 0, as DatePicker expects, so March is passed as 2. The null
        // listener means there are no change callbacks.
        datePicker.init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setIs24HourView(true);
        // setCurrentHour/Minute rather than setHour/Minute, which need API 23 (minSdk is 21).
        timePicker.setCurrentHour(initial.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(initial.get(Calendar.MINUTE));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AndroidBaseDialogStyleC);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A value typed into a spinner counts only once it loses focus.
                datePicker.clearFocus();
                timePicker.clearFocus();
                Calendar calendar = Calendar.getInstance();
                // Drops the current millisecond left by getInstance, which set() below would not
                // reset; for example, 437 ms.
                calendar.clear();
                // The month is again 0-based, and seconds are set to 0.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                if (onDateTimeConfirm != null) {
                    onDateTimeConfirm.selectedDateTime(calendar);
                }
            }
        });
        builder.setNegativeButton("取消", null);
        // Returns at once; the button listener runs later on the main thread.
        builder.show();
    }
}
