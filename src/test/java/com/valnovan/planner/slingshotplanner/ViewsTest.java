/*
 * Checks the view switching, paging, the today icon and the month grid of Slingshot. setUp opens
 * the activity in a fresh host with one account, and tearDown closes it. click runs the click and
 * then only the main looper, without waiting for a sync. Two tests bind adapter holders by hand to
 * check what a recycled holder keeps. monthShown maps the top bar's month image back to its index
 * in month_xml_files, so it can be compared with Calendar.MONTH.
 */
package com.valnovan.planner.slingshotplanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

/** Switching, paging, today and the month grid, through the top bar and the pagers of Slingshot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class ViewsTest {
    private SlingshotHost host;
    private Slingshot activity;

    @Before
    public void setUp() throws Exception {
        host = new SlingshotHost("ada@example.com");
        activity = host.open();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void iconsSwitchTheMainFrame() {
        click(R.id.image_main_month_switcher);
        assertTrue(mainFrame() instanceof MonthlyFragment);
        click(R.id.image_main_day_switcher);
        assertTrue(mainFrame() instanceof DailyFragment);
        click(R.id.image_main_week_switcher);
        assertTrue(mainFrame() instanceof WeeklyFragment);
    }

    @Test
    public void pagingMovesTheDateAndTheMonthImage() {
        // One page is a week in the weekly pager, a day in the daily one and a month in the
        // monthly one.
        pageAndCheck(R.id.viewpager_weekly, Calendar.DAY_OF_YEAR, 7);
        click(R.id.image_main_day_switcher);
        pageAndCheck(R.id.viewpager_daily, Calendar.DAY_OF_YEAR, 1);
        click(R.id.image_main_month_switcher);
        pageAndCheck(R.id.viewpager_monthly, Calendar.MONTH, 1);

        ViewPager months = activity.findViewById(R.id.viewpager_monthly);
        // Twelve pages move a year ahead, and the activity shows the year in a toast.
        months.setCurrentItem(months.getCurrentItem() + 12, false);
        assertEquals(activity.state.getYear(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void todayIconBringsBackToday() {
        ViewPager weeks = activity.findViewById(R.id.viewpager_weekly);
        // Moves six weeks away, so Today has something to undo.
        weeks.setCurrentItem(weeks.getCurrentItem() + 6, false);
        click(R.id.image_main_today);
        GregorianCalendar today = new GregorianCalendar();
        assertTrue(sameDay(today, activity.state.current_date));
        assertEquals(DateRange.getWeekIndexInMax(today.getTime()), weeks.getCurrentItem());
        assertEquals(today.get(Calendar.MONTH), monthShown(activity));
    }

    @Test
    public void tappingAMonthCellOpensItsWeek() {
        click(R.id.image_main_month_switcher);
        ViewPager months = activity.findViewById(R.id.viewpager_monthly);
        // Moving to the next month also moves state.current_date into it, which the next lines
        // rely on.
        months.setCurrentItem(months.getCurrentItem() + 1, false);
        idle();
        GregorianCalendar first = (GregorianCalendar) activity.state.current_date.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);

        RecyclerView grid = (RecyclerView) SlingshotHost.currentPage(months);
        // The first seven positions come before the day cells, then come the leading days; with 4
        // leading days the 1st sits at position 11.
        View cell = grid.getLayoutManager().findViewByPosition(7 + DateRange.getNumberOfEmptyDays(first.getTime()));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap for the cell's touch handling.
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();

        assertTrue(mainFrame() instanceof WeeklyFragment);
        assertTrue(sameDay(first, activity.state.current_date));
        ViewPager weeks = activity.findViewById(R.id.viewpager_weekly);
        assertEquals(DateRange.getWeekIndexInMax(first.getTime()), weeks.getCurrentItem());

        // After a rotation that week view still follows the top bar: Today brings it back.
        host.controller.recreate();
        activity = host.controller.get();
        idle();
        weeks = activity.findViewById(R.id.viewpager_weekly);
        weeks.setCurrentItem(weeks.getCurrentItem() + 3, false);
        click(R.id.image_main_today);
        assertEquals(DateRange.getWeekIndexInMax(new Date()), weeks.getCurrentItem());
    }

    /** A cell's holder bound again to a later day shows neither today's highlight nor the old moon. */
    @Test
    public void aRecycledMonthCellDropsTodaysHighlightAndTheOldMoon() {
        click(R.id.image_main_month_switcher);
        RecyclerView grid = (RecyclerView) SlingshotHost.currentPage(activity.findViewById(R.id.viewpager_monthly));
        MonthAdapter adapter = (MonthAdapter) grid.getAdapter();
        Date today = new Date();
        // With 4 leading days and today the 1st, this gives 6 + 4 + 1 = 11, the cell of the 1st.
        int today_cell = 6 + DateRange.getNumberOfEmptyDays(today) + TimeUtility.getCalendar(today).get(Calendar.DAY_OF_MONTH);
        int moon = 7; // a day with a phase whose next day is not today
        // Starts at the first day cell and moves on until a cell shows a moon whose next cell is
        // not today; each check binds a new holder.
        while (moon + 1 == today_cell || bound(adapter, grid, null, moon).month_item_image_moon.getDrawable() == null)
            moon++;

        MonthAdapter.MonthlyViewHolder holder = bound(adapter, grid, null, today_cell);
        assertTrue(holder.month_item_linear.getBackground() instanceof ColorDrawable);
        // The same holder is rebound to a moon day, then to the day after it, which the test
        // expects to have no phase.
        bound(adapter, grid, holder, moon);
        bound(adapter, grid, holder, moon + 1);
        assertFalse(holder.month_item_linear.getBackground() instanceof ColorDrawable);
        assertNull(holder.month_item_image_moon.getDrawable());
    }

    /** Binds position to holder, or to a new holder when it is null, and answers the holder. */
    private static MonthAdapter.MonthlyViewHolder bound(MonthAdapter adapter, RecyclerView grid,
                                                        MonthAdapter.MonthlyViewHolder holder, int position) {
        // A new holder takes the view type of its position, as the adapter would pick it.
        if (holder == null)
            holder = adapter.onCreateViewHolder(grid, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    /** A day row's holder bound again to a day without images, moon or event list drops the old ones. */
    @Test
    public void aRecycledDayRowDropsTheOldDaysImagesMoonAndEvents() {
        click(R.id.image_main_day_switcher);
        RecyclerView page = (RecyclerView) SlingshotHost.currentPage(activity.findViewById(R.id.viewpager_daily));
        DayAdapter adapter = (DayAdapter) page.getAdapter();
        // blank_day has only a date; old_day also has every image and one event.
        DayItemInfo old_day = new DayItemInfo(), blank_day = new DayItemInfo();
        old_day.date = blank_day.date = new Date();
        old_day.day_vector_id = old_day.day_number_vector_id = old_day.divider_vector_id = R.drawable.icon_day;
        old_day.day_moon_vector_id = R.drawable.moon_fullmoon;
        old_day.events = Arrays.asList(new SlingshotEvent());

        DayAdapter.DailyViewHolder holder = adapter.onCreateViewHolder(page, 0);
        // Replacing the list lets the same holder bind position 0 to a different day.
        adapter.updateItemList(Arrays.asList(old_day));
        adapter.onBindViewHolder(holder, 0);
        assertEquals(1, holder.day_item_linear_events.getChildCount());
        adapter.updateItemList(Arrays.asList(blank_day));
        adapter.onBindViewHolder(holder, 0);
        for (ImageView image : new ImageView[]{holder.day_item_image_day, holder.day_item_image_day_number,
                holder.day_item_image_divider, holder.day_item_image_moon})
            assertNull(image.getDrawable());
        // The old day's moon also had a click listener, and the rebinding must remove it.
        assertFalse(holder.day_item_image_moon.hasOnClickListeners());
        assertEquals(0, holder.day_item_linear_events.getChildCount());
    }

    /** Leading cells hold the last days of the month before, trailing ones the first of the next. */
    @Test
    public void monthGridFillsFromTheNeighbouringMonths() {
        click(R.id.image_main_month_switcher);
        ViewPager months = activity.findViewById(R.id.viewpager_monthly);
        // getMonthIndexInMax turns the date into the pager index of its month.
        months.setCurrentItem(DateRange.getMonthIndexInMax(new GregorianCalendar(2024, Calendar.MARCH, 15).getTime()), false);
        idle();
        assertEquals(Calendar.MARCH, monthShown(activity));

        // 1 March 2024 is a Friday (4 leading days), 31 March a Sunday (one extra week follows).
        RecyclerView grid = (RecyclerView) SlingshotHost.currentPage(months);
        // 1 March sits at 7 + 4 = 11 and 31 March at 41, the end of a row, so positions 42 to 48
        // hold 1 to 7 April.
        int[] expected = {26, 27, 28, 29, 1, 2, 3, 4, 5, 6, 7};
        int[] positions = {7, 8, 9, 10, 42, 43, 44, 45, 46, 47, 48};
        // Seven positions before the days plus six weeks of seven give 49.
        assertEquals(49, grid.getAdapter().getItemCount());
        for (int i = 0; i < positions.length; i++)
            assertEquals("cell " + positions[i], "number_" + expected[i] + "_", dayNumberShown(grid, positions[i]));
    }

    private void pageAndCheck(int pager_id, int field, int step) {
        ViewPager pager = activity.findViewById(pager_id);
        // One page forward must move current_date by step units of field.
        GregorianCalendar expected = (GregorianCalendar) activity.state.current_date.clone();
        int start_month = expected.get(Calendar.MONTH);
        expected.add(field, step);
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        assertTrue(sameDay(expected, activity.state.current_date));

        // Pages on until the month changes, so the check below sees the month image update.
        while (activity.state.current_date.get(Calendar.MONTH) == start_month)
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        assertEquals(activity.state.current_date.get(Calendar.MONTH), monthShown(activity));
    }

    /** Index in month_xml_files of the month image in the top bar. */
    static int monthShown(Slingshot activity) {
        ImageView image = activity.findViewById(R.id.image_main_month);
        // The Robolectric shadow tells which resource id the drawable was loaded from.
        int id = shadowOf(image.getDrawable()).getCreatedFromResId();
        TypedArray months = activity.getResources().obtainTypedArray(R.array.month_xml_files);
        try {
            for (int i = 0; i < months.length(); i++)
                if (months.getResourceId(i, 0) == id)
                    return i;
            // -1 when the image matches no entry of the array.
            return -1;
        } finally {
            // The typed array must be recycled after use, whether or not a match was found.
            months.recycle();
        }
    }

    private String dayNumberShown(RecyclerView grid, int position) {
        MonthAdapter adapter = (MonthAdapter) grid.getAdapter();
        // Binding a new holder directly reads any position, laid out or not.
        MonthAdapter.MonthlyViewHolder holder = adapter.onCreateViewHolder(grid, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        int id = shadowOf(holder.month_item_image_day_number.getDrawable()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(id);
    }

    private Object mainFrame() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_main_fragment_container);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs only the main looper; it does not wait for the service's background work the way
        // settle does.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean sameDay(Calendar a, Calendar b) {
        // Ignores the time of day.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
