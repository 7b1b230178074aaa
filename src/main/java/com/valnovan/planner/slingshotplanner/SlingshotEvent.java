/*
 * Wraps a calendar API Event together with the account name and calendar id it came from and the
 * number of days it covers. It extends GenericJson with @Key fields, so a JSON parser can fill it,
 * and toString writes the same four fields out as hand-built JSON. spansHowManyDays works out the
 * day count from the event's start and end, whether they are all-day dates or timed values.
 * advanceStart moves the start forward to a later date, and WeakEventCopy builds a new Event
 * sharing a chosen set of fields.
 */
package com.valnovan.planner.slingshotplanner;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class SlingshotEvent extends GenericJson {
    @Key("account_name")
    public String account_name;

    @Key("calendar_id")
    public String calendar_id;

    @Key("event")
    public Event event;

    /**
     * Number of days the event covers, starting at 1 and set by calculateAndSetSpan().
     */
    @Key("span")
    public int span;


    public SlingshotEvent() {
        super();

        span = 1;
        account_name = "";
        calendar_id = "";
        event = new Event();
    }


    /**
     * The new object shares the same Event reference, so changes to one object's event show in the
     * other.
     */
    public SlingshotEvent(SlingshotEvent old_event) {
        super();

        account_name = old_event.account_name;
        calendar_id = old_event.calendar_id;
        event = old_event.event;
        span = old_event.span;
    }


    public SlingshotEvent(String account_name, String calendar_id, Event event, int span) {
        super();

        this.account_name = account_name;
        this.calendar_id = calendar_id;
        this.event = event;
        this.span = span;
    }


    public String toString(){
        // The factory is needed for event.toString() to produce JSON text.
        event.setFactory(new JacksonFactory());

        String json_string = "";
        // The output has the form {"account_name":"…","calendar_id":"…","event":{…},"span":N}.
        json_string += "{\"account_name\":\"" + account_name + "\"," ;
        json_string += "\"calendar_id\":\"" + calendar_id + "\"," ;
        json_string += "\"event\":" + event.toString() + ",";
        json_string += "\"span\":" + span + "}";

        return(json_string);
    }


    @Override
    public GenericJson set(String fieldName, Object value) {
        return super.set(fieldName, value);
    }


    /**
     * Stores the result of spansHowManyDays() in the span field.
     */
    public void calculateAndSetSpan() {
        span = spansHowManyDays();
    }

    /**
     * If the end is later than the start, span is 1 plus the whole days between them, less 1 when
     * the gap is an exact number of days. All-day from day D to D+1: a gap of exactly one day
     * gives 1-1+1=1. Timed 25 hours: 1+1=2. Two hours across midnight gives 1. An end at or before
     * the start gives 1.
     */
    public int spansHowManyDays() {

        int span = 1;
        String date_pattern = "yyyy-MM-dd";
        SimpleDateFormat date_format = new SimpleDateFormat(date_pattern, Locale.US);
        // UTC here pairs with the all-day parsing below.
        date_format.setTimeZone(TimeZone.getTimeZone("UTC"));

        GregorianCalendar cal_start = new GregorianCalendar(TimeZone.getDefault());
        if (event.getStart().getDateTime() == null) {
            try {
                // All-day dates are parsed as UTC midnight, so a daylight-saving change between
                // them adds no hour; if parsing fails the date's millisecond value is used instead.
                Date parsed_date = date_format.parse(event.getStart().getDate().toString());
                cal_start.setTime(parsed_date);
            }
            catch (Exception e) {
                // Falls back to the date's raw millisecond value when its text does not parse as
                // yyyy-MM-dd.
                cal_start.setTimeInMillis(event.getStart().getDate().getValue());
            }
        }
        else
            cal_start.setTimeInMillis(event.getStart().getDateTime().getValue());

        GregorianCalendar cal_end = new GregorianCalendar(TimeZone.getDefault());
        if (event.getEnd().getDateTime() == null) {
            try {
                Date parsed_date = date_format.parse(event.getEnd().getDate().toString());
                cal_end.setTime(parsed_date);
            }
            catch (Exception e) {
                cal_end.setTimeInMillis(event.getEnd().getDate().getValue());
            }
        }
        else
            cal_end.setTimeInMillis(event.getEnd().getDateTime().getValue());

        if (cal_start.getTime().getTime() < cal_end.getTime().getTime()) {
            // An end exactly a whole number of days after the start does not count as an extra day
            if (0 == (cal_end.getTime().getTime() - cal_start.getTime().getTime()) % TimeUtility.DAY_IN_MS)
                span--;
            // Integer division drops any part day; for example a gap of 49 hours gives 2.
            int days_between = (int) ((cal_end.getTime().getTime() - cal_start.getTime().getTime()) / TimeUtility.DAY_IN_MS);
            span += days_between;
        }

        return span;
    }


    /**
     * Replaces the start with an all-day value num_days after the start's day at local midnight.
     * Zero or negative counts change nothing, and the end is left as it was.
     */
    public void advanceStart(int num_days) {

        if (num_days <= 0)
            return;

        String date_pattern = "yyyy-MM-dd";
        // Unlike spansHowManyDays, this format keeps the default time zone, so the parsed date is
        // local midnight.
        SimpleDateFormat date_format = new SimpleDateFormat(date_pattern, Locale.US);
        GregorianCalendar cal_start = new GregorianCalendar(TimeZone.getDefault());
        if (event.getStart().getDateTime() == null) {
            try {
                Date parsed_date = date_format.parse(event.getStart().getDate().toString());
                cal_start.setTime(parsed_date);
            }
            catch (Exception e) {
                cal_start.setTimeInMillis(event.getStart().getDate().getValue());
            }
        }
        else
            cal_start.setTimeInMillis(event.getStart().getDateTime().getValue());

        // Move to the start of the day
        cal_start.set(Calendar.HOUR_OF_DAY, 0);
        cal_start.set(Calendar.MINUTE, 0);
        cal_start.set(Calendar.SECOND, 0);

        cal_start.getTime();
        cal_start.add(Calendar.DATE, num_days);

        EventDateTime new_start = new EventDateTime();
        new_start.setDate(new DateTime(cal_start.getTime()));
        event.setStart(new_start);
    }

    /**
     * The new Event holds the same object references for the ten fields listed; any field not
     * listed is left unset on the copy.
     */
    public static Event WeakEventCopy(Event event) {
        // Shallow copy of a subset of the event's fields
        Event event_copy = new Event();
        event_copy.setStart(event.getStart());
        event_copy.setEnd(event.getEnd());
        event_copy.setColorId(event.getColorId());
        event_copy.setSummary(event.getSummary());
        event_copy.setDescription(event.getDescription());
        event_copy.setAttendees(event.getAttendees());
        event_copy.setId(event.getId());
        event_copy.setVisibility(event.getVisibility());
        event_copy.setLocation(event.getLocation());
        event_copy.setCreator(event.getCreator());

        return event_copy;
    }
}
