/*
 * Opens the date-time dialog at 1 May 2024 08:30 on a plain activity, changes the picker to 22:15
 * and confirms. The test checks that the callback gets the original date with the new time.
 */
package com.bravivio.android.base.extend.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.bravivio.android.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The date-time dialog opens at the given time and "确定" hands back the picked value.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioDateTimeDialogTest {

    @Test
    public void confirmReturnsPickedDateTime() {
        // A plain Activity is enough as the dialog's host.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.MAY, 1, 8, 30, 0);
        // A one-slot array lets the anonymous callback store a value while the local stays final.
        final Calendar[] picked = new Calendar[1];
        BravivioDateTimeDialog.selectTime(activity, "选择开始时间", start.getTimeInMillis(), new BravivioDateTimeDialog.OnDateTimeConfirm() {
            @Override
            public void selectedDateTime(Calendar calendar) {
                picked[0] = calendar;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker timePicker = dialog.findViewById(R.id.android_base_timePicker);
        // Confirms that the picker opens at the hour of the given start time.
        assertEquals(8, (int) timePicker.getCurrentHour());
        timePicker.setCurrentHour(22);
        timePicker.setCurrentMinute(15);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work posted by the button before the callback's value is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(picked[0]);
        // Year, month and day stay as given while hour and minute take the picked values.
        assertEquals(2024, picked[0].get(Calendar.YEAR));
        assertEquals(Calendar.MAY, picked[0].get(Calendar.MONTH));
        assertEquals(1, picked[0].get(Calendar.DAY_OF_MONTH));
        assertEquals(22, picked[0].get(Calendar.HOUR_OF_DAY));
        assertEquals(15, picked[0].get(Calendar.MINUTE));
    }
}
