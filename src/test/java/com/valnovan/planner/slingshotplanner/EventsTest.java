/*
 * Drives the whole app under Robolectric through SlingshotHost. The host's server holds calendars
 * and events, answers on a port, can be stopped and restarted, and logs each request by method,
 * path and account. Each test seeds events on days of the week the app opens on and opens
 * Slingshot. It then reads event lines from the weekly pager, or works the add, view, edit and
 * delete dialogs by clicking their fields, pickers and buttons. Results are checked on screen and
 * in what the server holds or was sent, including work queued offline or while the server is down.
 * Each click is followed by idling the main looper or by SlingshotHost.settle before the next
 * step.
 */
package com.valnovan.planner.slingshotplanner;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

/** The calendar's events through Slingshot, its service and dialogs, and the calendar stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class EventsTest {
    private static final String ADA = "ada@example.com";
    private static final String GRACE = "grace@example.com";
    private SlingshotHost host;
    private Slingshot activity;

    // Runs after every test, so each test assigns host first; close on a null host would throw a
    // NullPointerException.
    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void syncShowsTwoCalendarsOnTheirDaysAndTheCacheWhenOffline() throws Exception {
        host = new SlingshotHost(ADA);
        host.server.addCalendar(ADA, "work", "Work", "owner");
        // Only days of the opening week in the current year are used. trip is capped at 4, so trip
        // + 2 is at most 6, Sunday, and all three pieces of the trip stay on the page.
        List<Integer> days = daysThisYear();
        int first = days.get(0), last = days.get(days.size() - 1), trip = Math.min(first, 4);
        host.server.putEvent(ADA, ADA, event("Dentist", at(first, 10, 0), at(first, 11, 0)));
        host.server.putEvent(ADA, "work", event("Standup", at(last, 9, 0), at(last, 9, 30)));
        // Noon to 14:00 two days later touches three dates, so the week shows three pieces of
        // Trip.
        host.server.putEvent(ADA, "work", event("Trip", at(trip, 12, 0), at(trip + 2, 14, 0)));
        activity = host.open();
        assertWeek(first, last, trip);

        // Offline, the reopened activity has only what it kept from the first sync, and the same
        // lines must come back.
        host.setOnline(false);
        activity = host.reopen();
        assertWeek(first, last, trip);
    }

    // For each day d, n is the trip's day number, counted from 1 at trip. For d = trip + 1, n = 2,
    // and the only Trip line must be 'Trip (Day 2 of 3)'. Only the first piece carries a start
    // time, and days outside 1 to 3 show no Trip line.
    private void assertWeek(int first, int last, int trip) {
        for (int d = 0; d < 7; d++) {
            List<String> shown = lines(d);
            assertEquals(d == first, shown.contains("10:00 AM Dentist"));
            assertEquals(d == last, shown.contains("9:00 AM Standup"));
            int n = d - trip + 1;
            List<String> trips = shown.stream().filter(line -> line.contains("Trip")).collect(Collectors.toList());
            assertEquals(n < 1 || n > 3 ? asList() : asList((n == 1 ? "12:00 PM " : "") + "Trip (Day " + n + " of 3)"), trips);
        }
    }

    @Test
    public void addPutsAWeeklyEventOnTheChosenCalendarOrToastsWithoutAccount() throws Exception {
        // Two accounts, the second with a calendar it can write to, so the account and calendar
        // pickers offer a real choice.
        host = new SlingshotHost(ADA, GRACE);
        host.server.addCalendar(GRACE, "garden", "Garden", "writer");
        activity = host.open();
        int d = daysThisYear().get(0);
        AddEventDialog add = openAddDialog("Book club", d, 18, 30);
        ((TextView) add.getDialog().findViewById(R.id.edit_add_event_details)).setText("Room 4");
        // Each pick clicks a field, finds the list picker under its tag, and clicks the item with
        // that label. The calendar is picked after the account is chosen.
        pickItem(add, R.id.text_add_repeat_interval, AddEventDialog.repeat_list_picker_tag, "Weekly");
        pickItem(add, R.id.text_add_reminder_interval, AddEventDialog.reminder_list_picker_tag, "30 minutes before");
        pickItem(add, R.id.text_add_account, AddEventDialog.account_list_picker_tag, GRACE);
        pickItem(add, R.id.text_add_calendar, AddEventDialog.calendar_list_picker_tag, "Garden");
        add.getDialog().findViewById(R.id.image_add_colour).performClick();
        ShadowLooper.idleMainLooper();
        // The colour chooser is the latest AlertDialog, and the children of its view are its
        // colour cells.
        ViewGroup colours = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        colours.getChildAt(5).performClick(); // #fbd75b, the calendar's colour 5
        press(add.getDialog(), DialogInterface.BUTTON_POSITIVE);

        // The event lands on the chosen account's Garden calendar with the form's values
        // translated. Weekly becomes one RRULE line, the reminder becomes a 30-minute popup
        // override, and the clicked cell becomes colour id '5'.
        Event saved = host.server.events(GRACE, "garden").get(0);
        assertEquals("Book club", saved.getSummary());
        assertEquals("Room 4", saved.getDescription());
        assertEquals(at(d, 18, 30).getTime(), saved.getStart().getDateTime().getValue());
        assertEquals(asList("RRULE:FREQ=WEEKLY"), saved.getRecurrence());
        EventReminder reminder = saved.getReminders().getOverrides().get(0);
        assertEquals("popup 30", reminder.getMethod() + " " + reminder.getMinutes());
        assertEquals("5", saved.getColorId());
        assertEquals(asList("6:30 PM Book club"), lines(d));

        // With both accounts' prefixed settings set to false, the add button only shows the
        // no-accounts toast, and no add_event fragment is created.
        String prefix = activity.getString(R.string.settings_account_prefix);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(prefix + ADA, false).putBoolean(prefix + GRACE, false).commit();
        SlingshotHost.settle();
        activity.findViewById(R.id.fab_main).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.dialog_add_no_accounts_toast), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("add_event"));
    }

    @Test
    public void viewShowsTheEventAndOffersEditAndDeleteOnlyToItsOwner() throws Exception {
        host = new SlingshotHost(ADA);
        // A calendar with the reader role holds an event made by another address that guests
        // cannot modify. The viewer must offer no edit or delete for it.
        host.server.addCalendar(ADA, "team", "Team", "reader");
        int d = daysThisYear().get(0);
        EventReminder halfHour = new EventReminder().setMethod("popup").setMinutes(30);
        host.server.putEvent(ADA, ADA, event("Yoga", at(d, 7, 0), at(d, 8, 0)).setDescription("Bring a mat")
                .setRecurrence(asList("RRULE:FREQ=WEEKLY"))
                .setReminders(new Event.Reminders().setUseDefault(false).setOverrides(asList(halfHour))));
        host.server.putEvent(ADA, "team", event("Review", at(d, 14, 0), at(d, 15, 0))
                .setCreator(new Event.Creator().setEmail("bob@example.com")).setGuestsCanModify(false));
        activity = host.open();

        Dialog yoga = tap(d, "Yoga").getDialog();
        String date = new SimpleDateFormat("EEE, d MMM yyyy", Locale.US).format(at(d, 7, 0));
        // The texts follow viewerTexts' order. The account's own calendar is named 'Primary
        // calendar', and dates use the EEE, d MMM yyyy pattern.
        assertEquals(asList("Yoga", "Bring a mat", ADA, "Primary calendar", date, "7:00 AM", date, "8:00 AM",
                "30 minutes before", "Repeats"), viewerTexts(yoga));
        // The owner's event gets both toolbar items.
        assertEquals(2, ((Toolbar) yoga.findViewById(R.id.toolbar_event_dialog)).getMenu().size());
        yoga.dismiss();

        Dialog review = tap(d, "Review").getDialog();
        // A missing description shows as empty text, no reminder as 'None', and no recurrence as
        // 'Does not repeat'.
        assertEquals(asList("Review", "", ADA, "Team", date, "2:00 PM", date, "3:00 PM", "None", "Does not repeat"),
                viewerTexts(review));
        assertEquals(0, ((Toolbar) review.findViewById(R.id.toolbar_event_dialog)).getMenu().size());
    }

    // Reads the ten viewer fields in a fixed order, so the expected lists are compared field by
    // field.
    private static List<String> viewerTexts(Dialog viewer) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.text_event_summary, R.id.text_event_details, R.id.text_event_account,
                R.id.text_event_calendar, R.id.text_event_from_date, R.id.text_event_from_time, R.id.text_event_to_date,
                R.id.text_event_to_time, R.id.text_event_reminder_interval, R.id.text_event_repeat_interval})
            texts.add(((TextView) viewer.findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void editSendsTheNewTitleAndTimeAndTheViewShowsThem() throws Exception {
        host = new SlingshotHost(ADA);
        int d = daysThisYear().get(0);
        host.server.putEvent(ADA, ADA, event("Lunch", at(d, 12, 0), at(d, 13, 0)));
        activity = host.open();

        EventViewerDialog viewer = tap(d, "Lunch");
        // The edit form opens as a child fragment of the viewer, not of the activity.
        menu(viewer, R.id.menu_event_edit);
        EditDialog edit = shown(viewer.getChildFragmentManager(), "edit_dialog");
        ((TextView) edit.getDialog().findViewById(R.id.edit_add_event_desc)).setText("Team lunch");
        // Moving the start from 12:00 to 13:30 moves the end with it. The saved end is 14:30,
        // keeping the event one hour long.
        pickTime(edit, R.id.text_add_from_time, EditDialog.from_time_picker_tag, 13, 30);
        press(edit.getDialog(), DialogInterface.BUTTON_POSITIVE);

        Event saved = host.server.events(ADA, ADA).get(0);
        assertEquals("Team lunch", saved.getSummary());
        assertEquals(at(d, 13, 30).getTime(), saved.getStart().getDateTime().getValue());
        assertEquals(at(d, 14, 30).getTime(), saved.getEnd().getDateTime().getValue());
        assertEquals(asList("1:30 PM Team lunch"), lines(d));
    }

    @Test
    public void deleteRemovesAnEventTheWholeSeriesOrJustOneDay() throws Exception {
        host = new SlingshotHost(ADA);
        int d = daysThisYear().get(0);
        host.server.putEvent(ADA, ADA, event("Call", at(d, 9, 0), at(d, 10, 0)));
        // Call is a single event, Gym repeats daily and Choir weekly, all three on day d.
        Event gym = host.server.putEvent(ADA, ADA, event("Gym", at(d, 18, 0), at(d, 19, 0)).setRecurrence(asList("RRULE:FREQ=DAILY")));
        host.server.putEvent(ADA, ADA, event("Choir", at(d, 20, 0), at(d, 21, 0)).setRecurrence(asList("RRULE:FREQ=WEEKLY")));
        activity = host.open();
        assertEquals(3, lines(d).size());

        // Call gets the plain delete dialog. The two recurring events ask whether to delete one
        // occurrence or the series.
        deleteSingle(d, "Call");
        menu(tap(d, "Gym"), R.id.menu_event_delete);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // just this one
        menu(tap(d, "Choir"), R.id.menu_event_delete);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // all

        // Call and Choir are gone. What is left is the Gym series plus a cancelled exception whose
        // recurringEventId is the series and whose original start is the removed occurrence. Day d
        // shows nothing.
        List<Event> left = host.server.events(ADA, ADA);
        assertEquals(2, left.size());
        assertEquals("Gym", left.get(0).getSummary());
        assertEquals("cancelled " + gym.getId() + " " + at(d, 18, 0).getTime(), left.get(1).getStatus() + " "
                + left.get(1).getRecurringEventId() + " " + left.get(1).getOriginalStartTime().getDateTime().getValue());
        assertEquals(asList(), lines(d));
    }

    @Test
    public void offlineAddAndDeletesAreQueuedSavedReadBackAndSentInOrder() throws Exception {
        host = new SlingshotHost(ADA);
        host.server.addCalendar(ADA, "work", "Work", "owner");
        int d = daysThisYear().get(0);
        Event dentist = host.server.putEvent(ADA, ADA, event("Dentist", at(d, 10, 0), at(d, 11, 0)));
        Event standup = host.server.putEvent(ADA, "work", event("Standup", at(d, 9, 0), at(d, 9, 30)));
        activity = host.open();

        // Offline, the add and both deletes show on day d at once, while nothing reaches the
        // server.
        host.setOnline(false);
        press(openAddDialog("Picnic", d, 12, 0).getDialog(), DialogInterface.BUTTON_POSITIVE);
        deleteSingle(d, "Dentist");
        deleteSingle(d, "Standup");
        assertEquals(asList("12:00 PM Picnic"), lines(d));

        // After a reopen the queued changes still show and the request log still has no writes.
        activity = host.reopen();
        assertEquals(asList("12:00 PM Picnic"), lines(d));
        assertEquals(asList(), writes());

        // While the network is still connecting the queue waits; once connected, two broadcasts in
        // a row send it once.
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Nothing is sent while the network only reports connecting.
        SlingshotHost.settle();
        host.setOnline(true);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SlingshotHost.settle();
        String calendars = "/calendar/v3/calendars/";
        // The writes come in the order they were made: the add as a POST, then each delete to its
        // own calendar's path.
        assertEquals(asList("POST " + calendars + ADA + "/events by " + ADA,
                "DELETE " + calendars + ADA + "/events/" + dentist.getId() + " by " + ADA,
                "DELETE " + calendars + "work/events/" + standup.getId() + " by " + ADA), writes());
        assertEquals("Picnic", host.server.events(ADA, ADA).get(0).getSummary());
        assertEquals(asList("12:00 PM Picnic"), lines(d));
    }

    @Test
    public void serverCallsThatFailStayQueuedAndAreSentOnceTheServerAnswers() throws Exception {
        host = new SlingshotHost(ADA);
        int d = daysThisYear().get(0);
        Event call = host.server.putEvent(ADA, ADA, event("Call", at(d, 9, 0), at(d, 10, 0)));
        Event lunch = host.server.putEvent(ADA, ADA, event("Lunch", at(d, 12, 0), at(d, 13, 0)));
        activity = host.open();
        // The port is kept so the server can come back on the same one.
        int port = host.server.port();

        // With the server stopped, the add, edit and delete all fail, and the log below shows them
        // sent after the restart.
        host.server.stop();
        press(openAddDialog("Picnic", d, 15, 0).getDialog(), DialogInterface.BUTTON_POSITIVE);
        EventViewerDialog viewer = tap(d, "Lunch");
        menu(viewer, R.id.menu_event_edit);
        EditDialog edit = shown(viewer.getChildFragmentManager(), "edit_dialog");
        ((TextView) edit.getDialog().findViewById(R.id.edit_add_event_desc)).setText("Team lunch");
        press(edit.getDialog(), DialogInterface.BUTTON_POSITIVE);
        deleteSingle(d, "Call");

        // Restarting on the old port and reopening sends the three in order; the edit goes as a
        // PUT to the event's id.
        host.server.start(port);
        activity = host.reopen();
        String events = "/calendar/v3/calendars/" + ADA + "/events";
        assertEquals(asList("POST " + events + " by " + ADA, "PUT " + events + "/" + lunch.getId() + " by " + ADA,
                "DELETE " + events + "/" + call.getId() + " by " + ADA), writes());
    }

    @Test
    public void aServerThatDoesNotAnswerLeavesTheCalendarsAndTheirEventsShown() throws Exception {
        host = new SlingshotHost(ADA);
        host.server.addCalendar(ADA, "work", "Work", "owner");
        int d = daysThisYear().get(0);
        host.server.putEvent(ADA, "work", event("Standup", at(d, 9, 0), at(d, 9, 30)));
        activity = host.open();

        // Both refreshes run against a stopped server, and the Work calendar's Standup line must
        // stay on screen after each of them.
        host.server.stop();
        activity.update_calendar_info();
        SlingshotHost.settle();
        assertEquals(asList("9:00 AM Standup"), lines(d));
        activity.updateAccountCalendarMap();
        SlingshotHost.settle();
        assertEquals(asList("9:00 AM Standup"), lines(d));
    }

    // Every logged request that is not a GET, in log order, so tests compare the exact sequence of
    // writes.
    private List<String> writes() {
        return host.server.requestLog().stream().filter(request -> !request.startsWith("GET")).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- driving the app

    /** The add button, then a title and a start (day d of the shown week, at hour:minute) in the form. */
    private AddEventDialog openAddDialog(String title, int d, int hour, int minute) {
        activity.findViewById(R.id.fab_main).performClick();
        AddEventDialog add = shown(activity.getSupportFragmentManager(), "add_event");
        ((TextView) add.getDialog().findViewById(R.id.edit_add_event_desc)).setText(title);
        // Year, month and day of day d feed the date picker. Calendar counts months from 0, which
        // is what updateDate expects.
        GregorianCalendar day = new GregorianCalendar();
        day.setTime(at(d, 0, 0));
        // The date picker is a DialogFragment found by its tag in the form's child fragment
        // manager.
        add.getDialog().findViewById(R.id.text_add_from_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) shown(add.getChildFragmentManager(),
                AddEventDialog.from_date_picker_tag)).getDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(date, DialogInterface.BUTTON_POSITIVE);
        pickTime(add, R.id.text_add_from_time, AddEventDialog.from_time_picker_tag, hour, minute);
        return add;
    }

    // Clicks the time field and takes the time picker from the form's child fragment under the
    // tag. It then sets hour:minute and confirms.
    private static void pickTime(DialogFragment form, int field, String tag, int hour, int minute) {
        form.getDialog().findViewById(field).performClick();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) shown(form.getChildFragmentManager(), tag)).getDialog();
        time.updateTime(hour, minute);
        press(time, DialogInterface.BUTTON_POSITIVE);
    }

    /** Clicks a field of a form and the item with the given label in the list picker it opens. */
    private static void pickItem(DialogFragment form, int field, String tag, String label) {
        form.getDialog().findViewById(field).performClick();
        ListView list = ((AlertDialog) ((DialogFragment) shown(form.getChildFragmentManager(), tag)).getDialog()).getListView();
        // Each item is compared with equals and clicked by position, with the position passed as
        // the id as well; every matching item gets clicked.
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
        // Idles the main looper so the pick reaches the form before the next step.
        ShadowLooper.idleMainLooper();
    }

    // Confirms the named delete_dialog fragment, which single events get; recurring ones are
    // answered through the latest dialog instead.
    private void deleteSingle(int d, String summary) {
        EventViewerDialog viewer = tap(d, summary);
        menu(viewer, R.id.menu_event_delete);
        press(((DialogFragment) shown(viewer.getChildFragmentManager(), "delete_dialog")).getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    // Triggers the toolbar item by its id, as a tap would, then idles so the dialog that item
    // opens is shown.
    private static void menu(EventViewerDialog viewer, int item) {
        ((Toolbar) viewer.getDialog().findViewById(R.id.toolbar_event_dialog)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void press(Dialog dialog, int button) {
        // The date and time pickers are platform dialogs, while the forms use the support
        // AlertDialog. Each has its own getButton, so the dialog is cast to its own class.
        View view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        SlingshotHost.settle();
    }

    // Idles the main looper first so pending fragment transactions are done before the lookup. A
    // missing tag gives null, and the unchecked cast fails only where the caller assigns a wrong
    // type.
    @SuppressWarnings("unchecked")
    private static <T> T shown(FragmentManager manager, String tag) {
        ShadowLooper.idleMainLooper();
        return (T) manager.findFragmentByTag(tag);
    }

    /** Taps the line of an event on day d of the week on screen and answers the viewer it opens. */
    private EventViewerDialog tap(int d, String summary) {
        // Clicks every line whose text ends with the summary. The viewer is then looked up under
        // event_viewer in the weekly fragment's child manager.
        for (TextView line : lineViews(d))
            if (line.getText().toString().endsWith(summary))
                line.performClick();
        return shown(activity.getSupportFragmentManager().findFragmentByTag(Slingshot.FRAGMENT_TAG_WEEKLY)
                .getChildFragmentManager(), "event_viewer");
    }

    /** The event lines of day d (0 = Monday) on the week page on screen, without their bullet. */
    private List<String> lines(int d) {
        // Removes the ► bullet wherever it sits and trims, so lines compare with texts such as
        // '9:00 AM Standup'.
        return lineViews(d).stream().map(line -> line.getText().toString().replace("►", "").trim())
                .collect(Collectors.toList());
    }

    private List<TextView> lineViews(int d) {
        // Scrolls the current page's RecyclerView to day d so its item is laid out after the idle.
        // Each child of that day's event container is then taken as a line.
        ViewPager pager = activity.findViewById(R.id.viewpager_weekly);
        RecyclerView week = (RecyclerView) SlingshotHost.currentPage(pager);
        week.scrollToPosition(d);
        ShadowLooper.idleMainLooper();
        ViewGroup events = week.getLayoutManager().findViewByPosition(d).findViewById(R.id.linear_week_item_events);
        List<TextView> lines = new ArrayList<>();
        for (int i = 0; i < events.getChildCount(); i++)
            lines.add((TextView) events.getChildAt(i));
        return lines;
    }

    // ---------------------------------------------------------------- dates of the shown week

    /** Day d (0 = Monday) of the week Slingshot opens on, at hour:minute. */
    private static Date at(int d, int hour, int minute) {
        // The week holding today, at offset 0, whose day 0 is its Monday.
        DateRange week = new DateRange();
        week.fillCurrentWeek(new SlingshotState().today.getTime(), 0);
        GregorianCalendar day = new GregorianCalendar();
        day.setTime(week.getDayDate(d));
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        return day.getTime();
    }

    /** The days of that week that lie in this year, the span the sync fetches. */
    private static List<Integer> daysThisYear() {
        List<Integer> days = new ArrayList<>();
        // A day counts if noon on it falls in the current year.
        for (int d = 0; d < 7; d++)
            if (TimeUtility.getCalendar(at(d, 12, 0)).get(Calendar.YEAR) == new GregorianCalendar().get(Calendar.YEAR))
                days.add(d);
        return days;
    }

    private static Event event(String summary, Date start, Date end) {
        // Timed start and end taken from the instants of the given dates.
        return new Event().setSummary(summary)
                .setStart(new EventDateTime().setDateTime(new DateTime(start)))
                .setEnd(new EventDateTime().setDateTime(new DateTime(end)));
    }

    @Test
    public void aNewStartTimeKeepsTheDefaultEndOnItsDayWhenOpenedLateInTheEvening() throws Exception {
        host = new SlingshotHost(ADA);
        activity = host.open();
        activity.state.current_date.set(Calendar.HOUR_OF_DAY, 22); // the default runs 23:00 to 0:00
        activity.findViewById(R.id.fab_main).performClick();
        AddEventDialog add = shown(activity.getSupportFragmentManager(), "add_event");
        // Choosing 10:00 moves the start back. The saved end must follow one hour, 3,600,000 ms,
        // later, instead of staying at the midnight that closes the default slot.
        pickTime(add, R.id.text_add_from_time, AddEventDialog.from_time_picker_tag, 10, 0);
        press(add.getDialog(), DialogInterface.BUTTON_POSITIVE);

        Event saved = host.server.events(ADA, ADA).get(0);
        assertEquals(60 * 60 * 1000, saved.getEnd().getDateTime().getValue() - saved.getStart().getDateTime().getValue());
    }

    @Test
    public void viewerAndEditWithoutAnEventCloseWithAToast() throws Exception {
        host = new SlingshotHost(ADA);
        activity = host.open();
        // Each dialog gets empty arguments, so it has no event to show or edit.
        for (DialogFragment dialog : new DialogFragment[]{new EventViewerDialog(), new EditDialog()}) {
            dialog.setArguments(new Bundle());
            dialog.show(activity.getSupportFragmentManager(), "no_event");
            // Once the looper idles, nothing is left under the tag: the dialog closed itself and
            // left a toast containing 'not synced'.
            assertNull(shown(activity.getSupportFragmentManager(), "no_event"));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("not synced"));
        }
    }
}
