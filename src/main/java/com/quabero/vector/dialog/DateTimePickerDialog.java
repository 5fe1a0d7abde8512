/*
 * Shows a dialog with a date picker and a time picker. They are preset from an optional
 * "estimatedTime" argument parsed by DateTimeHelper.stringToDate, or from the current moment if
 * that argument is absent or unparsable. Both buttons go to onClick, which reads the pickers back
 * into a Calendar. It then passes the button code and the resulting Date to the target fragment
 * through DateTimeDialogCallback. The picker fields are set in onCreateDialog, so they exist
 * before any click reads them.
 */
package com.quabero.vector.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.quabero.vector.R;
import com.quabero.vector.util.DateTimeHelper;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument key under which the caller passes the preset date-time string.
     */
    public static final String TAG_DATA_PASSED = "estimatedTime";
    public static final String TAG = "DateTimePickerDialog";
    /**
     * Kept as fields so onClick can read the values the user picked.
     */
    private DatePicker datePicker;
    private TimePicker timePicker;

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View rootView = inflater.inflate(R.layout.date_time_picker, null);
        datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
        timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
        String estimatedTime = null;
        // With no arguments bundle, or no "estimatedTime" key, estimatedTime stays null and the
        // pickers show the current moment.
        if (getArguments() != null) {
            if (getArguments().containsKey(TAG_DATA_PASSED)) {
                estimatedTime = getArguments().getString(TAG_DATA_PASSED);
            }
        }
        // Starts at now and is only replaced when the string parses to a non-null Date.
        Calendar c = Calendar.getInstance();
        if (estimatedTime != null) {
            Date date = DateTimeHelper.stringToDate(estimatedTime);
            if (date != null) {
                c.setTime(date);
            }
        }

        // Calendar.MONTH is zero-based, as DatePicker expects, so no offset is applied; March is
        // passed as 2. The null listener means no change callbacks.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        // The 24-hour view matches HOUR_OF_DAY (0–23), so hours go in and come out without AM/PM
        // conversion.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

        builder.setTitle(R.string.dialog_datetime_title);
        builder.setView(rootView);
        builder.setPositiveButton(R.string.dialog_datetime_set, this);
        builder.setNegativeButton(R.string.dialog_datetime_cancel, this);
        return builder.create();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // A target fragment must be set and must implement DateTimeDialogCallback; a wrong type
        // throws ClassCastException, and a missing one fails at the call below.
        DateTimeDialogCallback frag = (DateTimeDialogCallback) getTargetFragment();

        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        // Starts from now and overwrites only five fields, so seconds and milliseconds keep the
        // current values; picking 14:05 at a moment whose seconds are 17 gives 14:05:17.
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.YEAR, year);
        currentDate.set(Calendar.MONTH, month);
        currentDate.set(Calendar.DAY_OF_MONTH, day);
        currentDate.set(Calendar.HOUR_OF_DAY, hour);
        currentDate.set(Calendar.MINUTE, minute);
        // Called for both buttons with the picked date, so the receiver must check which to tell
        // Set from Cancel.
        frag.dateTimeDialogCallback(which, currentDate.getTime());

        // cancel() also notifies cancel listeners, which dismiss() does not.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            getDialog().cancel();
        } else {
            getDialog().dismiss();
        }
    }

    public interface OnDateTimeDialogClick {
        void onDateTimeDialogClick(int which, Date date);
    }

    /**
     * Implemented by the target fragment; which is DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    public interface DateTimeDialogCallback {
        void dateTimeDialogCallback(int which, Date date);
    }
}
