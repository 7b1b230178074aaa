/*
 * Checks the date arithmetic the pagers rest on, under Robolectric. One test steps a
 * SlingshotState by day, week and month and checks the code returned when a month or year boundary
 * is crossed. Another checks DateRange's day, week and month indices, a filled week, and the blank
 * cells around a month in a Monday-first grid. A third checks indices in a zone with daylight
 * saving. The helpers build dates at noon and compare days through rebuilt midnights.
 */
package com.valnovan.planner.slingshotplanner;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** The date rules the pagers rest on: the state's change methods and DateRange's indices. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    @Test
    public void stateChangesReportMonthAndYearEdges() {
        // A day forward from a year's last day reports ADVANCE_YEAR and lands on the next year's
        // first day. Stepping back reports ROLLBACK_YEAR, and one more step, which stays inside
        // the month, reports NO_ADVANCE.
        SlingshotState state = state(2026, Calendar.DECEMBER, 31);
        assertEquals(SlingshotState.ADVANCE_YEAR, state.changeDay(1));
        assertDate(2027, Calendar.JANUARY, 1, state);
        assertEquals(SlingshotState.ROLLBACK_YEAR, state.changeDay(-1));
        assertEquals(SlingshotState.NO_ADVANCE, state.changeDay(-1));
        // Going back from a month's first day is checked only for the size of the code, not its
        // sign.
        assertEquals(1, Math.abs(state(2026, Calendar.MARCH, 1).changeDay(-1)));

        // The start lies in a year's last week, so a week forward lands on the next year's first
        // Monday. Two weeks back from there stay inside the same month.
        state = state(2026, Calendar.DECEMBER, 28);
        assertEquals(SlingshotState.ADVANCE_YEAR, state.changeWeek(1));
        assertDate(2027, Calendar.JANUARY, 4, state);
        assertEquals(SlingshotState.ROLLBACK_YEAR, state.changeWeek(-1));
        assertEquals(SlingshotState.NO_ADVANCE, state.changeWeek(-2));
        // A week from the 29th of a 31-day month crosses into the next month.
        assertEquals(SlingshotState.ADVANCE_MONTH, state(2026, Calendar.MAY, 29).changeWeek(1));

        // A month forward from the 31st lands on the last day of a 28-day February. So
        // changeDayOfMonth refuses 29 and returns false, and then accepts 1.
        state = state(2026, Calendar.JANUARY, 31);
        assertEquals(SlingshotState.ADVANCE_MONTH, state.changeMonth(1));
        assertDate(2026, Calendar.FEBRUARY, 28, state);
        assertFalse(state.changeDayOfMonth(29));
        assertTrue(state.changeDayOfMonth(1));
        // Two months back from the year's second month reach the previous December, which counts
        // as a year change. Twelve months forward cross the year again.
        assertEquals(SlingshotState.ROLLBACK_YEAR, state.changeMonth(-2));
        assertDate(2025, Calendar.DECEMBER, 1, state);
        assertEquals(SlingshotState.ADVANCE_YEAR, state.changeMonth(12));
    }

    @Test
    public void dateRangeIndicesAndEmptyDays() {
        // The pagers' range starts on Monday 1 January 1900, whatever today is.
        assertEquals(0, DateRange.getDayIndexInMax(date(1900, Calendar.JANUARY, 1)));
        // Week indices count Monday-to-Sunday weeks from the range start: its first seven days are
        // week 0, and the eighth day begins week 1.
        assertEquals(0, DateRange.getWeekIndexInMax(date(1900, Calendar.JANUARY, 7)));
        assertEquals(1, DateRange.getWeekIndexInMax(date(1900, Calendar.JANUARY, 8)));
        // Month indices count whole months from the range start: twelve for a year plus two more
        // gives 14. The day inside the month does not change it.
        assertEquals(14, DateRange.getMonthIndexInMax(date(1901, Calendar.MARCH, 31)));
        // Day indices run on without a gap across a month end.
        assertEquals(DateRange.getDayIndexInMax(date(2026, Calendar.FEBRUARY, 28)) + 1,
                DateRange.getDayIndexInMax(date(2026, Calendar.MARCH, 1)));

        // A week runs Monday to Sunday: Sunday 20 December 2026 belongs to the week of the 14th.
        DateRange week = new DateRange();
        // A Sunday's week starts at the previous Monday's midnight. Its finish is the following
        // Monday's midnight, one past its last day.
        week.fillCurrentWeek(date(2026, Calendar.DECEMBER, 20), 0);
        assertEquals(midnight(2026, Calendar.DECEMBER, 14), week.start);
        assertEquals(midnight(2026, Calendar.DECEMBER, 21), week.finish);
        // The week's start and its Sunday share one week index.
        assertEquals(DateRange.getWeekIndexInMax(week.start), DateRange.getWeekIndexInMax(date(2026, Calendar.DECEMBER, 20)));
        // The second argument shifts the filled week by that many weeks, here into the next year.
        week.fillCurrentWeek(date(2026, Calendar.DECEMBER, 31), 1);
        assertEquals(midnight(2027, Calendar.JANUARY, 4), week.start);

        // Monday-first grid: March 2026 starts on a Sunday, June 2026 on a Monday;
        // February 2026 ends on a Saturday, May 2026 on a Sunday, September 2026 on a Wednesday.
        assertEquals(6, DateRange.getNumberOfEmptyDays(date(2026, Calendar.MARCH, 20)));
        // No blank cells come before a month that starts on Monday and six before one that starts
        // on Sunday. The Following counts below are the cells after the month's last day.
        assertEquals(0, DateRange.getNumberOfEmptyDays(date(2026, Calendar.JUNE, 20)));
        assertEquals(1, DateRange.getNumberOfEmptyDaysFollowing(date(2026, Calendar.FEBRUARY, 1)));
        assertEquals(0, DateRange.getNumberOfEmptyDaysFollowing(date(2026, Calendar.MAY, 1)));
        assertEquals(4, DateRange.getNumberOfEmptyDaysFollowing(date(2026, Calendar.SEPTEMBER, 1)));
    }

    /** New York: the range starts in winter time, a summer Monday's midnight is still its own day and week. */
    @Test
    public void indicesCountLocalDaysAcrossDaylightSaving() {
        // The default zone is shared by the whole process, so it is saved here and restored in
        // finally.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // A summer midnight lies a whole number of local days after the winter-time range
            // start, but one hour less in elapsed time. It must still get the same day and week
            // index as noon on that day.
            assertEquals(DateRange.getDayIndexInMax(date(2026, Calendar.JULY, 6)),
                    DateRange.getDayIndexInMax(midnight(2026, Calendar.JULY, 6)));
            assertEquals(DateRange.getWeekIndexInMax(date(2026, Calendar.JULY, 6)),
                    DateRange.getWeekIndexInMax(midnight(2026, Calendar.JULY, 6)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static SlingshotState state(int year, int month, int day) {
        // The second calendar is the given day at noon.
        return new SlingshotState(new GregorianCalendar(), new GregorianCalendar(year, month, day, 12, 0));
    }

    private static void assertDate(int year, int month, int day, SlingshotState state) {
        // Rebuilds a midnight from current_date's year, month and day, so only the date is
        // compared and the time of day is ignored.
        assertEquals(midnight(year, month, day), midnight(state.current_date.get(Calendar.YEAR),
                state.current_date.get(Calendar.MONTH), state.current_date.get(Calendar.DAY_OF_MONTH)));
    }

    private static Date date(int year, int month, int day) {
        // Noon is at least an hour from either midnight, so a daylight saving shift cannot move it
        // onto another date.
        return new GregorianCalendar(year, month, day, 12, 0).getTime();
    }

    private static Date midnight(int year, int month, int day) {
        // Local midnight of the given date in the default zone.
        return new GregorianCalendar(year, month, day).getTime();
    }
}
