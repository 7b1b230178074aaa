/*
 * Tracks today and a movable current_date for a Monday-first calendar view. The day, week and
 * month move methods shift current_date and return one of the constants below, which tells the
 * caller whether the move crossed into another month or year. today changes only through resetDate
 * or the second constructor.
 */
package com.valnovan.planner.slingshotplanner;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SlingshotState {

    /**
     * The change methods return one of these: ±2 for a year crossing, ±1 for a month crossing, 0
     * otherwise.
     */
    public static final int NO_ADVANCE = 0;
    public static final int ADVANCE_MONTH = 1;
    public static final int ADVANCE_YEAR = 2;
    public static final int ROLLBACK_MONTH = -1;
    public static final int ROLLBACK_YEAR = -2;
    public GregorianCalendar today = null;
    public GregorianCalendar current_date = null;


    public SlingshotState() {
        today = new GregorianCalendar();
        today.setFirstDayOfWeek(Calendar.MONDAY);
        // Cloned so that moving current_date never changes today.
        current_date = (GregorianCalendar) today.clone();
    }


    /**
     * Keeps the references given, so the caller's calendar objects are the ones changed later.
     */
    public SlingshotState(GregorianCalendar today, GregorianCalendar current_date) {
        this.today = today;
        this.current_date = current_date;
    }

    public String getMonth() {
        // "LLLL" is the standalone full month name, lowercased, such as "march".
        SimpleDateFormat month_format = new SimpleDateFormat("LLLL", Locale.ENGLISH);
        return(month_format.format(current_date.getTime()).toLowerCase());
    }

    public String getYear() {
        return(String.valueOf(current_date.get(Calendar.YEAR)));
    }

    public int advanceDay() {
        return(changeDay(1));
    }

    public int advanceWeek() {
        return(changeWeek(1));
    }

    public int advanceMonth() {
        return(changeMonth(1));
    }


    public int rollbackDay() {
        return(changeDay(-1));
    }

    public int rollbackWeek() {
        return(changeWeek(-1));
    }

    public int rollbackMonth() {
        return(changeMonth(-1));
    }


    /**
     * Accepts only 1 to the month's real length. For example, in a 28-day February a request for
     * 30 is rejected and returns false with no change.
     */
    public boolean changeDayOfMonth(int new_day_of_month) {

        boolean changed = true;
        int max_day_of_month = current_date.getActualMaximum(Calendar.DAY_OF_MONTH);

        if ((0 < new_day_of_month) && (max_day_of_month >= new_day_of_month)) {
            current_date.set(Calendar.DAY_OF_MONTH, new_day_of_month);
        } else {
            // no change - no action
            changed = false;
        }

        return changed;
    }

    /**
     * From 31 December, +1 day gives 2 (ADVANCE_YEAR), and from 1 January, -1 gives -2. Within the
     * same year sign stays 1, so any month change returns 1, even when moving backward.
     */
    public int changeDay(int num_days) {

        int change = 0;

        // Keep a clone of the original values to see whether the month or year changes
        GregorianCalendar original = (GregorianCalendar) current_date.clone();
        current_date.add(Calendar.DAY_OF_YEAR, num_days);

        int year_diff = current_date.get(Calendar.YEAR) - original.get(Calendar.YEAR);
        int sign = Integer.signum(year_diff);
        if (sign == 0)
            sign = 1;

        if (year_diff != 0)
            change = sign * ADVANCE_YEAR;
        else {
            int month_diff = current_date.get(Calendar.MONTH) - original.get(Calendar.MONTH);

            if (month_diff != 0)
                change = sign * ADVANCE_MONTH;
        }

        return change;
    }


    /**
     * Applies the same year-then-month check as changeDay, with seven-day steps.
     */
    public int changeWeek(int num_weeks) {

        int change = 0;

        // Keep a clone of the original values to see whether the month or year changes
        GregorianCalendar original = (GregorianCalendar) current_date.clone();
        current_date.add(Calendar.WEEK_OF_YEAR, num_weeks);

        int year_diff = current_date.get(Calendar.YEAR) - original.get(Calendar.YEAR);
        int sign = Integer.signum(year_diff);
        if (sign == 0)
            sign = 1;

        if (year_diff != 0)
            change = sign * ADVANCE_YEAR;
        else {
            int month_diff = current_date.get(Calendar.MONTH) - original.get(Calendar.MONTH);

            if (month_diff != 0)
                change = sign * ADVANCE_MONTH;
        }

        return change;
    }


    /**
     * Returns ADVANCE_MONTH for any move within the same year, zero included. Calendar.add pins
     * the day to the new month's length, so 31 January plus 1 month lands on the last day of
     * February.
     */
    public int changeMonth(int num_months) {

        int change = 0;

        // Keep a clone of the original values to see whether the year changes
        GregorianCalendar original = (GregorianCalendar) current_date.clone();
        current_date.add(Calendar.MONTH, num_months);

        int year_diff = current_date.get(Calendar.YEAR) - original.get(Calendar.YEAR);
        int sign = Integer.signum(year_diff);
        if (sign == 0)
            sign = 1;

        if (year_diff != 0)
            change = sign * ADVANCE_YEAR;
        else
            change = sign * ADVANCE_MONTH;

        return change;
    }


    public void logDate() {
        logDate("");
    }

    public void logDate(String calling_function) {
        SimpleDateFormat date_format = new SimpleDateFormat("EEE d LLLL yyyy", Locale.ENGLISH);
        Log.d("SlingshotState: ", calling_function + " - Current day = " + date_format.format(current_date.getTime()).toLowerCase());
    }


    /**
     * Takes a fresh "now" and resets current_date to a copy of it, as the no-argument constructor
     * does.
     */
    public void resetDate() {
        today = new GregorianCalendar();
        today.setFirstDayOfWeek(Calendar.MONDAY);
        current_date = (GregorianCalendar) today.clone();
    }
}
