/*
 * A DatePickerDialog that, with showDay false, replaces its title with the month name and year at
 * creation and again after every date change. With showDay true, the framework's own title is left
 * alone.
 */
package com.quabero.vector.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The service date picker. When the day is not shown, the title names month and year only.
 */
public class ServiceDatePickerDialog extends DatePickerDialog {

    private final boolean showDay;

    public ServiceDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                                   int dayOfMonth, boolean showDay) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        this.showDay = showDay;
        // super has already set its title by now; this call replaces it once showDay is known.
        updateTitle(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        updateTitle(year, month, day);
    }

    private void updateTitle(int year, int month, int day) {
        if (!showDay) {
            Calendar calendar = Calendar.getInstance();
            // The day is fixed at 1 because the lenient Calendar would roll a day 31 in a shorter
            // month into the next month. The month index is 0-based, as DatePicker reports it.
            calendar.set(year, month, 1);
            // "MMMM yyyy" gives the full month name and the year in the device's default locale.
            setTitle(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calendar.getTime()));
        }
    }
}
