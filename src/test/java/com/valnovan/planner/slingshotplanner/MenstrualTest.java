/*
 * Covers menstrual tracking in two parts. First comes one UI flow: tapping and long-pressing the
 * week rows, tapping the calendar dialog's grid, and persisting the marks across a new activity.
 * Then come direct tests of MenstrualEventHelper's averages, predictions, toggling and file round
 * trip. The tall screen qualifier keeps the dialog's grid cells up to position 92 bound, so
 * findViewHolderForAdapterPosition can reach them. The helper tests build their days from a fixed
 * UTC epoch through day(n). Some tests change shared state: the default preferences, or the
 * default time zone, which is restored in a finally block.
 */
package com.valnovan.planner.slingshotplanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

/** Menstrual tracking, then the rules of MenstrualEventHelper it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp", shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class MenstrualTest {
    // One day in milliseconds, assumed to be 24 hours long; this is exact in UTC, where day(n)
    // computes its times.
    private static final long DAY = 86400000L;
    // Midnight UTC at the start of 1 January 2025, in epoch milliseconds.
    private static final long JAN_1_2025 = 1735689600000L;
    private SlingshotHost host;

    @After
    public void tearDown() {
        if (host != null)
            host.close();
    }

    @Test
    public void markDaysAndReadTheMenstrualCalendar() throws Exception {
        host = new SlingshotHost("ada@example.com");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Tracking is switched on before the activity opens, so the week rows are built with the
        // menstrual icon.
        preferences.edit().putBoolean("settings_key_menstrual_enabled", true).commit();
        Slingshot activity = host.open();

        // A tap on the first day's dot marks flow, a second tap clears it; the flower when chosen
        ImageView day = firstDayIcon(activity);
        assertEquals(R.drawable.dot, icon(day));
        day.performClick();
        assertEquals(R.drawable.blood_drop, icon(day));
        day.performClick();
        assertEquals(R.drawable.dot, icon(day));
        // Changing the image preference switches the flow mark to the flower drawable. The icon is
        // fetched again after settling, in case the row was rebound.
        preferences.edit().putString("settings_key_menstrual_blood_image", "flower").commit();
        SlingshotHost.settle();
        day = firstDayIcon(activity);
        day.performClick();
        assertEquals(R.drawable.flower, icon(day));

        // A long press opens the calendar: rows of 28 days after a column of month names.
        // Two periods of 4 days, 30 days apart (row 1 from day 1, row 2 from day 3).
        day.performLongClick();
        SlingshotHost.settle();
        // The dialog is a child fragment of the weekly fragment, so it is reached through both
        // tags.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(Slingshot.FRAGMENT_TAG_WEEKLY).getChildFragmentManager()
                .findFragmentByTag(WeekAdapter.MENSTRUAL_DIALOG_TAG);
        View root = dialog.getView();
        // Each grid row is one month-name cell followed by 28 day cells. Cells 30–33 are days
        // 28–31 of the grid, and cells 61–64 are days 58–61: two 4-day periods starting 30 days
        // apart.
        for (int cell : new int[]{30, 31, 32, 33, 61, 62, 63, 64})
            tap(root, cell);
        assertEquals("Average period length: 4.0", text(root, R.id.text_menstrual_dialog_average_period));
        assertEquals("Average cycle length: 30.0", text(root, R.id.text_menstrual_dialog_average_cycle));
        // From the second period's start (cell 61): fertile 11 days on, ovulation 16, flow again 30
        // (cell 92: one month-name cell later)
        assertEquals("ripple_border_bg_flow", background(root, 61));
        // Cell 72 is grid day 69, which is 11 days after the period start on day 58. Cell 77 is
        // day 74, 16 days on.
        assertEquals("ripple_border_bg_fertile", background(root, 72));
        assertEquals("ripple_border_bg_ovulation", background(root, 77));
        // Cell 78, 17 days on, is plain, so the ovulation mark covers a single day here.
        assertEquals("ripple_border_bg", background(root, 78));
        // Cell 92 is grid day 88, 30 days after day 58. The extra month-name cell at position 87
        // lies between them.
        assertEquals("ripple_border_bg_predicted_flow", background(root, 92));

        // Written to the private file on pause, read back by a new activity
        host.controller.pause().stop().destroy();
        host.controller = Robolectric.buildActivity(Slingshot.class).setup();
        SlingshotHost.settle();
        // The 8 marks made in the dialog plus the first week day's mark, which was toggled on, off
        // and on again, give 9.
        assertEquals(9, host.controller.get().menstrual_event_helper.menstrual_events.size());
        assertEquals(R.drawable.flower, icon(firstDayIcon(host.controller.get())));
    }

    private static ImageView firstDayIcon(Slingshot activity) {
        RecyclerView week = activity.findViewById(R.id.recycle_slingshot_weekly);
        // The weekly list's first child is the row of the first day shown.
        return week.getChildAt(0).findViewById(R.id.image_week_item_blood);
    }

    private static int icon(ImageView image) {
        // Robolectric's shadow reports which drawable resource the image was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View cell(View root, int position) {
        RecyclerView grid = root.findViewById(R.id.recycle_menstrual_dialog);
        // This returns null for a position that is not laid out, which the tall screen qualifier
        // avoids.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String background(View root, int position) {
        int id = shadowOf(cell(root, position).getBackground()).getCreatedFromResId();
        // Comparing the resource entry name lets the assertions use readable background names.
        return root.getResources().getResourceEntryName(id);
    }

    /** A finger down and up on a cell, as the calendar's touch listener expects. */
    private static void tap(View root, int position) {
        View cell = cell(root, position);
        long now = SystemClock.uptimeMillis();
        // Both events share one time and a point inside the cell, with no meta state, so the touch
        // listener sees a tap.
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Settling after each tap lets the dialog update before the next cell is touched.
        SlingshotHost.settle();
    }

    // ------------------------------------------------------------ rules of MenstrualEventHelper

    private static long day(int n) {
        // int n times long DAY is computed as a long, so large day numbers cannot overflow.
        return JAN_1_2025 + n * DAY;
    }

    // Each day of each period gets one click. A click on a fresh day adds flow, so the helper ends
    // up with length days of flow per start.
    private static MenstrualEventHelper periods(int length, int... starts) {
        MenstrualEventHelper helper = new MenstrualEventHelper(RuntimeEnvironment.getApplication());
        for (int start : starts)
            for (int i = 0; i < length; i++)
                helper.clickEvent(day(start + i));
        return helper;
    }

    @Test
    public void averagesIgnoreIrregularDataOnlyWhenAsked() {
        // Periods of 4 days on day 0 and day 30, then a single day on day 70 (irregular)
        MenstrualEventHelper helper = periods(4, 0, 30);
        helper.clickEvent(day(70));
        MenstrualEventHelper.MenstrualCalculations averages = helper.calculateAverages();
        // With the irregular setting unset, the lone day 70 is left out: the periods are 4 and 4,
        // and the one cycle is 30.
        assertEquals(4.0f, averages.average_period_length, 0.001f);
        assertEquals(30.0f, averages.average_cycle_length, 0.001f);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_key_menstrual_irregular", false).commit();
        averages = helper.calculateAverages();
        // With the setting false, day 70 counts. The average period is (4 + 4 + 1) / 3 = 3, and
        // the average cycle is (30 + 40) / 2 = 35.
        assertEquals(3.0f, averages.average_period_length, 0.001f);
        assertEquals(35.0f, averages.average_cycle_length, 0.001f);

        // A helper with no events gives no averages at all.
        assertNull(new MenstrualEventHelper(RuntimeEnvironment.getApplication()).calculateAverages());
    }

    @Test
    public void ovulationMarkBeforeAPeriodKeepsItsFirstFlowDay() {
        MenstrualEventHelper helper = periods(4, 0, 30);
        // An ovulation mark placed between the periods changes neither average, so the period that
        // follows it is still found from its first flow day.
        helper.addEvent(new MenstrualEvent(day(16), MenstrualEvent.MENSTRUAL_EVENT_OVULATION));
        MenstrualEventHelper.MenstrualCalculations averages = helper.calculateAverages();
        assertEquals(4.0f, averages.average_period_length, 0.001f);
        assertEquals(30.0f, averages.average_cycle_length, 0.001f);
    }

    /**
     * New York: periods every 30 days from 30 October 2026 to 29 March 2027; the first runs over the
     * end of daylight saving (a 25-hour day), the last cycle over its start (a 23-hour day).
     */
    @Test
    public void periodOverTheClockChangeStaysOnePeriod() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone changes the local midnights the periods are built from, so it is set
        // here and put back in the finally block.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            MenstrualEventHelper helper = new MenstrualEventHelper(RuntimeEnvironment.getApplication());
            // Lenient calendar arithmetic turns October 30 + 30k into 30 Oct, 29 Nov, 29 Dec, 28
            // Jan, 27 Feb and 29 Mar. Each date is local midnight, so the first period's days are
            // 25 hours apart across 1 November.
            for (int start = 30; start <= 180; start += 30)
                for (int i = 0; i < 4; i++)
                    helper.clickEvent(new GregorianCalendar(2026, Calendar.OCTOBER, start + i).getTimeInMillis());
            MenstrualEventHelper.MenstrualCalculations averages = helper.calculateAverages();
            assertEquals(4.0f, averages.average_period_length, 0.001f);
            assertEquals(30.0f, averages.average_cycle_length, 0.001f);
            // 17 days before the next period, counted from 30 October
            assertEquals("fertile", helper.getEventForDate(new GregorianCalendar(2026, Calendar.NOVEMBER, 12).getTimeInMillis(), averages));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void predictionsBeforeAndAfterTheClosestPeriod() {
        // Periods of 4 days on days 0, 30 and 130: average period 4, cycle 30 (100 is irregular)
        MenstrualEventHelper helper = periods(4, 0, 30, 130);
        MenstrualEventHelper.MenstrualCalculations averages = helper.calculateAverages();
        assertEquals("flow", helper.getEventForDate(day(31), averages));
        // After day 30, its closest period start
        assertEquals("fertile", helper.getEventForDate(day(41), averages));
        assertEquals("ovulation", helper.getEventForDate(day(46), averages));
        assertEquals("predicted_flow", helper.getEventForDate(day(60), averages));
        assertEquals("predicted_flow", helper.getEventForDate(day(63), averages));
        assertEquals("", helper.getEventForDate(day(64), averages));
        // Before day 130, its closest period start
        assertEquals("fertile", helper.getEventForDate(day(111), averages));
        assertEquals("ovulation", helper.getEventForDate(day(116), averages));
        assertEquals("predicted_flow", helper.getEventForDate(day(100), averages));
        assertEquals("predicted_flow", helper.getEventForDate(day(103), averages));
        assertEquals("", helper.getEventForDate(day(104), averages));
    }

    @Test
    public void tapsToggleFlowAndMarksSurviveTheFile() {
        MenstrualEventHelper helper = periods(1, 5);
        // The one-argument getEventForDate reads only the stored marks, with no averages to
        // predict from.
        assertEquals("flow", helper.getEventForDate(day(5)));
        // Clicking a flow day removes the mark.
        helper.clickEvent(day(5));
        assertEquals("", helper.getEventForDate(day(5)));
        helper.addEvent(new MenstrualEvent(day(6), MenstrualEvent.MENSTRUAL_EVENT_FERTILE));
        // A click on a day marked fertile turns it into flow rather than clearing it.
        helper.clickEvent(day(6));
        assertEquals("flow", helper.getEventForDate(day(6)));
        helper.clickEvent(day(9));

        // A new helper reads the written file in its constructor and finds the two flow days, 6
        // and 9.
        helper.writeEvents();
        MenstrualEventHelper read = new MenstrualEventHelper(RuntimeEnvironment.getApplication());
        assertEquals(2, read.menstrual_events.size());
        assertEquals("flow", read.getEventForDate(day(6)));
        assertEquals("flow", read.getEventForDate(day(9)));
    }
}
