/*
 * Checks event rules without going through the screens. These are: which events belong to a day
 * and in what order, how many dates an event covers and how it is split into one piece per date,
 * and which events count as all-day. They also cover how the offline operation queue is pruned,
 * saved and reloaded, and how colour ids map to palette colours. Events are built by the helpers
 * at the end, in month 0 of one year and in the default time zone. Tests that change the default
 * zone restore it in a finally block, because the zone is shared by the whole process.
 */
package com.valnovan.planner.slingshotplanner;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

/** The rules: events by day, multi-day and all-day events, the offline queue, event colours. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class EventRulesTest {

    @Test
    public void eventsForDayFollowTheServiceOrderAcrossDayEdges() {
        // West of UTC an all-day date's midnight comes after the UTC midnight its value holds.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            // The list is built in reverse time order, so the day lists depend on the order
            // sortSlingshotEvents leaves. They are compared in that order.
            List<SlingshotEvent> events = new ArrayList<>(asList(timed("next", 21, 0, 0), timed("last", 20, 23, 59),
                    timed("lunch", 20, 12, 0), allDay("holiday", "2026-01-20", "2026-01-21"), timed("midnight", 20, 0, 0),
                    timed("late", 19, 23, 59), timed("night", 19, 22, 0), timed("evening", 19, 18, 0)));
            SlingshotCalendarService.sortSlingshotEvents(events);
            // The helper gives a 23-hour start no extra hour, so 'late' starts and ends at 23:59
            // and stays on its start day.
            assertEquals(asList("evening", "night", "late"), summaries(EventsUtil.getEventsForDay(events, 2026, 0, 19)));
            // UTC midnight is 16:00 of the day before here, eight hours behind in winter. The
            // holiday is still listed only on its own date, ahead of the event at local midnight.
            assertEquals(asList("holiday", "midnight", "lunch", "last"), summaries(EventsUtil.getEventsForDay(events, 2026, 0, 20)));
            assertEquals(asList("next"), summaries(EventsUtil.getEventsForDay(events, 2026, 0, 21)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void multiDayEventsExpandOncePerDayAndAllDayEventsAreKnown() {
        // The all-day end date is exclusive: an end one date later covers one day, and an end
        // three dates later covers three.
        assertEquals(1, allDay("fair", "2026-01-20", "2026-01-21").spansHowManyDays());
        assertEquals(3, allDay("fair", "2026-01-20", "2026-01-23").spansHowManyDays());
        // A timed event counts the dates it touches: 09:00 to 17:00 touches one, and noon to 14:00
        // two days later touches three.
        assertEquals(1, timed("talk", 20, 9, 0, 20, 17, 0).spansHowManyDays());
        assertEquals(3, timed("trip", 20, 12, 0, 22, 14, 0).spansHowManyDays());

        List<SlingshotEvent> days = new ArrayList<>();
        // Expansion adds one piece per covered date to the given list. Each piece has its day
        // number and the day count appended to its summary.
        EventsUtil.ExpandAndAddEvent("ada@example.com", "work", timed("Trip", 20, 12, 0, 22, 14, 0).event, days);
        assertEquals(asList("Trip (Day 1 of 3)", "Trip (Day 2 of 3)", "Trip (Day 3 of 3)"), summaries(days));
        for (int i = 0; i < 3; i++) {
            assertEquals(asList(days.get(i)), EventsUtil.getEventsForDay(days, 2026, 0, 20 + i));
            assertEquals(i == 0 ? 3 : 0, days.get(i).span); // only the first day is written to the cache
            // Every piece keeps the calendar id passed to the expansion.
            assertEquals("work", days.get(i).calendar_id);
        }

        // All-day means a date-only event, or a timed one that covers a whole local day: midnight
        // to 23:59:59, or midnight to the next midnight. Midnight to 01:00 and 00:30 to the next
        // midnight do not qualify.
        assertTrue(EventsUtil.isAllDay(allDay("fair", "2026-01-20", "2026-01-21")));
        // setEnd returns the bare Event, so this line calls the isAllDay that takes an Event. The
        // end is reset because the helper cannot set seconds.
        assertTrue(EventsUtil.isAllDay(timed("day", 20, 0, 0, 20, 23, 59).event.setEnd(at(20, 23, 59, 59))));
        assertTrue(EventsUtil.isAllDay(timed("day", 20, 0, 0, 21, 0, 0)));
        assertFalse(EventsUtil.isAllDay(timed("early", 20, 0, 0, 20, 1, 0)));
        assertFalse(EventsUtil.isAllDay(timed("late start", 20, 0, 30, 21, 0, 0)));
    }

    @Test
    public void allDayEventsKeepTheirDatesAcrossTheAutumnClockChange() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles")); // clocks go back on 1 November 2026
        try {
            List<SlingshotEvent> days = new ArrayList<>();
            // The end is exclusive, so this covers three dates, and the second of them is the day
            // the clocks go back.
            EventsUtil.ExpandAndAddEvent("ada@example.com", "work", allDay("fair", "2026-10-31", "2026-11-03").event, days);
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            List<String> starts = new ArrayList<>();
            // Each piece's start is formatted as a local date. The changeover day lasts 25 hours,
            // so stepping by fixed 24 hours from the first midnight would put the last start at
            // 23:00 of the day before its date.
            for (SlingshotEvent day : days)
                starts.add(date.format(EventsUtil.getEventTimeMs(day)));
            assertEquals(asList("2026-10-31", "2026-11-01", "2026-11-02"), starts);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void offlineOperationsArePrunedSavedAndReadBackInOrder() throws Exception {
        SlingshotHost host = new SlingshotHost("ada@example.com");
        try {
            // Offline, every operation stays in the queue instead of being sent.
            host.setOnline(false);
            SlingshotCalendarService service = host.startService(); // queues its start-up sync
            // Syncs next to each other merge. The start-up sync and this request are saved as one,
            // and the two requests after the add as another.
            service.requestSync();
            service.addEvent(new SlingshotEvent("ada@example.com", "work", timed("Picnic", 20, 12, 0).event, 1));
            service.requestSync();
            service.requestSync();
            // "home" has no events in memory: its edit and delete are queued all the same.
            service.editEvent(new SlingshotEvent("ada@example.com", "home", timed("Call", 21, 9, 0).event.setId("ev8"), 1));
            service.deleteEvent(new SlingshotEvent("ada@example.com", "home", timed("Gym", 21, 18, 0).event.setId("ev9"), 1), true);
            // The queue is read from preferences only after the service is destroyed.
            SlingshotHost.settle();
            host.service.destroy();
            // 2 add, 3 edit, 4 delete (of the whole series)
            List<String> saved = asList("sync", "2 work Picnic null false", "sync", "3 home Call ev8 false", "4 home Gym ev9 true");
            assertEquals(saved, savedQueue());

            host.startService(); // reads the queue back and queues its own start-up sync
            SlingshotHost.settle();
            host.service.destroy();
            // On reload the saved operations come back unchanged and in order, followed by one new
            // sync.
            List<String> again = new ArrayList<>(saved);
            again.add("sync");
            assertEquals(again, savedQueue());
        } finally {
            host.close();
        }
    }

    /** The queue as saveOperationQueue wrote it, read with the classes loadOperationQueue reads it with. */
    private static List<String> savedQueue() throws Exception {
        // Reads the JSON array stored under PREFERENCES_OPERATION_QUEUE, defaulting to an empty
        // one. Each operation is rendered as 'sync', or as type, calendar id, summary, event id
        // and flag. An add has no id yet, so it prints null.
        String json = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(SlingshotCalendarService.PREFERENCES_OPERATION_QUEUE, "[]");
        List<String> operations = new ArrayList<>();
        for (SlingshotCalendarService.CalendarOperation operation
                : new JacksonFactory().fromString(json, SlingshotCalendarService.CalendarOperation.List.class)) {
            SlingshotEvent event = operation.slingshot_event;
            operations.add(operation.operation_type == SlingshotCalendarService.CalendarOperation.SYNC ? "sync"
                    : operation.operation_type + " " + event.calendar_id + " " + event.event.getSummary() + " "
                    + event.event.getId() + " " + operation.flag);
        }
        return operations;
    }

    @Test
    public void colourIdsAndThePickerColoursMapBothWays() {
        TypedArray colours = RuntimeEnvironment.getApplication().getResources().obtainTypedArray(R.array.calendar_event_colours);
        // For every palette index the id is that index as a decimal string, and the mapping holds
        // both ways. The default passed to the two-argument form is unused when the id is known.
        for (int id = 0; id < colours.length(); id++) {
            int colour = colours.getColor(id, 0);
            assertEquals(String.valueOf(id), EventColourMap.getIndexForBackground(colour));
            assertEquals(colour, EventColourMap.getColorForId(String.valueOf(id)));
            assertEquals(colour, EventColourMap.getColorForId(String.valueOf(id), Color.BLUE));
        }
        int first = colours.getColor(0, 0);
        // The first colour is read before recycle, since a recycled TypedArray must not be read
        // again.
        colours.recycle();
        // A colour that is not in the palette maps to id '0'.
        assertEquals("0", EventColourMap.getIndexForBackground(Color.rgb(0x12, 0x34, 0x56)));
        // An unknown id, null or '12', gives the first palette colour. The two-argument form
        // returns its given default for null instead.
        assertEquals(first, EventColourMap.getColorForId(null));
        assertEquals(first, EventColourMap.getColorForId("12"));
        assertEquals(Color.BLUE, EventColourMap.getColorForId(null, Color.BLUE));
    }

    // ---------------------------------------------------------------- events in January 2026

    private static EventDateTime at(int day, int hour, int minute, int second) {
        // Month 0 is January. The calendar is made at call time in the current default zone, so
        // the tests that change the zone get local times in it.
        return new EventDateTime().setDateTime(new DateTime(new GregorianCalendar(2026, 0, day, hour, minute, second).getTime()));
    }

    private static SlingshotEvent timed(String summary, int day, int hour, int minute) {
        // The end is one hour later unless the hour is 23. In that case it equals the start, so
        // the event never runs into the next day.
        return timed(summary, day, hour, minute, day, hour + (hour < 23 ? 1 : 0), minute);
    }

    private static SlingshotEvent timed(String summary, int day, int hour, int minute, int endDay, int endHour, int endMinute) {
        // Wraps an Event that has only a summary, start and end; its id, colour and recurrence
        // stay unset.
        return new SlingshotEvent("ada@example.com", "ada@example.com", new Event().setSummary(summary)
                .setStart(at(day, hour, minute, 0)).setEnd(at(endDay, endHour, endMinute, 0)), 1);
    }

    private static SlingshotEvent allDay(String summary, String start, String end) {
        // Date-only start and end, parsed from yyyy-MM-dd strings; the end is exclusive, as the
        // span checks show.
        return new SlingshotEvent("ada@example.com", "ada@example.com", new Event().setSummary(summary)
                .setStart(new EventDateTime().setDate(new DateTime(start)))
                .setEnd(new EventDateTime().setDate(new DateTime(end))), 1);
    }

    private static List<String> summaries(List<SlingshotEvent> events) {
        // Keeps list order, so assertions on these lists check order as well as membership.
        List<String> summaries = new ArrayList<>();
        for (SlingshotEvent event : events)
            summaries.add(event.event.getSummary());
        return summaries;
    }
}
