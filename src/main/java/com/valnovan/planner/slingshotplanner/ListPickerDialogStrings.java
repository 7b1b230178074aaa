/*
 * Shows a single-choice list built from two index-matched string lists passed in at runtime: the
 * first labels the rows, and the second gives the value reported for each row. newInstance puts
 * the title, both lists and the initially checked index into the fragment arguments. onCreate
 * copies them into fields and takes the parent fragment as the listener. onCreateDialog builds the
 * radio-button list, and a tap reports the name, value and index, then closes the dialog.
 */
package com.valnovan.planner.slingshotplanner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ListPickerDialogStrings extends DialogFragment {

    /**
     * Argument keys written by newInstance and read by this class's onCreate.
     */
    public static final String BUNDLE_LIST_PICKER_TITLE = "LIST_PICKER_TITLE";
    public static final String BUNDLE_LIST_PICKER_NAMES = "LIST_PICKER_NAMES";
    public static final String BUNDLE_LIST_PICKER_VALUES = "LIST_PICKER_VALUES";
    public static final String BUNDLE_LIST_PICKER_SELECTED_INDEX = "LIST_PICKER_SELECTED_INDEX";

    public String title;
    /**
     * Filled from the arguments in onCreate; list_values at index i is the value for the row
     * labelled by list_names at index i.
     */
    public ArrayList<String> list_names, list_values;
    public int selected_index;

    private OnListPickerItemSelectedListener callback;

    public static ListPickerDialogStrings newInstance(String title, ArrayList<String> list_names, ArrayList<String> list_values, int selected_index) {
        ListPickerDialogStrings f = new ListPickerDialogStrings();
        // Supply data input as an argument.
        Bundle args = new Bundle();
        args.putString(BUNDLE_LIST_PICKER_TITLE, title);
        args.putStringArrayList(BUNDLE_LIST_PICKER_NAMES, list_names);
        args.putStringArrayList(BUNDLE_LIST_PICKER_VALUES, list_values);
        args.putInt(BUNDLE_LIST_PICKER_SELECTED_INDEX, selected_index);

        f.setArguments(args);
        return f;
    }

    public interface OnListPickerItemSelectedListener {
        void onListPickerItemSelected(String title, String name, String value, int selected_index);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment parent = getParentFragment();
        try {
            // The parent fragment must implement this class's own listener interface; a parent
            // that implements only ListPickerDialog's interface of the same name fails this cast.
            callback = (OnListPickerItemSelectedListener) parent;
        } catch (ClassCastException cce) {
            throw new ClassCastException(
                    "Calling Fragment must implement OnListPickerItemSelectedListener");
        }

        title = getArguments().getString(BUNDLE_LIST_PICKER_TITLE);
        list_names = getArguments().getStringArrayList(BUNDLE_LIST_PICKER_NAMES);
        list_values = getArguments().getStringArrayList(BUNDLE_LIST_PICKER_VALUES);
        selected_index = getArguments().getInt(BUNDLE_LIST_PICKER_SELECTED_INDEX);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context)
                        .setTitle(title);
        // Row labels come from list_names alone, so that list must have been supplied to
        // newInstance.
        ArrayAdapter<String> array_adapter =
                new ArrayAdapter<String>(
                        context,
                        android.R.layout.select_dialog_singlechoice,
                        list_names.toArray(new String[0]));
        builder.setSingleChoiceItems(
                        array_adapter, selected_index,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Both lists are copied to arrays on each tap and indexed by
                                    // the tapped row, so list_values needs at least as many
                                    // entries as list_names: with names [Red, Blue] and values [r,
                                    // b], tapping row 0 reports Red, r and 0.
                                    String[] list_picker_names = list_names.toArray(new String[0]);
                                    String[] list_picker_values = list_values.toArray(new String[0]);

                                    callback.onListPickerItemSelected(
                                            title, list_picker_names[i], list_picker_values[i], i);
                                    // Closes the picker once the choice has been reported.
                                    dismiss();
                                }
                        });
        builder.create();
        return builder.create();
    }
}
