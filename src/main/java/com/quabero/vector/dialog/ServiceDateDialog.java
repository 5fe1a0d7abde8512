/*
 * Shows a date picker for a service date, preset from a "date" argument or today, and reports the
 * chosen date to the host activity through sendData.datePickerDialogResult.
 * DateTimeHelper.getServiceDateFormat decides the mode. When it returns zero, the picker's day
 * controls are hidden by reflection and false is passed to ServiceDatePickerDialog. Any other
 * value passes true and leaves the day visible.
 */
package com.quabero.vector.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.quabero.vector.util.DateTimeHelper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class ServiceDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private ServiceDatePickerDialog mDatePicker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Requires an arguments bundle; a missing "date" entry gives null, and today is kept.
        String date = getArguments().getString("date");
        int serviceDateFormat = DateTimeHelper.getServiceDateFormat(getActivity());
        if (date != null) {
            // The stored string is reformatted with reformatServiceDateWithDay and parsed with
            // getDateFormat. The year, month and day change only on a non-null result, and any
            // exception is logged while today is kept.
            try {
                String dateFormat = DateTimeHelper.getDateFormat();
                Date d = DateTimeHelper.dateFromString(DateTimeHelper.reformatServiceDateWithDay(getActivity(), date), dateFormat);
                if (d != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This fragment is the OnDateSetListener; the last argument is true only when the service
        // date format is nonzero.
        mDatePicker = new ServiceDatePickerDialog(getActivity(), this, year, month, day, serviceDateFormat != 0);

        DatePicker datePicker = mDatePicker.getDatePicker();
        if (serviceDateFormat == 0) {
            // Hide the day selection via reflection on the picker's internal views
            try {
                // getDeclaredFields lists only the fields of the picker's own runtime class. Any
                // of the three names present there is hidden; if none match, nothing is hidden and
                // no error occurs.
                Field[] datePickerFields = datePicker.getClass().getDeclaredFields();
                for (Field datePickerField : datePickerFields) {
                    if ("mDayPicker".equals(datePickerField.getName())
                            || "mDaySpinner".equals(datePickerField.getName())
                            || "mCalendarView".equals(datePickerField.getName())) {
                        datePickerField.setAccessible(true);
                        Object dayPicker = datePickerField.get(datePicker);
                        ((View) dayPicker).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mDatePicker;
    }

    /**
     * month arrives zero-based from DatePicker (March is 2) and is passed on as is; the host
     * activity must implement sendData.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        sendData activity = (sendData) getActivity();
        activity.datePickerDialogResult(year, month, day);
        getDialog().dismiss();
    }

    public interface sendData {
        void datePickerDialogResult(int year, int month, int day);
    }
}
