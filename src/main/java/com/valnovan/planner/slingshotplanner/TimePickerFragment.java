/*
 * Shows a time picker dialog whose starting hour, minute, clock format and "from" or "to" role
 * come from the fragment's arguments. When the user sets a time, it calls setFromTime or setToTime
 * on the parent fragment through DateTimePickerInterface, so it must be shown as a child of a
 * fragment that implements that interface.
 */
package com.valnovan.planner.slingshotplanner;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Holds "from" or "to"; any other value means onTimeSet reports nothing.
     */
    String fromto;

    DateTimePickerInterface time_picker_interface;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Take the initial time and which end to set from the arguments
        Bundle bundle = getArguments();
        // Missing arguments default to 00:00, the "from" end and a 12-hour clock.
        int hour = bundle.getInt("hour", 0);
        int minute = bundle.getInt("minute", 0);
        fromto = bundle.getString("fromto", "from");
        boolean time_in_24 = bundle.getBoolean("time_in_24", false);

        // The listener comes from the parent fragment rather than the activity, so the fragment
        // must be added with a child fragment manager.
        time_picker_interface = (DateTimePickerInterface) getParentFragment();
        if (time_picker_interface == null)
            Log.d("ARRRRGGGGHHH", " time_picker_interface is NULLLLLLLL");

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,time_in_24);
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        if (fromto.equals("from"))
            time_picker_interface.setFromTime(hour, minute);
        else if (fromto.equals("to"))
            time_picker_interface.setToTime(hour, minute);
    }
}
