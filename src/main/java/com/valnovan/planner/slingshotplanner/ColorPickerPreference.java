/*
 * Opens a colour dialog on tap and stores the picked colour as an int under the preference's key.
 * The dialog is a five-column ColorPicker over the calendar_event_colours array, attached to what
 * Slingshot.scanForActivity returns for this preference's context.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * Stores a colour int under its key, chosen from calendar_event_colours with ColorPicker.
 * SettingsFragment hears the change and recolours the app.
 */
public class ColorPickerPreference extends Preference {

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        final ColorPicker color_picker = new ColorPicker(Slingshot.scanForActivity(getContext()));
        color_picker.setColors(R.array.calendar_event_colours)
                .setFastChooser(new ColorPicker.OnFastChooseColorListener() {
                    @Override
                    public void setOnFastChooseColorListener(int position, int color) {
                        // The change listener can veto the colour, and then nothing is stored; the
                        // dialog is dismissed either way.
                        if (callChangeListener(color))
                            persistInt(color);
                        color_picker.dismissDialog();
                    }
                })
                .setColumns(5)
                .show();
    }
}
