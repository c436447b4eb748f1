/*
 * Stand-in for SpinnerDatePicker (com.tsongkha.spinnerdatepicker): not served by any registry
 * reachable here; only the members this app calls.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

/**
 * The date picker handed to OnDateSetListener. It is the platform DatePicker; it shows spinners
 * when the context's theme sets android:datePickerStyle to a spinner-mode style.
 */
public class DatePicker extends android.widget.DatePicker {

    public DatePicker(Context context) {
        super(context);
    }
}
