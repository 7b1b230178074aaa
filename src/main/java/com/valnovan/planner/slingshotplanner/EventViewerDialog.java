/*
 * Shows one calendar event, received as JSON in the fragment arguments, in a full-screen read-only
 * dialog, and lets the user delete or edit it from a toolbar menu. onCreateDialog parses the
 * event, inflates the layout, stores its views in fields and then calls updateEventDetails to fill
 * them, so the views must be looked up before that call. A single event is deleted through a child
 * DeleteDialog, and a recurring one through an all-or-one prompt; both routes end in
 * callDeleteSyncTask on the calendar service of the Slingshot context. Edits come back through
 * onFinishEditDialog, which replaces the event and refreshes the views.
 */
package com.valnovan.planner.slingshotplanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.EventReminder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class EventViewerDialog extends DialogFragment implements DeleteDialog.DeleteDialogListener, EditDialog.EditDialogListener {

    /**
     * Pairs an event with a flag saying whether its recurrences are to be deleted along with it.
     */
    public static class DeleteEventInfo {
        SlingshotEvent event;
        boolean delete_recurring;

        public DeleteEventInfo(SlingshotEvent event, boolean delete_recurring) {
            this.event = event;
            this.delete_recurring = delete_recurring;
        }
    }

    private LinearLayout root_view = null;
    private Toolbar toolbar = null;
    private TextView summary_text = null;
    private TextView details_text = null;
    private TextView all_day_text = null;
    private TextView from_date_text = null;
    private TextView from_time_text = null;
    private TextView to_date_text = null;
    private TextView to_time_text = null;
    TextView account_text = null;
    TextView calendar_text = null;
    TextView reminder_text = null;
    TextView repeat_text = null;
    private ImageView colour_image = null;
    /**
     * Holds the colour value resolved by EventColourMap, not the event's colour id, and is
     * recomputed on every updateEventDetails call.
     */
    private int colour_id = 0;

    /**
     * The event being shown. onCreateDialog sets it from the arguments and onFinishEditDialog
     * replaces it, and both view updates and deletes read it.
     */
    private SlingshotEvent event;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The themed context gives the built dialog the full-screen Material light style without
        // an action bar, so the toolbar in the layout serves as its title bar.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen));

        // Get the event passed via the bundle
        String event_json = getArguments().getString("EVENT", "");
        // The event arrives as JSON under the "EVENT" argument; a missing or empty value leaves
        // event null, which is refused below.
        if (!event_json.equals("")) {
            try {
                JsonFactory factory = new JacksonFactory();
                // Copy the event in
                event = factory.fromString(event_json, SlingshotEvent.class);
            } catch (IOException ex) {
                Toast.makeText(getContext(), "Error getting event: IO Exception: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                this.dismiss();
            }
        } else {
            Toast.makeText(getContext(), "Error getting event", Toast.LENGTH_SHORT).show();
            this.dismiss();
        }
        // dismiss() does not stop this method, so without an event it returns a plain dialog
        // before the code below dereferences event.
        if (event == null) {
            Toast.makeText(getContext(), getString(R.string.error_event_not_synced_cannot_view), Toast.LENGTH_LONG).show();
            this.dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        builder.setPositiveButton(R.string.dialog_event_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_interface, int id) {
            }
        });

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the view reaches the dialog later through builder.setView.
        root_view = (LinearLayout) inflater.inflate(R.layout.event_viewer, null);
        toolbar = (Toolbar) root_view.findViewById(R.id.toolbar_event_dialog);

        summary_text = (TextView) root_view.findViewById(R.id.text_event_summary);
        details_text = (TextView) root_view.findViewById(R.id.text_event_details);
        all_day_text = (TextView) root_view.findViewById(R.id.text_event_all_day);
        from_date_text = (TextView) root_view.findViewById(R.id.text_event_from_date);
        from_time_text = (TextView) root_view.findViewById(R.id.text_event_from_time);
        to_date_text = (TextView) root_view.findViewById(R.id.text_event_to_date);
        to_time_text = (TextView) root_view.findViewById(R.id.text_event_to_time);
        repeat_text = (TextView) root_view.findViewById(R.id.text_event_repeat_interval);
        reminder_text = (TextView) root_view.findViewById(R.id.text_event_reminder_interval);
        colour_image = (ImageView) root_view.findViewById(R.id.image_event_colour);
        account_text = (TextView) root_view.findViewById(R.id.text_event_account);
        calendar_text = (TextView) root_view.findViewById(R.id.text_event_calendar);
        // Must come after every findViewById above, since it writes into all of these view fields.
        updateEventDetails();

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // is_self holds when the creator's email equals the account the event was loaded under,
        // and the edit/delete menu appears if that or the guests-can-modify flag is true.
        boolean is_self = false;
        boolean can_modify = false;
        // Only show the edit/delete menu when appropriate
        if (event.event.getCreator() != null && event.event.getCreator().getEmail().equals(event.account_name))
            is_self = true;
        // Determine if can_modify, default to false on events without that flag
        can_modify = (event.event != null && event.event.getGuestsCanModify() != null && event.event.getGuestsCanModify()) ? true : false;

        // When neither condition holds no menu is inflated, and the dialog stays view-only with
        // just the back arrow.
        if (can_modify || is_self) {
            toolbar.inflateMenu(R.menu.event_viewer_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                // Items are matched by their displayed title against string resources, so the menu
                // titles must be exactly these strings.
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Check if we selected the delete option
                    if (item.getTitle().equals(getString(R.string.dialog_event_delete))) {
                        // TODO: Have to wait for sync to delete...
                        if (event.event == null || event.event.getId() == null || event.event.getId().equals("")) {
                            // A missing or empty id means the event has no server copy yet, so
                            // only a toast is shown and the viewer stays open.
                            Toast.makeText(getContext(), getString(R.string.error_event_not_synced_cannot_del), Toast.LENGTH_LONG).show();
                        } else {
                            // Delete the primary event plus all recurrences if appropriate
                            if (event.event.getRecurringEventId() == null || event.event.getRecurringEventId().equals("")) {
                                // Pop up the delete options
                                DeleteDialog delete_dialog = new DeleteDialog();
                                // Shown as a child of this fragment, which implements the
                                // DeleteDialog listener; its onFinishDeleteDialog deletes only
                                // this occurrence.
                                delete_dialog.show(getChildFragmentManager(), "delete_dialog");
                            }
                            else {
                                // This is recurring so show that dialog
                                AlertDialog.Builder delete_builder = new AlertDialog.Builder(getContext());
                                // Both buttons share deleteRepetitionDialogClickListener, which
                                // tells them apart by the which argument: positive deletes every
                                // repetition, negative only this one.
                                delete_builder.setMessage(R.string.dialog_delete_repeat_message).setTitle(R.string.dialog_delete_title)
                                        .setPositiveButton(R.string.dialog_delete_repeat_all, deleteRepetitionDialogClickListener)
                                        .setNegativeButton(R.string.dialog_delete_repeat_just_one, deleteRepetitionDialogClickListener).show();
                            }
                        }
                    }
                    if (item.getTitle().equals(getString(R.string.dialog_event_edit))) {
                        // Show the edit dialog
                        EditDialog edit_dialog = new EditDialog();
                        Bundle args = new Bundle();
                        // The edit dialog gets the event under the same "EVENT" key that this
                        // dialog reads, serialized by the event's toString.
                        args.putString("EVENT", event.toString());
                        edit_dialog.setArguments(args);
                        edit_dialog.show(getChildFragmentManager(), "edit_dialog");
                    }
                    // Returning true marks every click as handled, including titles that match
                    // neither option.
                    return true;
                }
            });
        }

        builder.setView(root_view);
        // builder.show() both creates and displays the dialog; this same instance is returned from
        // the method and closed by the back arrow.
        final Dialog dialog = builder.show();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Fills every cached view from event, and runs again after an edit. It reads the 24-hour
     * preference, the activity's account-to-calendar map and the reminder arrays in resources, so
     * the fragment must be attached to a Slingshot activity and onCreateDialog must have looked up
     * the views first.
     */
    public void updateEventDetails() {

        Context context = getContext();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference is stored as a string, and any value other than "24", including a missing
        // one that defaults to "12", gives 12-hour times.
        boolean is_24_time = "24".equals(preferences.getString(getString(R.string.settings_key_24_hour_time), "12"));

        if (null == event)
            Log.d("EventViewer", "event is null...");
        if (null == event.event)
            Log.d("EventViewer", "event.event is null...");
        if (null != event.event.getSummary() && !event.event.getSummary().equals(""))
            summary_text.setText(event.event.getSummary());
        // Update the linkable text views for hyperlinks if set
        if (null != event.event.getDescription() && !event.event.getDescription().equals("")) {
            details_text.setText(event.event.getDescription());
            // Make the links linkable
            Linkify.addLinks(details_text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            details_text.setMovementMethod(LinkMovementMethod.getInstance());
            details_text.setVisibility(View.VISIBLE);
        }
        else
            details_text.setVisibility(View.GONE);
        // Set account and calendar info
        if (null != event.account_name)
            account_text.setText(event.account_name);
        // Stays empty, which blanks the calendar label, when the event has no calendar id or its
        // account has no entry with that id.
        String calendar_name = "";
        if (null != event.calendar_id) {
            ConcurrentHashMap<String, List<CalendarListEntry>> account_calendar_map = ((Slingshot) getActivity()).getAccountCalendarMap();
            if (account_calendar_map.get(event.account_name) != null && !account_calendar_map.get(event.account_name).isEmpty()) {
                // The loop runs over every entry without stopping, so if ids repeat, the last
                // match sets the name.
                for (CalendarListEntry calendar_entry : account_calendar_map.get(event.account_name)) {
                    if (calendar_entry.getId().equals(event.calendar_id)) {
                        // A calendar whose id equals the account name is labelled with the
                        // primary-calendar string instead of its own summary.
                        if (calendar_entry.getId().equals(event.account_name)) {
                            // This is the primary account
                            calendar_name = getString(R.string.primary_calendar);
                        } else {
                            calendar_name = calendar_entry.getSummary();
                        }
                    }
                }
            }
        }
        calendar_text.setText(calendar_name);
        from_date_text.setText(TimeUtility.printDateShort(event.event.getStart()));
        to_date_text.setText(TimeUtility.printDateShort(event.event.getEnd()));
        // All-day events show the all-day row and hide the time texts with INVISIBLE, which keeps
        // their space in the layout; timed events remove the row with GONE and print the start and
        // end times.
        if (EventsUtil.isAllDay(event)) {
            ((TableRow) all_day_text.getParent()).setVisibility(View.VISIBLE);
            from_time_text.setVisibility(View.INVISIBLE);
            to_time_text.setVisibility(View.INVISIBLE);
        }
        else {
            ((TableRow) all_day_text.getParent()).setVisibility(View.GONE);
            from_time_text.setText(TimeUtility.printTime(event.event.getStart(), is_24_time));
            to_time_text.setText(TimeUtility.printTime(event.event.getEnd(), is_24_time));
        }
        colour_id = EventColourMap.getColorForId(event.event.getColorId());
        colour_image.setBackgroundColor(colour_id);
        // Enumerate the reminder list to see what matches...
        String[] reminder_list_names = context.getResources().getStringArray(R.array.event_reminder_names);
        // The names and values arrays run in parallel: a minutes value found at index i of the
        // values array is shown as the name at index i.
        String[] reminder_list_values = context.getResources().getStringArray(R.array.event_reminder_values);
        ArrayList<EventReminder> reminders = new ArrayList<>();
        if (event.event.getReminders() != null && event.event.getReminders().getOverrides() != null)
            reminders = new ArrayList<>(event.event.getReminders().getOverrides());
        int reminder_index = -1;
        if (reminders.size() > 0) {
            // TODO: Only checking the first...
            String reminder_value = Integer.toString(reminders.get(0).getMinutes());
            reminder_index = StringUtility.getIndexFromStringArray(reminder_list_values, reminder_value);
        }

        if (-1 != reminder_index) {
            reminder_text.setText(reminder_list_names[reminder_index]);
        }
        else {
            // With no overrides, or minutes not found in the values array, the first name is
            // shown.
            reminder_text.setText(reminder_list_names[0]);
        }
        // Check if this is a recurring event
        String recurring_id = event.event.getRecurringEventId();
        // An event counts as repeating only when it carries a non-empty recurring event id,
        // meaning it is one instance of a recurring series.
        if (recurring_id != null && !recurring_id.equals(""))
            repeat_text.setText(getString(R.string.dialog_event_repeats_yes));
        else
            repeat_text.setText(getString(R.string.dialog_event_repeats_no));
    }

    /**
     * Either button also dismisses this viewer afterwards; any other button value deletes nothing
     * but still dismisses.
     */
    DialogInterface.OnClickListener deleteRepetitionDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    callDeleteSyncTask(true);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    callDeleteSyncTask(false);
                    break;
            }
            EventViewerDialog.this.dismiss();
        }
    };

    /**
     * Deletes only this occurrence and then closes the viewer; it is reached from the DeleteDialog
     * that is shown for non-recurring events.
     */
    @Override
    public void onFinishDeleteDialog(boolean confirm_delete) {
        // Delete just this event without recurrences
        callDeleteSyncTask(false);
        // Need to close this dialog as well
        dismiss();
    }

    /**
     * Refreshes the views from the edited event before dismissing, so the fields reflect the new
     * event.
     */
    @Override
    public void onFinishEditDialog(SlingshotEvent event) {
        // Update the event passed in
        this.event = event;
        updateEventDetails();
        dismiss();
    }

    // Delete the event with or without recurrences *******************************************************************
    public void callDeleteSyncTask(boolean delete_recurring) {
        ((Slingshot) getContext()).getCalendarService().deleteEvent(event, delete_recurring);
    }
}
