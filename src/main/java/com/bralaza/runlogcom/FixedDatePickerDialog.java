/*
 * Shows a date picker preset from a Calendar and reports the chosen year, month and day only
 * through its own OK button.
 */
package com.bralaza.runlogcom;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker that calls its listener once, when OK is pressed, and not on cancel or dismiss.
 */
public class FixedDatePickerDialog extends DatePickerDialog {

    public FixedDatePickerDialog(Calendar dateToShow, Context context, final OnDateSetListener listener) {
        // The base dialog gets a null listener, so it never reports a date itself; the OK handler
        // below is the only place the caller's listener is called.
        super(context, null, dateToShow.get(Calendar.YEAR), dateToShow.get(Calendar.MONTH), dateToShow.get(Calendar.DAY_OF_MONTH));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DatePicker picker = getDatePicker();
                // Clearing focus makes the picker take a value still being typed into one of its
                // fields, before year, month and day are read; the month is zero-based, as in
                // Calendar.
                picker.clearFocus();
                listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        });
    }
}
