/*
 * Shows a full-screen dialog for composing a new calendar event and, when Save is pressed, turns
 * the form into a Google Calendar Event that is sent through the host activity's calendar service.
 * onCreateDialog builds the form, seeds the start and end times, the defaults and the best
 * account, then wires each field to a child picker fragment. The pickers report back through
 * setFromDate, setToDate, setFromTime, setToTime and onListPickerItemSelected, which update the
 * shared fields from_time, to_time, repeat_value, reminder_value, account, calendar and
 * calendar_id. setAccount and setCalendars work out which account and writable calendar the event
 * goes to. The host activity must be Slingshot, since its state, account-calendar map and calendar
 * service are all reached through casts.
 */
package com.valnovan.planner.slingshotplanner;

import android.accounts.Account;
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
import android.widget.TextView;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * Receives picker results through the date/time interface and both list-picker listener
 * interfaces, so every picker this dialog opens reports back to the same set of fields.
 */
public class AddEventDialog extends DialogFragment implements DateTimePickerInterface,
        ListPickerDialog.OnListPickerItemSelectedListener,
        ListPickerDialogStrings.OnListPickerItemSelectedListener {
     /**
      * Tags for the child pickers shown with getChildFragmentManager, one per picker so each can
      * be told apart in the child fragment manager.
      */
     public final static String from_date_picker_tag = "FROM_DATE_PICKER";
     public final static String from_time_picker_tag = "FROM_TIME_PICKER";
     public final static String to_date_picker_tag = "TO_DATE_PICKER";
     public final static String to_time_picker_tag = "TO_TIME_PICKER";
     public final static String repeat_list_picker_tag = "REPEAT_LIST_PICKER";
     public final static String reminder_list_picker_tag = "REMINDER_LIST_PICKER";
     public final static String account_list_picker_tag = "ACCOUNT_LIST_PICKER";
     public final static String calendar_list_picker_tag = "CALENDAR_LIST_PICKER";

    /**
     * Bound in onCreateDialog from the inflated add_event layout and null until then, so every
     * callback below assumes the dialog has already been created.
     */
    LinearLayout root_view = null;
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
     * A colour int as shown in colour_image; on save it is mapped back to a Calendar colour index
     * with EventColourMap.getIndexForBackground.
     */
    int colour_id = 0;
    /**
     * Start and end of the event, changed in place by the picker callbacks and, for all-day
     * events, by the Save handler.
     */
    GregorianCalendar from_time = null;
    GregorianCalendar to_time = null;
    /**
     * Set once the user picks the end time or end date directly; while false, changing the start
     * drags the matching part of the end along with it.
     */
    boolean to_time_modified = false;
    boolean to_date_modified = false;
    /**
     * Raw entries from the recurrence and reminder value arrays; NONE and -1 are the values the
     * Save handler treats as no recurrence and no reminder.
     */
    String repeat_value;
    String reminder_value;
    /**
     * Selected account name, calendar display name and calendar id; for the primary calendar the
     * id is set to the account name itself.
     */
    String account;
    String calendar;
    String calendar_id;

    /**
     * Localized picker titles, which onListPickerItemSelected also uses to tell which picker a
     * result came from.
     */
    private String repeat_title;
    private String reminder_title;
    private String account_title;
    private String calendar_title;

    @Override
    public void onListPickerItemSelected(String dialog_title, String name, String value, int index) {
        if (dialog_title.equals(repeat_title)) {
            String[] repeat_list_names = getResources().getStringArray(R.array.event_recurrence_names);
            String[] repeat_list_values = getResources().getStringArray(R.array.event_recurrence_values);

            repeat_value = repeat_list_values[index];
            repeat_text.setText(repeat_list_names[index]);
            final int selected_index = index;

            // Rebinds the click listener so that reopening the picker preselects the entry just
            // chosen, not the resource default set in onCreateDialog.
            repeat_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment repeat_fragment = ListPickerDialog.newInstance(repeat_title,
                            R.array.event_recurrence_names,
                            R.array.event_recurrence_values,
                            selected_index);
                    repeat_fragment.show(getChildFragmentManager(), repeat_list_picker_tag);
                }
            });
        } else if (dialog_title.equals(reminder_title)){
            String[] reminder_list_names = getResources().getStringArray(R.array.event_reminder_names);
            String[] reminder_list_values = getResources().getStringArray(R.array.event_reminder_values);

            reminder_value = reminder_list_values[index];
            reminder_text.setText(reminder_list_names[index]);
            final int selected_index = index;

            // Same rebinding as for repeat, keeping the reminder picker's preselection in step
            // with reminder_value.
            reminder_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment reminder_fragment = ListPickerDialog.newInstance(reminder_title,
                            R.array.event_reminder_names,
                            R.array.event_reminder_values,
                            selected_index);
                    reminder_fragment.show(getChildFragmentManager(), reminder_list_picker_tag);
                }
            });
        } else if (dialog_title.equals(account_title)) {
            // Switching account re-runs setAccount, which calls setCalendars with no existing
            // calendar, so the calendar falls back to an enabled writable calendar of the new
            // account.
            account = name;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            setAccount(getContext(), sharedPref, name);
        } else if (dialog_title.equals(calendar_title)) {
            // name and value are the calendar's display name and id from the parallel lists built
            // in setCalendars; passing name as the existing calendar keeps it selected while the
            // list and its listener are rebuilt.
            calendar = name;
            calendar_id = value;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            setCalendars(sharedPref, ((Slingshot) getActivity()).getAccountCalendarMap(), account, name);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wraps the context in a full-screen Material light theme so the alert dialog fills the
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen));
        final Context context = getContext();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        builder.setPositiveButton(R.string.dialog_add_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Save event to google calendar
                SlingshotEvent event = new SlingshotEvent();
                // account_name and calendar_id tell the calendar service where to insert the
                // event; calendar_id is the account name itself when the primary calendar is
                // chosen.
                event.account_name = account;
                event.calendar_id = calendar_id;

                // colour_id holds a colour int, so it is mapped back to the Calendar API colour
                // index before saving.
                event.event.setColorId(EventColourMap.getIndexForBackground(colour_id));
                event.event.setSummary(summary.getText().toString());
                event.event.setDescription(details.getText().toString());

                // If all day event, set from time to 00:00:00 and to time to 23:59:59
                if (all_day_switch.isChecked()) {
                    from_time.set(Calendar.HOUR_OF_DAY, 0);
                    from_time.set(Calendar.MINUTE, 0);
                    from_time.set(Calendar.SECOND, 0);
                    from_time.set(Calendar.MILLISECOND, 0);

                    to_time.set(Calendar.HOUR_OF_DAY, 23);
                    to_time.set(Calendar.MINUTE, 59);
                    to_time.set(Calendar.SECOND, 59);
                    to_time.set(Calendar.MILLISECOND, 999);
                }

                // Both ends are sent as timed DateTime values in the device's default time zone;
                // all-day events are also sent this way, spanning 00:00:00.000 to 23:59:59.999,
                // not as date-only values.
                EventDateTime from_event_date_time = new EventDateTime();
                from_event_date_time.setDateTime(new DateTime(from_time.getTime()))
                        .setTimeZone(TimeZone.getDefault().getID());
                event.event.setStart(from_event_date_time);

                EventDateTime to_event_date_time = new EventDateTime();
                to_event_date_time.setDateTime(new DateTime(to_time.getTime()))
                        .setTimeZone(TimeZone.getDefault().getID());
                event.event.setEnd(to_event_date_time);

                // Recurrence
                if (!repeat_value.equals("NONE")) {
                    // Builds a one-part rule from the stored value, so a value of WEEKLY gives
                    // RRULE:FREQ=WEEKLY; with no COUNT or UNTIL the event repeats indefinitely.
                    String rrule = "RRULE:FREQ=" + repeat_value;
                    event.event.setRecurrence(Arrays.asList(rrule));
                }

                // Reminder
                if (!reminder_value.equals("-1")) {
                    EventReminder reminder = new EventReminder();
                    // reminder_value is read as a number of minutes before the start; a value that
                    // is not an integer would throw NumberFormatException here and end the save.
                    reminder.setMinutes(Integer.parseInt(reminder_value));
                    reminder.setMethod("popup");
                    Event.Reminders reminders_list = new Event.Reminders();
                    // Turning useDefault off makes this single popup override replace the
                    // calendar's default reminders.
                    reminders_list.setUseDefault(false);
                    reminders_list.setOverrides(Arrays.asList(reminder));
                    event.event.setReminders(reminders_list);
                }

                ((Slingshot) getContext()).getCalendarService().addEvent(event);

            }
        });
        builder.setNegativeButton(R.string.dialog_add_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            } } );

        // The host activity's state supplies current_date, from which the default start is
        // derived.
        SlingshotState state = ((Slingshot) getContext()).state;

        // These must be set before any picker can report back, because onListPickerItemSelected
        // compares against them.
        repeat_title = getString(R.string.dialog_add_repeats);
        reminder_title = getString(R.string.dialog_add_reminder);
        account_title = getString(R.string.dialog_add_account);
        calendar_title = getString(R.string.dialog_add_calendar);

        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the AlertDialog becomes its container through
        // setView at the end.
        root_view = (LinearLayout) li.inflate(R.layout.add_event, null);

        toolbar = (Toolbar) root_view.findViewById(R.id.toolbar_add_event_dialog);

        summary = (EditText) root_view.findViewById(R.id.edit_add_event_desc);
        details = (EditText) root_view.findViewById(R.id.edit_add_event_details);
        all_day_switch = (Switch) root_view.findViewById(R.id.switch_add_all_day);
        from_date_text = (TextView) root_view.findViewById(R.id.text_add_from_date);
        from_time_text = (TextView) root_view.findViewById(R.id.text_add_from_time);
        to_date_text = (TextView) root_view.findViewById(R.id.text_add_to_date);
        to_time_text = (TextView) root_view.findViewById(R.id.text_add_to_time);
        repeat_text = (TextView) root_view.findViewById(R.id.text_add_repeat_interval);
        reminder_text = (TextView) root_view.findViewById(R.id.text_add_reminder_interval);
        colour_image = (ImageView) root_view.findViewById(R.id.image_add_colour);
        account_text = (TextView) root_view.findViewById(R.id.text_add_account);
        calendar_text = (TextView) root_view.findViewById(R.id.text_add_calendar);

        // Blanked before getBestAccount and setAccount run, and the views above must already be
        // bound because setAccount writes to them. If the account-calendar map is still null,
        // setAccount never calls setCalendars, so calendar and calendar_id stay blank.
        account = "";
        calendar = "";
        calendar_id = "";
        account = getBestAccount(context);
        setAccount(context, sharedPref, account);

        // The 24-hour setting is stored as the string 24 or 12, and counts as 12-hour when unset.
        boolean time_in_24 = ("24".equals(sharedPref.getString(getString(R.string.settings_key_24_hour_time), "12")));

        // Starts at the next whole hour after current_date and lasts one hour: a current_date of
        // 14:35 gives 15:00 to 16:00, while 23:35 rolls over to 00:00 to 01:00 on the next day.
        // Cloning leaves the shared state's calendar untouched.
        from_time = (GregorianCalendar) state.current_date.clone();
        from_time.add(Calendar.HOUR_OF_DAY,1);
        from_time.set(Calendar.MINUTE, 0);
        from_time.set(Calendar.SECOND, 0);
        from_time.set(Calendar.MILLISECOND, 0);
        to_time = (GregorianCalendar) from_time.clone();
        to_time.add(Calendar.HOUR_OF_DAY,1);

        from_date_text.setText(TimeUtility.printDateShort(from_time.getTime()));
        from_time_text.setText(TimeUtility.printTime(from_time.getTime(), time_in_24));
        to_date_text.setText(TimeUtility.printDateShort(to_time.getTime()));
        to_time_text.setText(TimeUtility.printTime(to_time.getTime(), time_in_24));

        String[] repeat_list_names = context.getResources().getStringArray(R.array.event_recurrence_names);
        final String[] repeat_list_values = context.getResources().getStringArray(R.array.event_recurrence_values);
        // The default indexes come from integer resources and must be valid positions in their
        // arrays, or the lookups below throw.
        final int repeat_list_default_index = context.getResources().getInteger(R.integer.event_recurrence_default_index);
        repeat_value = repeat_list_values[repeat_list_default_index];

        final String[] reminder_list_names = context.getResources().getStringArray(R.array.event_reminder_names);
        final String[] reminder_list_values = context.getResources().getStringArray(R.array.event_reminder_values);
        final int reminder_list_default_index = context.getResources().getInteger(R.integer.event_reminder_default_index);
        reminder_value = reminder_list_values[reminder_list_default_index];

        repeat_text.setText(repeat_list_names[repeat_list_default_index]);
        reminder_text.setText(reminder_list_names[reminder_list_default_index]);

        // The default colour is whatever EventColourMap gives for colour id 0, kept as a colour
        // int like the picker's results.
        colour_id = EventColourMap.getColorForId("0");
        colour_image.setBackgroundColor(colour_id);

        toolbar.setTitle(R.string.dialog_add_title);

        // Disabling the time fields while all-day is on stops their click listeners from opening
        // the time pickers; the stored hours are kept and only overwritten on save.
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
                // Passes the current start date, with Calendar.MONTH counted from zero, and marks
                // the picker with fromto set to from.
                DialogFragment date_picker = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putInt("year", from_time.get(Calendar.YEAR));
                args.putInt("month", from_time.get(Calendar.MONTH));
                args.putInt("day", from_time.get(Calendar.DAY_OF_MONTH));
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
                args.putInt("day", to_time.get(Calendar.DAY_OF_MONTH));
                args.putString("fromto", "to");
                date_picker.setArguments(args);
                date_picker.show(getChildFragmentManager(), to_date_picker_tag);
            }
        });
        from_time_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 24-hour setting is read again at click time, so a change made while the
                // dialog is open is honoured.
                boolean time_in_24 = ("24".equals(sharedPref.getString(getString(R.string.settings_key_24_hour_time), "12")));

                DialogFragment time_picker = new TimePickerFragment();
                Bundle args = new Bundle();
                args.putInt("hour", from_time.get(Calendar.HOUR_OF_DAY));
                args.putInt("minute", from_time.get(Calendar.MINUTE));
                args.putString("fromto", "from");
                args.putBoolean("time_in_24", time_in_24);
                time_picker.setArguments(args);
                time_picker.show(getChildFragmentManager(), from_time_picker_tag);
            }
        });
        to_time_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean time_in_24 = ("24".equals(sharedPref.getString(getString(R.string.settings_key_24_hour_time), "12")));

                DialogFragment time_picker = new TimePickerFragment();
                Bundle args = new Bundle();
                args.putInt("hour", to_time.get(Calendar.HOUR_OF_DAY));
                args.putInt("minute", to_time.get(Calendar.MINUTE));
                args.putString("fromto", "to");
                args.putBoolean("time_in_24", time_in_24);
                time_picker.setArguments(args);
                time_picker.show(getChildFragmentManager(), to_time_picker_tag);
            }
        });
        // This first listener always preselects the resource default; onListPickerItemSelected
        // replaces it after the first choice.
        repeat_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment repeat_fragment = ListPickerDialog.newInstance(getString(R.string.dialog_add_repeats),
                        R.array.event_recurrence_names,
                        R.array.event_recurrence_values,
                        repeat_list_default_index);
                repeat_fragment.show(getChildFragmentManager(), repeat_list_picker_tag);
            }
        });
        reminder_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment reminder_fragment = ListPickerDialog.newInstance(getString(R.string.dialog_add_reminder),
                        R.array.event_reminder_names,
                        R.array.event_reminder_values,
                        reminder_list_default_index);
                reminder_fragment.show(getChildFragmentManager(), reminder_list_picker_tag);
            }
        });
        colour_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers the colours in calendar_event_colours in a five-column grid; a
                // fast-choose tap applies the colour to the preview and to colour_id at once and
                // closes the picker with no confirm step.
                final ColorPicker color_picker = new ColorPicker(getActivity());
                color_picker.setColors(R.array.calendar_event_colours)
                        .setFastChooser(new ColorPicker.OnFastChooseColorListener() {
                            @Override
                            public void setOnFastChooseColorListener(int position, int color) {
                                colour_image.setBackgroundColor(color);
                                colour_id = color;
                                color_picker.dismissDialog();
                            }

                        })
                        .setColumns(5)
                        .show();
            }
        });

        builder.setView(root_view);
        return builder.create();
    }

    /**
     * Shows id as the account and, once the activity's account-calendar map has loaded, picks a
     * calendar for it and installs the account picker. With a null map only the label changes, and
     * the calendar label and both listeners are left as they were.
     */
    private void setAccount(Context context, SharedPreferences sharedPref, String id) {
        ConcurrentHashMap<String, List<CalendarListEntry>> account_calendar_map = ((Slingshot) getContext()).getAccountCalendarMap();
        account_text.setText(id);

        if (account_calendar_map != null) {
            setCalendars(sharedPref, account_calendar_map, id);

            // Create account list
            final Account[] accounts = PlayUtil.getGoogleAccounts(context);
            // An account whose preference is missing counts as enabled because the lookup defaults
            // to true, unlike the calendar preferences, which default to false.
            final ArrayList<String> account_strings = new ArrayList<>();
            for (int n = 0; n < accounts.length; n++) {
                // Check that preference for account is set to true
                if (sharedPref.getBoolean(getString(R.string.settings_account_prefix)+accounts[n].name, true)) {
                    account_strings.add(accounts[n].name);
                }
            }

            // indexOf gives -1 when id is not among the enabled accounts, for example when it was
            // turned off in settings, and the picker then receives -1 as its selected index.
            final String account_click_name = id;
            account_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment account_fragment = ListPickerDialogStrings.newInstance(account_title, account_strings, account_strings, account_strings.indexOf(account_click_name));
                    account_fragment.show(getChildFragmentManager(), account_list_picker_tag);
                }
            });
        }
    }

    /**
     * Chooses a calendar for account id with no prior choice, so setCalendars falls through to an
     * enabled writable calendar and prefers the primary one.
     */
    public void setCalendars(SharedPreferences sharedPref, ConcurrentHashMap<String, List<CalendarListEntry>> account_calendar_map, String id) {
        setCalendars(sharedPref, account_calendar_map, id, "");
    }

    /**
     * Rebuilds the calendar list for account id and settles calendar, calendar_id and the label.
     * existing is the display name to keep; when it equals id it stands for the primary calendar,
     * whose id is the account name. If the map holds no calendars for id, nothing is changed, not
     * even the label or the listener.
     */
    public void setCalendars(SharedPreferences sharedPref, ConcurrentHashMap<String, List<CalendarListEntry>> account_calendar_map, String id, String existing) {
        String calendar_name = existing;

        if (id.equals(existing)) {
            calendar_name = getString(R.string.primary_calendar);
            calendar = id;
            calendar_id = id;
        }

        // Parallel lists of display names and ids for the writable calendars only, in map order;
        // the picker's index links the two.
        final ArrayList<String> calendar_names = new ArrayList<>();
        final ArrayList<String> calendar_ids = new ArrayList<>();

        if (account_calendar_map.get(id) != null && !account_calendar_map.get(id).isEmpty()) {
            for (CalendarListEntry calendar_entry : account_calendar_map.get(id)) {
                // Don't allow a user to add events to readonly, or "free/busy" calendars
                if (calendar_entry.getAccessRole().equals("writer") || calendar_entry.getAccessRole().equals("owner")) {
                    if (calendar_entry.isPrimary()) {
                        calendar_names.add(getString(R.string.primary_calendar));
                    } else {
                        calendar_names.add(calendar_entry.getSummary());
                    }

                    calendar_ids.add(calendar_entry.getId());
                }
            }

            // If the existing calendar is empty, or is not an option in the new account's calendar list, find the first
            // enabled calendar in the list
            if (calendar_name.equals("") || !calendar_names.contains(calendar_name)) {
                if (account_calendar_map.get(id) != null && !account_calendar_map.get(id).isEmpty()) {
                    for (CalendarListEntry calendar_entry : account_calendar_map.get(id)) {
                        // Don't allow a user to add events to readonly, or "free/busy" calendars
                        if (calendar_entry.getAccessRole().equals("writer") || calendar_entry.getAccessRole().equals("owner")) {
                            // A calendar counts as enabled only if its preference, keyed by
                            // prefix, account and calendar id, is explicitly true. An enabled
                            // primary wins and ends the search; otherwise the first enabled
                            // non-primary calendar is taken only while calendar_name is still
                            // empty, and the loop goes on looking for an enabled primary.
                            String key = getString(R.string.settings_calendar_prefix) + id + "_" + calendar_entry.getId();
                            boolean is_calendar_selected = sharedPref.getBoolean(key, false);
                            if (is_calendar_selected) {
                                if (calendar_entry.isPrimary()) {
                                    calendar_name = getString(R.string.primary_calendar);
                                    calendar = id;
                                    calendar_id = id;
                                    break;
                                } else if (calendar_name.equals("")) {
                                    calendar_name = calendar_entry.getSummary();
                                    calendar = calendar_name;
                                    calendar_id = calendar_entry.getId();
                                }
                            }
                        }
                    }
                } else {
                    calendar_name = getString(R.string.primary_calendar);
                    calendar = id;
                    calendar_id = id;
                }
            }
            // Last resort when no writable calendar was picked: fall back to primary. For example,
            // with a primary that is owned but disabled, Work writable and enabled, and Holidays
            // read-only, the lists become Primary and Work, the search picks Work, and this step
            // is skipped.
            if (calendar_name.equals("")) {
                calendar_name = getString(R.string.primary_calendar);
                calendar = id;
                calendar_id = id;
            }

            calendar_text.setText(calendar_name);

            // The label chosen above is captured so the picker preselects it; indexOf gives -1 if
            // it is not in the list.
            final String calendar_click_name = calendar_name;
            calendar_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment calendar_fragment = ListPickerDialogStrings.newInstance(calendar_title, calendar_names, calendar_ids, calendar_names.indexOf(calendar_click_name));
                    calendar_fragment.show(getChildFragmentManager(), calendar_list_picker_tag);
                }
            });
        }
    }

    @Override
    public void setFromDate(int day, int month, int year){
        from_time.set(Calendar.DAY_OF_MONTH, day);
        from_time.set(Calendar.MONTH, month);
        from_time.set(Calendar.YEAR, year);
        from_date_text.setText(TimeUtility.printDateShort(from_time.getTime()));
        // Update to date to be same as from date unless it has already been changed
        if (!to_date_modified) {
            to_time.set(Calendar.DAY_OF_MONTH, day);
            to_time.set(Calendar.MONTH, month);
            to_time.set(Calendar.YEAR, year);
            to_date_text.setText(TimeUtility.printDateShort(to_time.getTime()));
        }
    }
    @Override
    public void setToDate(int day, int month, int year){
        to_time.set(Calendar.DAY_OF_MONTH, day);
        to_time.set(Calendar.MONTH, month);
        to_time.set(Calendar.YEAR, year);
        to_date_text.setText(TimeUtility.printDateShort(to_time.getTime()));
        to_date_modified = true;
    }
    @Override
    public void setFromTime(int hour, int minute){
        from_time.set(Calendar.HOUR_OF_DAY, hour);
        from_time.set(Calendar.MINUTE, minute);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean time_in_24 = ("24".equals(sharedPref.getString(getString(R.string.settings_key_24_hour_time), "12")));
        from_time_text.setText(TimeUtility.printTime(from_time.getTime(), time_in_24));
        // Update to time unless it has already been modified. Add 1 hour by default, from the
        // from date unless the to date has been chosen
        if (!to_time_modified) {
            if (!to_date_modified)
                to_time.set(from_time.get(Calendar.YEAR), from_time.get(Calendar.MONTH), from_time.get(Calendar.DAY_OF_MONTH));
            to_time.set(Calendar.HOUR_OF_DAY, hour);
            to_time.add(Calendar.HOUR_OF_DAY,1);
            to_time.set(Calendar.MINUTE, minute);
            to_date_text.setText(TimeUtility.printDateShort(to_time.getTime()));
            to_time_text.setText(TimeUtility.printTime(to_time.getTime(), time_in_24));
        }
    }
    @Override
    public void setToTime(int hour, int minute){
        to_time.set(Calendar.HOUR_OF_DAY, hour);
        to_time.set(Calendar.MINUTE, minute);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean time_in_24 = ("24".equals(sharedPref.getString(getString(R.string.settings_key_24_hour_time), "12")));
        to_time_text.setText(TimeUtility.printTime(to_time.getTime(), time_in_24));
        to_time_modified = true;
    }

    /**
     * Prefers the device's default Google account if any of its calendars is enabled in settings.
     * Otherwise it takes the first other non-blank account in the map that has an enabled
     * calendar, in the map's iteration order, which ConcurrentHashMap does not fix. With no
     * enabled calendar anywhere, or no map yet, it returns the default account. Unlike
     * setCalendars, this check ignores the access role.
     */
    private String getBestAccount(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String default_account = PlayUtil.getDefaultGoogleAccount(context);
        String best_account = default_account;
        ConcurrentHashMap<String, List<CalendarListEntry>> account_calendar_map = ((Slingshot) getContext()).getAccountCalendarMap();

        if (account_calendar_map != null) {

            // First check the default account
            if (account_calendar_map.get(best_account) != null && !account_calendar_map.get(best_account).isEmpty()) {
                for (CalendarListEntry calendar_entry : account_calendar_map.get(best_account)) {
                    String key = getString(R.string.settings_calendar_prefix) + best_account + "_" + calendar_entry.getId();
                    boolean is_calendar_selected = sharedPref.getBoolean(key, false);
                    if (is_calendar_selected) {
                        return best_account;
                    }
                }
            }

            // Blank names and the default account are skipped, since the default was already
            // checked above.
            for (String account_name : account_calendar_map.keySet()) {
                if ((account_name != null) && (!account_name.equals("")) && (!account_name.equals(default_account)) && (account_calendar_map.get(account_name) != null)) {
                    for (CalendarListEntry calendar_entry : account_calendar_map.get(account_name)) {
                        String key = getString(R.string.settings_calendar_prefix) + account_name + "_" + calendar_entry.getId();
                        boolean is_calendar_selected = sharedPref.getBoolean(key, false);
                        if (is_calendar_selected) {
                            return account_name;
                        }
                    }
                }
            }
        }
        return best_account;
    }

}
