/*
 * Shows a preference dialog holding a single centered NumberPicker. The picker's range is 0–10 and
 * it wraps around. onCreateDialogView builds the picker, then onBindDialogView loads the stored
 * count into it, then onDialogClosed reads it, so the calls rely on that order. On a positive
 * close, the chosen value is offered to the preference's change listener and is stored and shown
 * in the summary only if the listener accepts it.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class NumberPickerPreferenceDialog extends PreferenceDialogFragmentCompat
{
    /**
     * Picker bounds, plus the value shown when nothing has been stored yet.
     */
    private static final int MIN = 0, MAX = 10, DEFAULT = 2;
    public static final boolean SHOULD_WRAP = true;
    private NumberPicker number_picker;
    private int current_value;

    NumberPickerPreference number_picker_preference;

    @Override
    protected View onCreateDialogView(Context context)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Set default parameters to center the newly added number picker
        params.gravity = Gravity.CENTER;

        number_picker = new NumberPicker(getContext());
        number_picker.setLayoutParams(params);

        FrameLayout dialog_view = new FrameLayout(getContext());
        dialog_view.addView(number_picker);
        return dialog_view;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // Fetch current preference value for the number picker
        current_value = getPreference().getPreferenceManager().getSharedPreferences().getInt(getString(R.string.settings_key_num_historical), DEFAULT);

        // Set min number and max number
        number_picker.setMinValue(MIN);
        number_picker.setMaxValue(MAX);
        number_picker.setWrapSelectorWheel(SHOULD_WRAP);
        // Min and max are set before the value, so the picker applies the value within the 0–10
        // range.
        number_picker.setValue(current_value);
    }

    /**
     * The "key" argument is the one PreferenceDialogFragmentCompat reads to find its preference,
     * so getPreference works after creation.
     */
    public static NumberPickerPreferenceDialog newInstance(Preference preference)
    {
        NumberPickerPreferenceDialog my_dialog = new NumberPickerPreferenceDialog();
        Bundle my_bundle = new Bundle(1);
        my_bundle.putString("key", preference.getKey());
        my_dialog.setArguments(my_bundle);
        return my_dialog;
    }

    @Override
    public void onDialogClosed(boolean send_result)
    {
        if (send_result)
        {
            NumberPickerPreference number_picker_preference = (NumberPickerPreference) getPreference();
            // Clearing focus commits any number typed into the picker's text field before getValue
            // reads it.
            number_picker.clearFocus();

            // A listener returning false vetoes the change, and then neither the value nor the
            // summary is updated.
            if (number_picker_preference.callChangeListener(number_picker.getValue()))
            {
                number_picker_preference.setValue(number_picker.getValue());
                // The summary becomes the resource prefix, a space, and the value, for example the
                // prefix followed by " 3".
                number_picker_preference.setSummary(getContext().getString(R.string.settings_summary_pre_num_historical) + " " + new Integer(number_picker.getValue()).toString());
            }
        }
    }
}
