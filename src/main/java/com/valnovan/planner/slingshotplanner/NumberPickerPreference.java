package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Holds an int under its key; NumberPickerPreferenceDialog edits it.
 */
public class NumberPickerPreference extends DialogPreference {

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        persistInt(value);
    }
}
