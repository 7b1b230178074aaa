/*
 * Supplies the daily pager's pages: each position inflates a vertical RecyclerView whose
 * DayAdapter holds a single DayItemInfo for one day. A page's day is today shifted by position
 * minus centre_page, so the page at centre_page shows today. populateDayInfo builds that item from
 * the activity's events plus the day's artwork, historical text and lunar text. recycle_view and
 * day_adapter are overwritten by every instantiateItem, so updateEvents acts on whichever page was
 * created most recently.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DailyPagerAdapter extends PagerAdapter {

    // visual vars
    public static final int NUM_PAGES = DateRange.getMaxNumDays();
    private RecyclerView recycle_view;
    private DayAdapter day_adapter;
    private int day_offset = 0;
    /**
     * Page index that shows today, supplied by the creating fragment.
     */
    private int centre_page = 0;

    private Context context;
    private FragmentManager fragment_manager;

    public DailyPagerAdapter(Context context, FragmentManager fragment_manager, int centre_page) {
        this.context = context;
        this.fragment_manager = fragment_manager;
        this.centre_page = centre_page;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        ViewGroup layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.viewpager_daily, collection, false);

        // recyclerview for events
        recycle_view = (RecyclerView)layout.findViewById(R.id.recycle_slingshot_daily);
        if (recycle_view == null) {
            Log.d("SLINGSHOT: ", "recycle is null");
        }

        // define recyclerview layout
        RecyclerView.LayoutManager linear_layout_manager = new LinearLayoutManager(context);
        if (linear_layout_manager == null) {
            Log.d("SLINGSHOT: ", "linear_layout_manager is null");
        }
        ((LinearLayoutManager)linear_layout_manager).setOrientation(LinearLayoutManager.VERTICAL);
        if (linear_layout_manager == null) {
            Log.d("SLINGSHOT: ", "linear_layout_manager is null");
        }
        recycle_view.setLayoutManager(linear_layout_manager);

        // define recyclerview adapter with the info for this page's day
        day_adapter = new DayAdapter(fragment_manager,
                populateDayInfo(((Slingshot)context).getEvents(), position - centre_page));

        // set recycler view adapter
        recycle_view.setAdapter(day_adapter);

        // add scroll listener to notify main activity when update is needed
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged (RecyclerView recyclerView, int newState){
                super.onScrollStateChanged(recyclerView, newState);
                // State 2 is RecyclerView.SCROLL_STATE_SETTLING, so the activity refreshes its
                // calendar info once a fling begins settling.
                if (RecyclerView.SCROLL_STATE_SETTLING == newState) {
                    ((Slingshot) context).update_calendar_info();
                }
            }
        };
        recycle_view.addOnScrollListener(scrollListener);
        recycle_view.addOnScrollListener(new ScrollListener(Slingshot.floating_button));

        Slingshot.floating_button.bringToFront();

        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View)view);
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Reporting every page as changed makes notifyDataSetChanged destroy and re-instantiate all
     * live pages, which is how updated events reach them.
     */
    @Override
    public int getItemPosition(Object object) {return PagerAdapter.POSITION_NONE;}

    private List<DayItemInfo> populateDayInfo(List<SlingshotEvent> events, int day_offset) {

        // Only one randomised divider drawable is requested, and only its first id is used below.
        ArrayList<Integer> divider_ids = VectorUtils.getRandomizedVectorDrawables(context, R.array.divider_xml_files, 1);
        List<DayItemInfo> result = new ArrayList<>();

        DateRange day = new DateRange();
        day.fillMaxRange();
        day.setToday(((Slingshot)context).state.today.getTime());
        // Truncating to midnight before shifting keeps every page's date at the start of its day;
        // e.g. an offset of -1 from today at 15:20 gives yesterday at 00:00.
        day.beginningOfDay();
        day.adjustDay(day_offset);

        DayItemInfo day_info = new DayItemInfo();
        day_info.date = day.today;
        day_info.text = EventsUtil.getHistoricalEventsByDate(day.today, context);
        day_info.day_vector_id = ResourceHelper.getDayOfWeekRes(day.today, VectorUtils.getDayOfWeekVectorId(context, day.today));
        day_info.day_number_vector_id = ResourceHelper.getDayNumRes(day.today,
                VectorUtils.getDayNumberVectorId(context, day.today));
        day_info.divider_vector_id = ResourceHelper.getDividerRes(day.today, divider_ids.get(0));
        day_info.day_moon_vector_id = MoonDatabase.getMoonPhaseDrawable(context, TimeUtility.getCalendar(day.today));
        day_info.lunar_info_text = MoonDatabase.getLunarEventText(context, TimeUtility.getCalendar(day.today));
        day_info.events = EventsUtil.getEventsForDay(events, day.today, 0);
        result.add(day_info);

        // The list always holds exactly one item, the single row for this page's day.
        return result;
    }

    public void updateEvents(List<SlingshotEvent> events, int day_offset) {

        // A null event list leaves the current page unchanged.
        if (events != null) {
            List<DayItemInfo> day_info = populateDayInfo(events, day_offset);
            // Relies on day_adapter having been set by an earlier instantiateItem call.
            day_adapter.updateItemList(day_info);
            day_adapter.notifyDataSetChanged();
        }
    }

}
