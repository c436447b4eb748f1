/*
 * Stand-in for SpinnerDatePicker (com.tsongkha.spinnerdatepicker): not served by any registry
 * reachable here; only the members this app calls.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

/**
 * A dialog holding a DatePicker (spinners under the given theme). OK reports the picked date to
 * the callback, with the month 0-based as in Calendar; Cancel just closes.
 */
public class DatePickerDialog extends AlertDialog {

    /**
     * Receives the date chosen with OK.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, int theme, final OnDateSetListener callback, Calendar defaultDate, Calendar maxDate) {
        super(context, theme);

        // The dialog's own context carries the theme, so the picker is styled by it.
        final DatePicker datePicker = new DatePicker(getContext());
        datePicker.setCalendarViewShown(false);
        if(maxDate != null){
            datePicker.setMaxDate(maxDate.getTimeInMillis());
        }
        datePicker.init(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH), defaultDate.get(Calendar.DAY_OF_MONTH), null);
        setView(datePicker);

        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Commits a value still being typed into a spinner.
                datePicker.clearFocus();
                callback.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
