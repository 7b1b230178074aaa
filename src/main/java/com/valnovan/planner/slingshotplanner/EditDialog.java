/*
 * Shows a full-screen dialog for editing an already-synced calendar event, passed in as JSON under
 * the "EVENT" argument, and fills its fields from that event. On save it writes the edited values
 * back into the same event object, hands it to the activity's calendar service and then to the
 * parent fragment's EditDialogListener. Date, time and list choices arrive later from child picker
 * fragments through the setFromDate/setToDate/setFromTime/setToTime and onListPickerItemSelected
 * callbacks. These callbacks update the shared from_time, to_time, repeat_value and reminder_value
 * fields that the save button reads. onCreateDialog must run before any callback, because it
 * creates the calendars, views and preferences they use.
 */
package com.valnovan.planner.slingshotplanner;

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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import petrov.kristiyan.colorpicker.ColorPicker;

public class EditDialog extends DialogFragment implements DateTimePickerInterface, ListPickerDialog.OnListPickerItemSelectedListener {

    /**
     * Tags under which each picker dialog is shown through getChildFragmentManager, one per field
     * the user can pick.
     */
    public static final String from_date_picker_tag = "FROM_DATE_PICKER";
    public static final String from_time_picker_tag = "FROM_TIME_PICKER";
    public static final String to_date_picker_tag = "TO_DATE_PICKER";
    public static final String to_time_picker_tag = "TO_TIME_PICKER";
    public static final String reminder_list_picker_tag = "REMINDER_LIST_PICKER";
    public static final String repeat_list_picker_tag = "REPEAT_LIST_PICKER";

    /**
     * The save handler casts getParentFragment() to this type, so the hosting parent fragment must
     * implement it or saving throws ClassCastException.
     */
    public interface EditDialogListener {
        void onFinishEditDialog(SlingshotEvent slingshot_event);
    }

    /**
     * Decoded from the arguments in onCreateDialog; the save handler changes its wrapped event in
     * place and passes this same object to the service and the listener.
     */
    private SlingshotEvent event;

    // Root view
    LinearLayout root_view = null;

    // UI elements
    private Toolbar toolbar = null;
    Switch all_day_switch = null;
    EditText summary = null;
    EditText details = null;
    TextView from_date_text = null;
    TextView from_time_text = null;
    TextView to_date_text = null;
    TextView to_time_text = null;
    TextView reminder_text = null;
    TextView repeat_text = null;
    TextView account_text = null;
    TextView calendar_text = null;

    ImageView colour_image = null;
    /**
     * Holds an ARGB colour int, not a colour id: it starts as the colour for the event's colorId,
     * is replaced by the picker's colour, and is turned back into an id string on save.
     */
    int colour_id = 0;

    // Flags for user changes to data
    boolean to_time_modified = false;
    /**
     * Set to true only by setToDate and setToTime; while a flag is false, changing the start also
     * moves the matching part of the end.
     */
    boolean to_date_modified = false;

    // User selected repeat/reminder/recurrence
    String repeat_value;
    /**
     * Hold entries of event_recurrence_values and event_reminder_values; the save handler treats
     * "NONE" and "-1" as leaving the event's existing rule or reminders alone.
     */
    String reminder_value;

    @Override
    public void onListPickerItemSelected(final String dialog_title, String value_text, String value, final int selected_index) {
        String repeat_title = getString(R.string.dialog_add_repeats);
        String reminder_title = getString(R.string.dialog_add_reminder);
        if (dialog_title.equals(repeat_title)) {
            String[] repeat_list_names = getResources().getStringArray(R.array.event_recurrence_names);
            String[] repeat_list_values = getResources().getStringArray(R.array.event_recurrence_values);
            repeat_value = repeat_list_values[selected_index];
            repeat_text.setText(repeat_list_names[selected_index]);
            repeat_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment repeat_fragment = ListPickerDialog.newInstance(dialog_title, R.array.event_recurrence_names, R.array.event_recurrence_values, selected_index);
                    repeat_fragment.show(getChildFragmentManager(), repeat_list_picker_tag);
                }
            });
        } else if (dialog_title.equals(reminder_title)) {
            String[] reminder_list_names = getResources().getStringArray(R.array.event_reminder_names);
            String[] reminder_list_values = getResources().getStringArray(R.array.event_reminder_values);
            reminder_value = reminder_list_values[selected_index];
            reminder_text.setText(reminder_list_names[selected_index]);
            reminder_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment reminder_fragment = ListPickerDialog.newInstance(dialog_title, R.array.event_reminder_names, R.array.event_reminder_values, selected_index);
                    reminder_fragment.show(getChildFragmentManager(), reminder_list_picker_tag);
                }
            });
        }
    }

    // Preferences and the GregorianCalendar variables to hold from and to times
    private SharedPreferences preferences = null;
    /**
     * Created in onCreateDialog from the event's start and end, changed by the picker callbacks,
     * and snapped to day bounds on save when all-day is on.
     */
    GregorianCalendar from_time = null;
    GregorianCalendar to_time = null;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The theme wrapper makes the alert dialog use a full-screen, no-action-bar light theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen));
        final Context context = getContext();

        // Preference manager specific
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Grab arguments bundle
        Bundle args = getArguments();

        // Extract the event json string from the arguments parcel
        String event_json = args.getString("EVENT", "");

        // A missing EVENT argument returns the "" default and is reported as an error, as is JSON
        // that Jackson cannot read.
        if (!event_json.equals("")) {
            JsonFactory factory;
            try {
                factory = new JacksonFactory();
                event = factory.fromString(event_json, SlingshotEvent.class);
            } catch (IOException e) {
                Toast.makeText(getContext(),"Error getting event: IO Exception: " + e.getMessage(),Toast.LENGTH_SHORT).show();
                this.dismiss();
            }
        } else {
            Toast.makeText(getContext(),"Error getting event",Toast.LENGTH_SHORT).show();
            this.dismiss();
        }

        // Only an event that has a non-empty id is accepted; anything else is refused with the
        // not-synced error, and the dialog is dismissed without being built.
        if (event == null || event.event == null || event.event.getId() == null || event.event.getId().equals("")) {
            Toast.makeText(getContext(), getString(R.string.error_event_not_synced_cannot_edit),Toast.LENGTH_LONG).show();
            this.dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root_view = (LinearLayout)inflater.inflate(R.layout.add_event, null);
        toolbar = (Toolbar) root_view.findViewById(R.id.toolbar_add_event_dialog);
        summary = (EditText)root_view.findViewById(R.id.edit_add_event_desc);
        details = (EditText)root_view.findViewById(R.id.edit_add_event_details);
        all_day_switch = (Switch)root_view.findViewById(R.id.switch_add_all_day);
        from_date_text = (TextView)root_view.findViewById(R.id.text_add_from_date);
        from_time_text = (TextView)root_view.findViewById(R.id.text_add_from_time);
        to_date_text = (TextView)root_view.findViewById(R.id.text_add_to_date);
        to_time_text = (TextView)root_view.findViewById(R.id.text_add_to_time);
        repeat_text = (TextView)root_view.findViewById(R.id.text_add_repeat_interval);
        reminder_text = (TextView)root_view.findViewById(R.id.text_add_reminder_interval);
        colour_image = (ImageView)root_view.findViewById(R.id.image_add_colour);
        account_text = (TextView)root_view.findViewById(R.id.text_add_account);
        calendar_text = (TextView)root_view.findViewById(R.id.text_add_calendar);

        // These are not supported in current build of dialog
        account_text.setVisibility(View.GONE);
        calendar_text.setVisibility(View.GONE);

        // Load the event data
        from_time = TimeUtility.convertEventDateTime(event.event.getStart());
        to_time = TimeUtility.convertEventDateTime(event.event.getEnd());

        // The 24-hour setting is stored as a string, and any value other than "24", including the
        // "12" default, means 12-hour display.
        boolean time_in_24 = "24".equals(preferences.getString(getString(R.string.settings_key_24_hour_time),"12"));

        from_date_text.setText(TimeUtility.printDateShort(from_time.getTime()));
        from_time_text.setText(TimeUtility.printTime(from_time.getTime(),time_in_24));
        to_date_text.setText(TimeUtility.printDateShort(to_time.getTime()));
        to_time_text.setText(TimeUtility.printTime(to_time.getTime(),time_in_24));
        summary.setText(event.event.getSummary());
        details.setText(event.event.getDescription());

        toolbar.setTitle(R.string.dialog_edit_title);

        // Populate the reminder
        String[] reminder_list_names = context.getResources().getStringArray(R.array.event_reminder_names);
        String[] reminder_list_values = context.getResources().getStringArray(R.array.event_reminder_values);
        int reminder_list_default_index = context.getResources().getInteger(R.integer.event_reminder_default_index);

        // -1 marks "no matching entry". For example, a first override of 10 minutes searches the
        // reminder values for "10", and a minute count that is not listed leaves -1, so the else
        // branch below falls back to entry 0.
        int edit_reminder_index = -1;
        ArrayList<EventReminder> reminders = new ArrayList<>();
        if (event.event.getReminders() != null && event.event.getReminders().getOverrides() != null)
            reminders = new ArrayList<>(event.event.getReminders().getOverrides());
        if (reminders.size() > 0) {
            // Because we can only display one reminder, select the first if it exists
            reminder_value = Integer.toString(reminders.get(0).getMinutes());
            edit_reminder_index = StringUtility.getIndexFromStringArray(reminder_list_values, reminder_value);
        }
        if (-1 != edit_reminder_index) {
            reminder_text.setText(reminder_list_names[edit_reminder_index]);
        } else {
            // If there is no reminder, default to the first item in the list
            reminder_value = reminder_list_values[0];
            reminder_text.setText(reminder_list_names[0]);
            edit_reminder_index = 0;
        }

        // Populate the repeat, however, don't allow modifying the repeat on events in a series
        if (event.event.getRecurrence() != null || event.event.getRecurringEventId() != null) {
            TableRow tablerow_add_repeat = (TableRow)root_view.findViewById(R.id.tablerow_add_repeat);
            tablerow_add_repeat.setVisibility(View.GONE);
        }
        // The repeat always starts at the default entry, never at the event's current rule, and
        // this happens even when the row is hidden.
        String[] repeat_list_names = context.getResources().getStringArray(R.array.event_recurrence_names);
        String[] repeat_list_values = context.getResources().getStringArray(R.array.event_recurrence_values);
        int repeat_list_default_index = context.getResources().getInteger(R.integer.event_recurrence_default_index);

        repeat_value = repeat_list_values[repeat_list_default_index];
        repeat_text.setText(repeat_list_names[repeat_list_default_index]);

        // Converts the event's colorId string into a colour int via the shared map; a null colorId
        // gives entry 0's colour.
        colour_id = EventColourMap.getColorForId(event.event.getColorId());
        colour_image.setBackgroundColor(colour_id);

        // Add the buttons
        builder.setPositiveButton(R.string.dialog_add_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Collect the data and pass it back to the parent fragment

                event.event.setSummary(summary.getText().toString());
                event.event.setDescription(details.getText().toString());

                // If the event is an all day event, set the times to start and end of the day
                if (all_day_switch.isChecked()) {
                    // To day begins at 12:00 AM which is 00:00 in 24 hour time
                    from_time.set(Calendar.HOUR_OF_DAY,0);
                    from_time.set(Calendar.MINUTE,0);
                    from_time.set(Calendar.SECOND,0);
                    from_time.set(Calendar.MILLISECOND,0);
                    // All the way to 11:59 PM which is 23:59 in 24 hour time
                    to_time.set(Calendar.HOUR_OF_DAY,23);
                    to_time.set(Calendar.MINUTE,59);
                    to_time.set(Calendar.SECOND,59);
                    to_time.set(Calendar.MILLISECOND,999);
                }

                // Both ends are written as timed DateTimes in the device's default zone, so an
                // all-day choice is stored as 00:00:00.000 to 23:59:59.999 on those days rather
                // than as a date-only event.
                EventDateTime edt_start = new EventDateTime();
                edt_start
                        .setDateTime(new DateTime(from_time.getTime()))
                        .setTimeZone(TimeZone.getDefault().getID());
                event.event.setStart(edt_start);

                EventDateTime edt_end = new EventDateTime();
                edt_end
                        .setDateTime(new DateTime(to_time.getTime()))
                        .setTimeZone(TimeZone.getDefault().getID());
                event.event.setEnd(edt_end);

                // Turns the colour int back into an id string; a picked colour that is not in the
                // map's background list becomes "0".
                event.event.setColorId(EventColourMap.getIndexForBackground(colour_id));

                // Any value other than "NONE" replaces the whole recurrence list with the single
                // rule "RRULE:FREQ=" followed by that value; "NONE" keeps whatever recurrence the
                // event already had.
                if (!repeat_value.equals("NONE")) {
                    String rrule = "RRULE:FREQ="+repeat_value;
                    event.event.setRecurrence(Arrays.asList(rrule));
                }

                // Unless "-1", the event's reminders are replaced by one popup override of the
                // chosen minutes, with defaults turned off; a value that is not a whole number
                // makes parseInt throw here.
                if (!reminder_value.equals("-1")) {
                    EventReminder reminder = new EventReminder();
                    reminder.setMinutes(Integer.parseInt(reminder_value));
                    reminder.setMethod("popup");
                    Event.Reminders reminders_list = new Event.Reminders();
                    reminders_list.setUseDefault(false);
                    reminders_list.setOverrides(Arrays.asList(reminder));
                    event.event.setReminders(reminders_list);
                }

                // Hand the edited event to the calendar service
                ((Slingshot)getActivity()).getCalendarService().editEvent(event);

                // The parent is told only after editEvent has been called on the same event
                // object.
                EditDialogListener dialog_listener = (EditDialogListener) getParentFragment();
                dialog_listener.onFinishEditDialog(event);
            }
        });
        // Edits reach the event only in the save handler, so closing here leaves the event as it
        // was received.
        builder.setNegativeButton(R.string.dialog_add_discard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing, user discarded the changes
            }
        });

        // Button listeners

        all_day_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    from_time_text.setEnabled(false);
                    to_time_text.setEnabled(false);
                } else {
                    from_time_text.setEnabled(true);
                    to_time_text.setEnabled(true);
                }
            }
        });

        from_date_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // month is Calendar's zero-based MONTH, and setFromDate and setToDate write it
                // back through Calendar.MONTH, so the picker's values stay in that form; "fromto"
                // marks which end is being edited.
                DialogFragment date_picker = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putInt("year", from_time.get(Calendar.YEAR));
                args.putInt("month", from_time.get(Calendar.MONTH));
                args.putInt("day", from_time.get(Calendar.DATE));
                args.putString("fromto", "from");
                date_picker.setArguments(args);
                date_picker.show(getChildFragmentManager(), from_date_picker_tag);
            }
        });
        to_date_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment date_picker = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putInt("year", to_time.get(Calendar.YEAR));
                args.putInt("month", to_time.get(Calendar.MONTH));
                args.putInt("day", to_time.get(Calendar.DATE));
                args.putString("fromto", "to");
                date_picker.setArguments(args);
                date_picker.show(getChildFragmentManager(), to_date_picker_tag);
            }
        });
        from_time_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean time_in_24 = "24".equals(preferences.getString(getString(R.string.settings_key_24_hour_time),"12"));
                // The picker gets the 0–23 HOUR_OF_DAY whatever the display format, along with the
                // current 24-hour flag for how it should show the hour.
                DialogFragment time_picker = new TimePickerFragment();
                Bundle args = new Bundle();
                args.putInt("hour", from_time.get(Calendar.HOUR_OF_DAY));
                args.putInt("minute", from_time.get(Calendar.MINUTE));
                args.putString("fromto", "from");
                args.putBoolean("time_in_24",time_in_24);
                time_picker.setArguments(args);
                time_picker.show(getChildFragmentManager(), from_time_picker_tag);
            }
        });
        to_time_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean time_in_24 = "24".equals(preferences.getString(getString(R.string.settings_key_24_hour_time),"12"));
                DialogFragment time_picker = new TimePickerFragment();
                Bundle args = new Bundle();
                args.putInt("hour", to_time.get(Calendar.HOUR_OF_DAY));
                args.putInt("minute", to_time.get(Calendar.MINUTE));
                args.putString("fromto", "to");
                args.putBoolean("time_in_24",time_in_24);
                time_picker.setArguments(args);
                time_picker.show(getChildFragmentManager(), to_time_picker_tag);
            }
        });
        repeat_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the default index until a first selection, after which
                // onListPickerItemSelected installs a listener that uses the chosen index.
                DialogFragment repeat_fragment = ListPickerDialog.newInstance(getString(R.string.dialog_add_repeats), R.array.event_recurrence_names, R.array.event_recurrence_values, repeat_list_default_index);
                repeat_fragment.show(getChildFragmentManager(), repeat_list_picker_tag);
            }
        });
        // Copied into a final local so the anonymous listener can capture it; it is the matched or
        // fallback reminder index from above.
        final int initial_reminder_index = edit_reminder_index;
        reminder_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment reminder_fragment = ListPickerDialog.newInstance(getString(R.string.dialog_add_reminder), R.array.event_reminder_names, R.array.event_reminder_values, initial_reminder_index);
                reminder_fragment.show(getChildFragmentManager(), reminder_list_picker_tag);
            }
        });
        colour_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fast chooser applies the tapped colour at once and closes the picker;
                // colour_id keeps the raw colour int until save converts it.
                final ColorPicker color_picker = new ColorPicker(getActivity());

                color_picker.setColors(R.array.calendar_event_colours);

                color_picker.setFastChooser(new ColorPicker.OnFastChooseColorListener() {
                    @Override
                    public void setOnFastChooseColorListener(int position, int color) {
                        colour_image.setBackgroundColor(color);
                        colour_id = color;
                        color_picker.dismissDialog();
                    }

                });

                color_picker.setColumns(5);
                color_picker.show();

            }
        });

        builder.setView(root_view);

        // Build the dialog
        return builder.create();
    }

    @Override
    public void setFromDate(int day, int month, int year) {
        from_time.set(Calendar.DATE,day);
        from_time.set(Calendar.MONTH,month);
        from_time.set(Calendar.YEAR,year);
        from_date_text.setText(TimeUtility.printDateShort(from_time.getTime()));
        // Set the to date automatically to the from date if the to date has not yet been modified
        // This is convenient for facilitating single day events
        if (!to_date_modified) {
            to_time.set(Calendar.DATE,day);
            to_time.set(Calendar.MONTH,month);
            to_time.set(Calendar.YEAR,year);
            to_date_text.setText(TimeUtility.printDateShort(to_time.getTime()));
        }
    }

    @Override
    public void setToDate(int day, int month, int year) {
        to_time.set(Calendar.DATE,day);
        to_time.set(Calendar.MONTH,month);
        to_time.set(Calendar.YEAR,year);
        to_date_text.setText(TimeUtility.printDateShort(to_time.getTime()));
        to_date_modified = true;
    }

    @Override
    public void setFromTime(int hour, int minute) {
        from_time.set(Calendar.HOUR_OF_DAY,hour);
        from_time.set(Calendar.MINUTE,minute);
        boolean time_in_24 = "24".equals(preferences.getString(getString(R.string.settings_key_24_hour_time),"12"));
        from_time_text.setText(TimeUtility.printTime(from_time.getTime(),time_in_24));
        // Set the to time automatically to the 1 hour after from time if the to time has not yet been modified
        // This is convenient for facilitating 1 hour long events
        if (!to_time_modified) {
            to_time.set(Calendar.HOUR_OF_DAY,hour);
            to_time.add(Calendar.HOUR_OF_DAY,1);
            to_time.set(Calendar.MINUTE,minute);
            to_time_text.setText(TimeUtility.printTime(to_time.getTime(),time_in_24));
        }
    }

    @Override
    public void setToTime(int hour, int minute) {
        to_time.set(Calendar.HOUR_OF_DAY,hour);
        to_time.set(Calendar.MINUTE,minute);
        boolean time_in_24 = "24".equals(preferences.getString(getString(R.string.settings_key_24_hour_time),"12"));
        to_time_text.setText(TimeUtility.printTime(to_time.getTime(),time_in_24));
        to_time_modified = true;
    }
}
