/*
 * Lets the user pick a month and a year in two number pickers and passes them to a
 * DatePickerDialog listener. The caller sets month, year and the listener before the dialog is
 * shown; both pickers start at those values, and OK sends year, 1-based month and day 0 with no
 * picker view.
 */
package com.bralaza.runlogcom.libs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Picks a month (1-12) and a year, and answers onDateSet(null, year, month, 0) on OK.
 */
public class MonthYearPickerDialog extends DialogFragment {

    /**
     * Must be set to 1-12 before showing, because the picker clamps to its range.
     */
    public int month;
    public int year;
    /**
     * Called only on OK; Cancel closes the dialog without a call.
     */
    private DatePickerDialog.OnDateSetListener listener;

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Short month names in the default locale replace the numbers 1-12.
        monthPicker.setDisplayedValues(new DateFormatSymbols().getShortMonths());
        monthPicker.setValue(month);

        final NumberPicker yearPicker = new NumberPicker(getActivity());
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The range goes back 20 years, or further when the preset year is older.
        yearPicker.setMinValue(Math.min(year, thisYear - 20));
        yearPicker.setMaxValue(thisYear);
        yearPicker.setValue(year);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(monthPicker);
        layout.addView(yearPicker);

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The month stays 1-based here, unlike DatePicker's 0-based month, so
                        // listeners must not add 1.
                        listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
