/*
 * Shows a single-choice list whose row labels come from one string-array resource and whose
 * reported values come from a second, index-matched one. newInstance stores the title, both
 * resource ids and the initially checked index in the fragment arguments. onCreate copies them
 * into fields and takes the parent fragment as the listener. onCreateDialog builds the
 * radio-button list, and a tap reports the chosen name, value and index to that listener, then
 * closes the dialog.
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

public class ListPickerDialog extends DialogFragment {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    public static final String BUNDLE_LIST_PICKER_TITLE = "LIST_PICKER_TITLE";
    public static final String BUNDLE_LIST_PICKER_NAMES = "LIST_PICKER_NAMES";
    public static final String BUNDLE_LIST_PICKER_VALUES = "LIST_PICKER_VALUES";
    public static final String BUNDLE_LIST_PICKER_SELECTED_INDEX = "LIST_PICKER_SELECTED_INDEX";

    public String title;
    public int list_names_res, list_values_res;
    public int selected_index;

    /**
     * The parent fragment, set in onCreate, through which every item tap is reported.
     */
    private OnListPickerItemSelectedListener callback;

    public static ListPickerDialog newInstance(String title, int list_names_res, int list_values_res, int selected_index) {
        ListPickerDialog f = new ListPickerDialog();
        // Supply data input as an argument.
        Bundle args = new Bundle();
        args.putString(BUNDLE_LIST_PICKER_TITLE, title);
        args.putInt(BUNDLE_LIST_PICKER_NAMES, list_names_res);
        args.putInt(BUNDLE_LIST_PICKER_VALUES, list_values_res);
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

        // The dialog must be shown from a fragment's child fragment manager, and a parent that
        // does not implement OnListPickerItemSelectedListener makes the cast fail with the message
        // below.
        Fragment parent = getParentFragment();
        try {
            callback = (OnListPickerItemSelectedListener) parent;
        } catch (ClassCastException cce) {
            throw new ClassCastException(
                    "Calling Fragment must implement OnListPickerItemSelectedListener");
        }

        title = getArguments().getString(BUNDLE_LIST_PICKER_TITLE);
        list_names_res = getArguments().getInt(BUNDLE_LIST_PICKER_NAMES);
        list_values_res = getArguments().getInt(BUNDLE_LIST_PICKER_VALUES);
        selected_index = getArguments().getInt(BUNDLE_LIST_PICKER_SELECTED_INDEX);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context)
                        .setTitle(title);
        ArrayAdapter<String> array_adapter =
                new ArrayAdapter<String>(
                        context,
                        android.R.layout.select_dialog_singlechoice,
                        context.getResources().getStringArray(list_names_res));
        // selected_index pre-checks that row, and -1 leaves every row unchecked.
        builder.setSingleChoiceItems(
                        array_adapter, selected_index,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Names and values are read again at tap time and paired by
                                    // position, so both arrays need the same length and order:
                                    // with names {Small, Large} and values {s, l}, tapping row 1
                                    // reports Large, l and 1.
                                    String[] list_picker_names =
                                            context.getResources().getStringArray(list_names_res);
                                    String[] list_picker_values =
                                            context.getResources().getStringArray(list_values_res);

                                    callback.onListPickerItemSelected(
                                            title, list_picker_names[i], list_picker_values[i], i);
                                    // Dismissing right after the callback makes one tap both
                                    // choose an item and close the dialog.
                                    dismiss();
                                }
                        });
        builder.create();
        return builder.create();
    }
}
