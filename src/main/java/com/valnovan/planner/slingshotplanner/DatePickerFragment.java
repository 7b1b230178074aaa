/*
 * Shows a date picker dialog seeded from its arguments and reports the chosen date to its parent
 * fragment, which must implement DateTimePickerInterface. The "fromto" argument decides whether
 * setFromDate or setToDate receives the result. Missing arguments default to 1 January 1900 and
 * "from".
 */
package com.valnovan.planner.slingshotplanner;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    String fromto;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the date passed in the arguments as the default date in the picker
        Bundle bundle = getArguments();
        int year = bundle.getInt("year", 1900);
        // Month is zero-based as in Calendar, so 0 is January, and it is passed unchanged to both
        // the dialog and the callback.
        int month = bundle.getInt("month", 0);
        int day = bundle.getInt("day", 1);
        fromto = bundle.getString("fromto", "from");

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        if (fromto.equals("from")) {
            DateTimePickerInterface date_picker_interface = (DateTimePickerInterface) getParentFragment();
            // Arguments are reordered to day, month, year to match the interface.
            date_picker_interface.setFromDate(day, month, year);
        }
        else if (fromto.equals("to")) {
            DateTimePickerInterface date_picker_interface = (DateTimePickerInterface) getParentFragment();
            date_picker_interface.setToDate(day, month, year);
        }
    }

}
