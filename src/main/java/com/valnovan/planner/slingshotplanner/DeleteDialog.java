package com.valnovan.planner.slingshotplanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

/*
    DeleteDialog
    A class to display a DialogFragment prompting user to delete a certain event
 */
public class DeleteDialog extends DialogFragment {

    /**
     * An empty public constructor is needed so the framework can recreate the fragment, for
     * example after a rotation.
     */
    public DeleteDialog() {}

    /*
        DeleteDialogListener
        Interface for a callback communicating the user's choice
     */
    public interface DeleteDialogListener {
        /**
         * This is only ever called with true; cancelling closes the dialog without a callback.
         */
        void onFinishDeleteDialog(boolean delete);
    }

    /*
        onCreateDialog
        Builds the DeleteDialog's view
        In: A Bundle of arguments
        Out: The build Dialog to display
     */
    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder's context is wrapped in a full-screen Material light theme, which sets the
        // dialog's look.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.getContext(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen));
        PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        builder.setPositiveButton(R.string.dialog_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The dialog must be shown from a parent fragment that implements
                // DeleteDialogListener. Without one the cast fails or the listener is null.
                DeleteDialogListener listener = (DeleteDialogListener) DeleteDialog.this.getParentFragment();
                listener.onFinishDeleteDialog(true);
            }
        });

        // Cancel only dismisses; the parent is not notified.
        builder.setNegativeButton(R.string.dialog_delete_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setTitle(R.string.dialog_delete_title);
        builder.setMessage(R.string.dialog_delete_message);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
