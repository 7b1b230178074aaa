/*
 * Formats timestamps, Google Calendar event times and calendar dates into display strings, and
 * computes a whole-day moon age that is used to pick lunar phase icons. Most formatting overloads
 * reduce their Date, GregorianCalendar or EventDateTime argument to epoch milliseconds and
 * delegate to the long-based version. EventDateTime overloads prefer the timed value, fall back to
 * the date-only value, and return an empty string when neither is set. The lunar path runs from a
 * date to a Julian day number to a moon age in days, which is then compared with four phase
 * constants or mapped to a drawable. The only instance state is a calendar captured at
 * construction, which getDate and the no-argument printDate read.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeUtility {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds in one day.
     */
    public static final long DAY_IN_MS = 86400000L;
    Calendar cal;
    /**
     * Moon ages in whole days, as returned by calculateMoonAge; isLunarEvent and
     * getLunarDrawableResource compare against them by exact equality.
     */
    public static final int MOON_PHASE_FULL =  15;
    public static final int MOON_PHASE_1ST =  7;
    public static final int MOON_PHASE_2ND =  22;
    public static final int MOON_PHASE_NEW =  0;

    /**
     * The calendar holds the time of construction, so getDate and printDate() report when the
     * object was created, not when they are called.
     */
    TimeUtility(){
        cal = new GregorianCalendar();
        cal.getTime();
    }

    Date getDate(){
        return cal.getTime();
    }

    /**
     * Pattern gives the day without padding, an abbreviated month, a four-digit year, a 12-hour
     * time, an AM/PM marker and a zone abbreviation, all in the default locale and time zone; a
     * new formatter is built on each call.
     */
    public static String printDate(long time_ms) {
        SimpleDateFormat date_format = new SimpleDateFormat("d MMM yyyy h:mm a zzz");
        return date_format.format(time_ms);
    }

    public static String printDate(Date date){
        return printDate(date.getTime());
    }

    public static String printDate(GregorianCalendar calendar){
        return printDate(calendar.getTime().getTime());
    }

    public static String printDateShort(long time_ms) {
        SimpleDateFormat date_format = new SimpleDateFormat("EEE, d MMM yyyy");
        return date_format.format(time_ms);
    }

    public static String printDateShort(Date date){
        return printDateShort(date.getTime());
    }

    /**
     * Timed values win over date-only ones; an EventDateTime with neither yields an empty string
     * rather than throwing.
     */
    public static String printDateShort(EventDateTime event_date_time){
        if(event_date_time.getDateTime() != null){
            return printDateShort(event_date_time.getDateTime().getValue());
        }else if(event_date_time.getDate() != null){
            return printDateShort(event_date_time.getDate().getValue());
        }else{
            return "";
        }
    }


    String printDate(){
        Date date = getDate();
        return printDate(date.getTime());
    }

    public static String printTime(long time_ms){
        return printTime(time_ms, false);
    }


    /**
     * "kk" is the 1–24 hour, so midnight prints as 24:mm in 24-hour mode, while "h" gives 1–12
     * with an AM/PM marker.
     */
    public static String printTime(long time_ms, boolean is_24_time) {
        SimpleDateFormat date_format;
        if(is_24_time){
            date_format = new SimpleDateFormat("kk':'mm");
        }else{
            date_format = new SimpleDateFormat("h:mm a");
        }
        return date_format.format(time_ms);
    }

    public static String printTime(Date date){
        return printTime(date.getTime());
    }

    public static String printTime(Date date, boolean is_24_time){
        return printTime(date.getTime(), is_24_time);
    }

    public static String printTime(EventDateTime event_date_time){
        return printTime(event_date_time, false);
    }

    /**
     * A date-only value has no time of day of its own, so its millisecond value is formatted as if
     * it were a timed instant.
     */
    public static String printTime(EventDateTime event_date_time, boolean is_24_time){
        if(event_date_time.getDateTime() != null){
            return printTime(event_date_time.getDateTime().getValue(), is_24_time);
        }else if(event_date_time.getDate() != null){
            return printTime(event_date_time.getDate().getValue(), is_24_time);
        }else{
            return "";
        }
    }

    public static String printTime(SlingshotEvent event) {
        return printTime(event, false);
    }

    public static String printTime(SlingshotEvent event, boolean is_24_time) {
        // Unwraps the Google Calendar Event held in the SlingshotEvent's event field.
        return printTime(event.event, is_24_time);
    }

    public static String printTime(Event event) {
        return printTime(event, false);
    }

    /**
     * Three outcomes: no start at all gives the literal "00:00 AM", a start without a timed value
     * gives "", and a timed start is formatted unless EventsUtil.isAllDay reports the event as
     * all-day.
     */
    public static String printTime(Event event, boolean is_24_time) {
        EventDateTime event_start = event.getStart();

        String time_string;
        if (event_start == null) {
            time_string = "00:00 AM";
        } else {
            DateTime event_datetime = event_start.getDateTime();
            if (event_datetime == null) {
                // All-day events don't have start times, so just return no-time string.
                time_string = "";
            } else {
                time_string = EventsUtil.isAllDay(event) ? "" : printTime(event_datetime.getValue(), is_24_time);
            }
        }
        return time_string;
    }

    /**
     * Locale.US forces English month names whatever the device language, lowercased, for example
     * "march"; printMonth below uses the default locale instead.
     */
    public static String printMonthEnglish(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.US);
        String month = sdf.format(date);
        return month.toLowerCase();
    }

    public static String printMonth(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
        String month = sdf.format(date);
        return month.toLowerCase();
    }

    public static String printDay(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("d");
        return sdf.format(date);
    }

    public static com.google.api.client.util.DateTime getDateTime(){
        return new com.google.api.client.util.DateTime(System.currentTimeMillis());
    }

    /**
     * month is zero-based as in GregorianCalendar (0 is January), and the result is local midnight
     * of that day.
     */
    public static com.google.api.client.util.DateTime getDateTime(int year, int month, int day){
        GregorianCalendar calendar = new GregorianCalendar(year, month, day);
        return new com.google.api.client.util.DateTime(calendar.getTime());
    }

    /**
     * If neither a timed nor a date-only value is set, the returned calendar keeps the current
     * time.
     */
    public static GregorianCalendar convertEventDateTime(EventDateTime event_date_time){
        GregorianCalendar calendar = new GregorianCalendar();
        if(event_date_time.getDateTime() != null){
            calendar.setTime(new Date(event_date_time.getDateTime().getValue()));
        }else if(event_date_time.getDate() != null){
            calendar.setTime(new Date(event_date_time.getDate().getValue()));
        }

        return calendar;
    }

    /**
     * Adds an offset to the Julian day number, divides by the synodic month, and multiplies the
     * fractional part back by the month length to get days since a new moon, floored to a whole
     * day. For example, a quotient of 100.5 leaves 0.5 × 29.53 ≈ 14.77, so the age is 14.
     */
    public static int calculateMoonAge(GregorianCalendar current_day){
        int julian_day = getJulianDay(current_day);
        double moon_phase;
        /*  new_moon_offset_days and synodic_month_days are used to fine-tune the moon calculation  */
        double new_moon_offset_days = 20.873757807026;
        double synodic_month_days = 29.530588853;

        // The previous day's age is computed the same way, so that the check below can compare the
        // two floored values.
        double yesterday_moon_phase_fraction = (((double)(julian_day-1) + new_moon_offset_days) / synodic_month_days);
        double yesterday_moon_phase = (yesterday_moon_phase_fraction - Math.floor(yesterday_moon_phase_fraction)) * synodic_month_days;
        yesterday_moon_phase = Math.floor(yesterday_moon_phase);
        double moon_phase_fraction =  (((double)(julian_day) + new_moon_offset_days) / synodic_month_days);
        moon_phase = (moon_phase_fraction - Math.floor(moon_phase_fraction)) * synodic_month_days;
        moon_phase = Math.floor(moon_phase);


        // If yesterday rounds down to the same age as today, bump today's age by one
        if(Math.floor(yesterday_moon_phase) == moon_phase){
            moon_phase += 1;
        }
        return (int) moon_phase;
    }

    /**
     * Reads the fields in the calendar's own time zone and converts the month to the one-based
     * form the formula expects.
     */
    public static int getJulianDay(GregorianCalendar date){
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1; //Calendar months are zero-based
        int day = date.get(Calendar.DAY_OF_MONTH);

        return getJulianDay(year, month, day);

    }

    /**
     * Integer Julian day formula for Gregorian dates, with years counted from March. (14 - month)
     * / 12 is integer division, giving 1 for January and February and 0 otherwise. So month 1
     * becomes julian_month 1 + 12 - 3 = 10 of year + 4799, and month 3 becomes julian_month 0 of
     * year + 4800.
     */
    public static int getJulianDay(int year, int month, int day){

        double year_adjustment = Math.floor((14 - (month)) / 12);
        double julian_years = year + 4800 - year_adjustment;
        double julian_month = (month) + 12 * year_adjustment - 3;

        double julian_day = (day) + Math.floor( ( 153 * ( julian_month ) + 2 ) / 5 ) + 365 * julian_years + Math.floor( julian_years / 4 ) - Math.floor( julian_years / 100 ) + Math.floor( julian_years / 400 ) - 32045; // for dates in Gregorian calendar

        return (int)julian_day;
    }

    public static boolean isLunarEvent(GregorianCalendar date){
        return isLunarEvent(calculateMoonAge(date));
    }

    /**
     * True only on the four exact ages 0, 7, 15 and 22.
     */
    public static boolean isLunarEvent(int moon_age){
        return (MOON_PHASE_NEW == moon_age ||
                TimeUtility.MOON_PHASE_1ST == moon_age ||
                TimeUtility.MOON_PHASE_2ND == moon_age ||
                TimeUtility.MOON_PHASE_FULL == moon_age);
    }

    public static int getLunarDrawableResource(Context context, GregorianCalendar date){
        return getLunarDrawableResource(context, calculateMoonAge(date));
    }

    /**
     * Returns -1 for a null context or for any age other than the four phase constants, so callers
     * must check before using the value as a resource ID. The context is only tested for null.
     */
    public static int getLunarDrawableResource(Context context, int moon_age){
        int drawable_resource;
        drawable_resource = -1;
        if(context != null) {
            switch (moon_age) {
                case MOON_PHASE_NEW:
                    drawable_resource = R.drawable.moon_newmoon;
                    break;
                case MOON_PHASE_1ST:
                    drawable_resource = R.drawable.moon_firstquarter;
                    break;
                case MOON_PHASE_2ND:
                    drawable_resource = R.drawable.moon_lastquarter;
                    break;
                case MOON_PHASE_FULL:
                    drawable_resource = R.drawable.moon_fullmoon;
                    break;
                default:
                    break;
            }
        }
        return drawable_resource;
    }

    public static GregorianCalendar getCalendar(Date date){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar;
    }

    public static boolean isSameDay(GregorianCalendar cal1, Date date2){
        GregorianCalendar cal2 = new GregorianCalendar();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    /**
     * Compares year and day of year, each read in its own calendar's time zone.
     */
    public static boolean isSameDay(GregorianCalendar cal1, GregorianCalendar cal2){
        return cal1.get(GregorianCalendar.YEAR) == cal2.get(GregorianCalendar.YEAR) &&
               cal1.get(GregorianCalendar.DAY_OF_YEAR) == cal2.get(GregorianCalendar.DAY_OF_YEAR);
    }

    /**
     * Zero-based, so January returns 0.
     */
    public static int getMonthNumber(long date){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(date);
        return calendar.get(GregorianCalendar.MONTH);
    }

    /**
     * Locale.US gives the English three-letter month, for example "Jan"; getDayName likewise gives
     * "Mon".
     */
    public static String getMonthName(long date){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(date);
        return new SimpleDateFormat("MMM", Locale.US).format(calendar.getTime());
    }

    public static String getMonthName(GregorianCalendar calendar){
        return new SimpleDateFormat("MMM", Locale.US).format(calendar.getTime());
    }

    public static String getDayName(GregorianCalendar calendar){
        return new SimpleDateFormat("EEE", Locale.US).format(calendar.getTime());
    }
}
