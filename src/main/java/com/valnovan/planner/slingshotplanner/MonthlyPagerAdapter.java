/*
 * Builds each ViewPager page as a seven-column RecyclerView month grid, driven by MonthAdapter. A
 * page's month is its position minus the centre page, counted from today's month.
 * populate_monthly_items lays out seven headers, then greyed days from the previous month, the
 * month's own days, and greyed days from the next month that fill the last week plus one more.
 * Every instantiateItem call overwrites recycle_view, month_adapter and month_offset, so
 * updateEvents acts on the page built most recently.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MonthlyPagerAdapter extends PagerAdapter
{
    private RecyclerView recycle_view;
    private MonthAdapter month_adapter = null;
    private int month_offset = 0;
    private int centre_page = 0;

    /**
     * Evaluated once when the class loads, so the page count does not change while the app runs.
     */
    public static final int NUM_PAGES = DateRange.getMaxNumMonths();
    private Context context;

    public MonthlyPagerAdapter(Context context, int centre_page)
    {
        this.context = context;
        // The position of today's month; position minus this value gives a page's month offset.
        this.centre_page = centre_page;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        ViewGroup layout;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching; the layout is added to the pager only after it is set up.
        layout = (ViewGroup) inflater.inflate(R.layout.viewpager_monthly, collection, false);

        //find recycler view
        recycle_view = (RecyclerView) layout.findViewById(R.id.recycle_monthly);
        if( null == recycle_view )
        {
            Log.d("SLINGSHOT: ", "recycle is null");
        }
        recycle_view.setHasFixedSize(true);
        //add a decoration
        RecyclerView.ItemDecoration decoration = new MonthItemDecorator( 10, 7);
        recycle_view.addItemDecoration(decoration);

        //setup a layout manager
        GridLayoutManager grid_manager = new GridLayoutManager(context, 7);
        // Seven columns match DAYS_IN_WEEK in MonthAdapter, so the header row and each week line
        // up.
        recycle_view.setLayoutManager(grid_manager);

        //setup the list adapter, keeping this page's month for updateEvents
        month_offset = position - centre_page;
        // Example: with a centre page of 120, position 121 gives an offset of 1, the month after
        // today's.
        month_adapter = new MonthAdapter(populate_monthly_items(((Slingshot)context).getEvents(), month_offset));

        recycle_view.setAdapter(month_adapter);
        recycle_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The host refreshes its calendar info each time a scroll in this grid starts
                // settling.
                if(RecyclerView.SCROLL_STATE_SETTLING == newState)
                {
                    ((Slingshot)context).update_calendar_info();
                }
            }
        });
        recycle_view.addOnScrollListener(new ScrollListener(Slingshot.floating_button));
        Slingshot.floating_button.bringToFront();

        // The pager expects this method to add the view; the returned layout is also the key that
        // isViewFromObject compares by identity.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition( Object object )
    {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, not only the
        // ones whose count changed.
        return POSITION_NONE;
    }

    private List<MonthItemInfo> populate_monthly_items( List<SlingshotEvent> events, int month_offset )
    {
        List<MonthItemInfo> month_info_list = new ArrayList<MonthItemInfo>();
        DateRange current_month = new DateRange();
        // The month is chosen from today plus month_offset, not from the selected date.
        current_month.fillCurrentMonth(((Slingshot)context).state.today.getTime(), month_offset);
        DateRange last_month    = DateRange.getNeighbourMonth( current_month, -1);
        DateRange next_month    = DateRange.getNeighbourMonth( current_month, 1);

        //Get the resource IDs for the day numbers that we require
        ArrayList<Integer> last_month_day_number_ids = VectorUtils.getDayNumberVectorIdsForMonth(context, last_month.start);
        ArrayList<Integer> day_number_ids = VectorUtils.getDayNumberVectorIdsForMonth(context, current_month.start);
        ArrayList<Integer> next_month_day_number_ids = VectorUtils.getDayNumberVectorIdsForMonth(context, next_month.start);

        //Fill the list with the day of week labels
        List<Integer> days_of_week_vector_ids = VectorUtils.getDaysOfWeekVectorIds(context, 7);

        int i = 0;

        // The number of grey cells before the 1st; it also gives the column where the 1st appears.
        int day_offset = DateRange.getNumberOfEmptyDays( current_month.start );

        // Header k gets the date in column k of the first row. With 3 leading empty days, the
        // headers use days −3 to 3 relative to the 1st.
        int day_of_week = (i - day_offset);
        for( Integer day_of_week_vector_id : days_of_week_vector_ids )
        {
            MonthItemInfo day_of_week_info = new MonthItemInfo();
            day_of_week_info.day_of_week_vector_id = ResourceHelper.getDayOfWeekRes(current_month.getDayDate( day_of_week), day_of_week_vector_id);
            month_info_list.add( day_of_week_info );
            day_of_week++;
        }

        //Get the dates that belong at the start of this month from last month so that
        //we can fill the start of this month with dates
        for( i = 0; i < day_offset; ++i )
        {
            // Example: with 3 leading empty days and a 31-day previous month, i = 0, 1, 2 gives
            // offsets −3, −2, −1 and number ids at indices 28, 29, 30.
            Date current_date = current_month.getDayDate(0 - (day_offset - i));
            MonthItemInfo month_info = new MonthItemInfo();
            month_info.date = current_date;
            month_info.day_number_vector_id =
                    ResourceHelper.getDayNumRes(current_date,
                            last_month_day_number_ids.get(last_month_day_number_ids.size() - (day_offset - i)));
            month_info.events = EventsUtil.getEventsForDay(events, current_date, 0);
            month_info.day_moon_vector_id =
                    MoonDatabase.getMoonPhaseDrawable(context, TimeUtility.getCalendar(current_date));
            month_info.is_greyed_out = true;
            month_info_list.add(month_info);
        }
        i = 0;
        for( Integer day_number_id : day_number_ids )
        {
            MonthItemInfo day_num_info = new MonthItemInfo();
            Date current_date = current_month.getDayDate( i );
            day_num_info.date = current_date;
            // Unlike the grey loops, this passes the month start and the day index rather than the
            // day's own date.
            day_num_info.events = EventsUtil.getEventsForDay(events, current_month.start, i);
            day_num_info.day_number_vector_id = ResourceHelper.getDayNumRes(current_date,day_number_id);
            day_num_info.day_moon_vector_id = MoonDatabase.getMoonPhaseDrawable(context, TimeUtility.getCalendar(current_date));

            ++i;
            month_info_list.add(day_num_info);
        }

        int empty_days;
        //Fill up the last week plus one extra week with days from next month
        int offset = day_number_ids.size();

        // One extra full week is always added, so an example where the following count is 2 yields
        // 9 trailing cells.
        empty_days = DateRange.getNumberOfEmptyDaysFollowing(current_month.start) + 7;
        for( i = 0; i < empty_days; ++i )
        {
            // offset + i = day count + i, so i = 0 is the first day of the next month.
            Date current_date = current_month.getDayDate(offset + i);
            MonthItemInfo month_info = new MonthItemInfo();
            month_info.date = current_date;
            month_info.day_number_vector_id =
                    ResourceHelper.getDayNumRes(current_date, next_month_day_number_ids.get(i));
            month_info.events = EventsUtil.getEventsForDay(events, current_date, 0);
            month_info.day_moon_vector_id =
                    MoonDatabase.getMoonPhaseDrawable(context, TimeUtility.getCalendar(current_date));
            month_info.is_greyed_out = true;
            month_info_list.add(month_info);
        }

        return month_info_list;
    }

    public void updateEvents( List<SlingshotEvent> events )
    {
        // Uses the month_offset of the page instantiated last.
        updateEvents(events, this.month_offset);
    }

    public void updateEvents( List<SlingshotEvent> events, int month_offset )
    {
        // Null leaves the current list and grid untouched.
        if( null != events )
        {
            List<MonthItemInfo> month_info = populate_monthly_items(events, month_offset);
            month_adapter.updateItemList(month_info);
            month_adapter.notifyDataSetChanged();
        }
    }
}
