package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for filtering, formatting and expanding events
 */

public class EventsUtil {

    /**
     * Moves base_date by day_offset calendar days, e.g. a Jan 31 base with offset 1 gives Feb 1,
     * then filters by that date.
     */
    public static List<SlingshotEvent> getEventsForDay(List<SlingshotEvent> events, Date base_date, int day_offset) {
        GregorianCalendar date = new GregorianCalendar();
        date.setTime(base_date);
        date.add(Calendar.DATE, day_offset);
        return getEventsForDay(events, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns the position of the first event with the given id, or -1; events without an id never
     * match.
     */
    public static int getIndexForEventId(List<SlingshotEvent> events, String id) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).event.getId() != null && events.get(i).event.getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The list must be sorted by start time (getEventTimeMs), or the binary search and the early
     * stop will skip events.
     */
    public static List<SlingshotEvent> getEventsForDay(List<SlingshotEvent> events, int year, int month, int day) {
        // Assume we have a sorted list of events so no need to rescan the entire list
        // Start just before the first event (roughly) on the date selected
        // And stop after the last event on the date selected

        // Selected start of day and end of day in milliseconds from epoch
        GregorianCalendar start_of_day = new GregorianCalendar(year, month, day, 0, 0, 0);
        GregorianCalendar end_of_day = new GregorianCalendar(year, month, day, 23, 59, 59);

        // Perform a binary search where:
        // Search for an event that is <= start of day but such that the event immediately after the found event is > the start of day
        int start_index = 0;
        List<SlingshotEvent> event_subset = new ArrayList<>();
        if (events != null) {
            int low = 0;
            int high = events.size() - 1;
            while (low <= high) {
                int mid = low + ((high - low) / 2);
                long temp_time = getEventTimeMs(events.get(mid));

                if (temp_time < start_of_day.getTime().getTime()) {
                    // Forget event 0 to mid inclusive to the right to search the next half
                    start_index = mid;
                    low = mid + 1;
                } else if (temp_time > start_of_day.getTime().getTime()) {
                    // Forget mid to event high
                    high = mid - 1;
                } else {
                    // This is an exact match to the start of day
                    start_index = mid;
                    break;
                }
            }

            // Have the start index in range but possibly pointing at a later event with the same time
            while (start_index > 0) {
                // Step back until the index becomes 0 or the previous event is before the start of day
                long temp_time = getEventTimeMs(events.get(start_index - 1));
                if (temp_time < start_of_day.getTime().getTime())
                    break;
                start_index--;
            }
            event_subset = new ArrayList<>();
            for (int index = start_index; index < events.size(); index++) {
                SlingshotEvent e = events.get(index);
                long temp_time = getEventTimeMs(e);
                // The scan runs one extra day past the end before stopping, giving some slack in
                // case the order is not exact; only events inside the day are kept.
                if (temp_time > end_of_day.getTime().getTime() + TimeUtility.DAY_IN_MS) {
                    // Events are sorted by time so this is the end
                    break;
                }
                if (temp_time >= start_of_day.getTime().getTime() && temp_time <= end_of_day.getTime().getTime())
                    event_subset.add(e);
            }
        }

        return event_subset;
    }

    /**
     * Returns 0 when the start has neither a date-time nor a date.
     */
    public static long getEventTimeMs(SlingshotEvent e) {
        long event_time = 0;

        if (e.event.getStart().getDateTime() != null) {
            event_time = e.event.getStart().getDateTime().getValue();
        } else if (e.event.getStart().getDate() != null) {
            // The dateTime null, try to pull out the date parts
            String myFormatString = "yyyy-MM-dd";
            // All-day dates are parsed as local midnight, so they line up with the local day
            // bounds in getEventsForDay.
            SimpleDateFormat df = new SimpleDateFormat(myFormatString, Locale.US);
            try {
                event_time = df.parse(e.event.getStart().getDate().toString()).getTime();
            } catch (Exception ex) {
                // If parsing fails, fall back to the raw date value
                event_time = e.event.getStart().getDate().getValue();
            }
        }

        return event_time;
    }

    public static List<String> getStrings(List<SlingshotEvent> events) {
        List<String> strings = new ArrayList<>();

        // Events without any start value are skipped rather than printed.
        for (SlingshotEvent e : events) {
            DateTime event_time = null;
            if (e.event.getStart().getDateTime() != null)
                event_time = e.event.getStart().getDateTime();
            else if (e.event.getStart().getDate() != null)
                event_time = e.event.getStart().getDate();
            else
                continue;
            strings.add(TimeUtility.printDate(event_time.getValue()) + ": " + e.event.getSummary() + " (" + getEventTime(e) + ")");
        }

        return strings;
    }

    public static String getEventTime(SlingshotEvent e) {
        long event_time = 0;
        if (e.event.getStart().getDateTime() != null)
            event_time = e.event.getStart().getDateTime().getValue();
        else if (e.event.getStart().getDate() != null)
            event_time = e.event.getStart().getDate().getValue();
        return TimeUtility.printTime(event_time);
    }

    public static boolean isAllDay(SlingshotEvent e) {
        return isAllDay(e.event);
    }

    /**
     * An event with no date-time on either end counts as all-day; a timed event counts only if it
     * starts at midnight and ends at 23:59:59 or at midnight.
     */
    public static boolean isAllDay(Event g_event) {
        boolean is_all_day = true;
        GregorianCalendar event_start = new GregorianCalendar();
        GregorianCalendar event_end = new GregorianCalendar();
        EventDateTime start = g_event.getStart();
        EventDateTime end = g_event.getEnd();
        if (start.getDateTime() != null || end.getDateTime() != null) { // TODO: This hack assumes if either is null then so is the other...
            if (start.getDateTime() != null)
                event_start.setTime(new Date(start.getDateTime().getValue()));
            else if (start.getDate() != null)
                event_start.setTime(new Date(start.getDate().getValue()));
            if (end.getDateTime() != null)
                event_end.setTime(new Date(end.getDateTime().getValue()));
            else if (end.getDate() != null)
                event_end.setTime(new Date(end.getDate().getValue()));
            // HOUR_OF_DAY never returns 24, so only the 0 case can match.
            if (event_start.get(GregorianCalendar.HOUR_OF_DAY) == 0 || event_start.get(GregorianCalendar.HOUR_OF_DAY) == 24) {
                // The start hour is 0 or 24, check the start minutes and seconds and the end time
                if (event_start.get(GregorianCalendar.MINUTE) != 0 || event_start.get(GregorianCalendar.SECOND) != 0) {
                    is_all_day = false;
                } else if ((event_end.get(GregorianCalendar.HOUR_OF_DAY) == 23 && event_end.get(GregorianCalendar.MINUTE) == 59
                        && event_end.get(GregorianCalendar.SECOND) == 59)
                        || ((event_end.get(GregorianCalendar.HOUR_OF_DAY) == 0 || event_end.get(GregorianCalendar.HOUR_OF_DAY) == 24)
                            && event_end.get(GregorianCalendar.MINUTE) == 0 && event_end.get(GregorianCalendar.SECOND) == 0)) {
                    // All is good, leave set to true
                } else {
                    is_all_day = false;
                }
            } else {
                is_all_day = false;
            }
        }
        return is_all_day;
    }

    public static void ExpandAndAddEvent(String account_name, String calendar_id, Event event, List<SlingshotEvent> events) {
        SlingshotEvent s_event = new SlingshotEvent();
        s_event.account_name = account_name;
        s_event.calendar_id = calendar_id;
        s_event.event = event;
        // Determine if we need to expand this as an event
        // Append " (Day x of y)"
        // Create multiple events over at least y days from the first event start
        int span = s_event.spansHowManyDays();
        s_event.span = span;
        // Multi-day events become one entry per day, e.g. a 3-day span gives "(Day 1 of 3)"
        // through "(Day 3 of 3)".
        if (1 == span) {
            // This event is within a single day so just add it as is
            events.add(s_event);
        } else {
            // Expand this into multiple events with different dates and labels
            String original_title = s_event.event.getSummary();
            int total_days = span;
            for ( ; span > 0; span--) {
                // Copy the underlying Google event for this day
                Event new_google_event = SlingshotEvent.WeakEventCopy(s_event.event);
                // Only the first copy keeps the full span; later days get span 0.
                SlingshotEvent new_event = new SlingshotEvent(s_event.account_name, s_event.calendar_id, new_google_event, (total_days == span) ? span : 0);
                new_event.event.setSummary(original_title + " (Day " + (total_days - span + 1) + " of " + total_days + ")");
                // Advance the start datetime of this object by the number of days required
                new_event.advanceStart(total_days - span);
                events.add(new_event);
            }
        }
    }

    public static SpannableStringBuilder getHistoricalEventsByDate(Date date, Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int num_historical_events = pref.getInt(context.getString(R.string.settings_key_num_historical), Slingshot.NUM_HISTORICAL_EVENTS);

        String month = TimeUtility.printMonthEnglish(date);
        String day = TimeUtility.printDay(date);
        ArrayList<HistoricalEvent> event_list = Slingshot.event_table.get(month, day);
        SpannableStringBuilder events = null;
        if (event_list == null) {
            events = new SpannableStringBuilder("");
        } else {
            // -1 means show all, otherwise pick a random subset of the requested size
            if (-1 == num_historical_events)
                num_historical_events = event_list.size();
            else if (num_historical_events > event_list.size()) {
                num_historical_events = event_list.size();
            } else {
                // This shuffles the list stored in the shared table in place.
                Collections.shuffle(event_list);
                ArrayList<HistoricalEvent> temp_event_list = new ArrayList<>();
                for (int n = 0; n < num_historical_events; n++)
                    temp_event_list.add(event_list.get(n));
                event_list = temp_event_list;
            }
            Collections.sort(event_list, new HistoricalEvent.HistoricalEventComparator());
            events = new SpannableStringBuilder("");
            for (int n = 0; n < num_historical_events; n++) {
                if (n > 0)
                    events.append("\n");
                String temp = "";
                if (!"".equals(event_list.get(n).year))
                    temp += event_list.get(n).year + " ";
                // Escaped quotes in the stored text are turned back into plain quotes.
                temp += event_list.get(n).event.replace("\\\"", "\"");
                int current_length = events.length();
                events.append(temp);
                int indent = 20;
                // The hanging indent applies to wrapped lines only: first line margin 0, following
                // lines 20dp.
                events.setSpan(new LeadingMarginSpan.Standard(0, LayoutUtils.dpToPx(context, indent)), current_length, current_length + temp.length(), 0);
            }
        }
        return events;
    }

    public static ArrayList<HistoricalEvent> getAllHistoricalEventsByDate(Date date) {
        String month = TimeUtility.printMonthEnglish(date);
        String day = TimeUtility.printDay(date);
        ArrayList<HistoricalEvent> event_list = Slingshot.event_table.get(month, day);
        if (event_list == null) {
            event_list = new ArrayList<>();
        } else {
            Collections.sort(event_list, new HistoricalEvent.HistoricalEventComparator());
        }
        return event_list;
    }
}
