/*
 * Supplies the week pages for WeeklyFragment's ViewPager. Each page is a vertical RecyclerView
 * with a new WeekAdapter over seven days built by populateWeekInfo. The week on a page is today's
 * week shifted by its distance from centre_page. The scroll position and offset fields are shared
 * by all pages, so a new page opens at the row last scrolled to. week_adapter and recycle_view
 * point at the page instantiated last, and updateEvents and scrollToCurrentPosition act on that
 * page.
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

public class WeeklyPagerAdapter extends PagerAdapter
{
    /**
     * Page count fixed when the class loads, from DateRange's maximum number of weeks.
     */
    public static final int NUM_PAGES = DateRange.getMaxNumWeeks();
    private int week_offset = 0;
    /**
     * Page index of today's week; positions are measured from it.
     */
    private int centre_page = 0;
    private WeekAdapter week_adapter;
    private RecyclerView recycle_view;
    /**
     * -1 means nothing is saved yet; pages then open at current_date's day of the week.
     */
    public int current_scroll_position = -1;
    /**
     * Top, in pixels, of the saved row's view, used with the position to restore the same scroll.
     */
    public int current_scroll_offset = 0;

    private Context context;
    private FragmentManager fragment_manager;

    public WeeklyPagerAdapter(FragmentManager fragment_manager, Context context, int centre_page)
    {
        super();



        this.context = context;
        this.centre_page = centre_page;
        this.fragment_manager = fragment_manager;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        ViewGroup layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.viewpager_weekly, collection, false);

        this.recycle_view = (RecyclerView) layout.findViewById(R.id.recycle_slingshot_weekly);
        if (null == recycle_view)
        {
            Log.d("SLINGSHOT: ", "recycle is null");
        }
        LinearLayoutManager linear_layout_manager = new LinearLayoutManager(context);
        if (null == linear_layout_manager)
        {
            Log.d("SLINGSHOT: ", "linear_layout_manager is null");
        }

        linear_layout_manager.setOrientation(LinearLayoutManager.VERTICAL);

        if (null == linear_layout_manager)
        {
            Log.d("SLINGSHOT: ", "linear_layout_manager is null");
        }

        recycle_view.setLayoutManager(linear_layout_manager);

        DateRange current_week = new DateRange();
        // Example: with centre_page 500, position 498 shows the week two weeks before today's.
        current_week.fillCurrentWeek(((Slingshot)context).state.today.getTime(), (position -this.centre_page));

        // Events are fetched from the host activity each time a page is built.
        this.week_adapter = new WeekAdapter(this.fragment_manager, populateWeekInfo(((Slingshot)context).getEvents(), current_week));

        recycle_view.setAdapter(this.week_adapter);

        if (-1 == current_scroll_position)
        {
            //set default position to today's date
            int current_day_of_week = CalendarUtil.getDayOfWeek(((Slingshot) context).state.current_date);
            ((LinearLayoutManager) recycle_view.getLayoutManager()).scrollToPositionWithOffset(current_day_of_week, 0);
        }
        else
        {
            ((LinearLayoutManager) recycle_view.getLayoutManager()).scrollToPositionWithOffset(current_scroll_position, current_scroll_offset);
        }


        recycle_view.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                int first_completely_vis = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                // When a fling starts settling with the first row fully visible, asks the host to
                // update its calendar info.
                if (0 == first_completely_vis && RecyclerView.SCROLL_STATE_SETTLING == newState)
                {
                    ((Slingshot)context).update_calendar_info();


                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                //scrolled code lives here
                super.onScrolled(recyclerView, dx, dy);

                // NO_POSITION is ignored, so a moment with no laid-out rows does not overwrite the
                // saved position.
                int last_visible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (RecyclerView.NO_POSITION != last_visible) {
                    //make sure we don't go to -1 because we dont care about it
                    WeeklyPagerAdapter.this.current_scroll_position = last_visible;

                }

                // The offset is the top of the saved row's view, which becomes negative once that
                // row is partly scrolled off.
                WeeklyPagerAdapter.this.current_scroll_offset = recyclerView.getLayoutManager().findViewByPosition(WeeklyPagerAdapter.this.current_scroll_position).getTop();

            }
        });

        // A second listener passes scrolls to the floating-button helper; the button is brought to
        // the front so it draws above the new page.
        recycle_view.addOnScrollListener(new ScrollListener(Slingshot.floating_button));
        Slingshot.floating_button.bringToFront();

        // The page is added to the container here, and the same layout is returned as the key that
        // isViewFromObject compares.
        collection.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view)
    {
        collection.removeView((View)view);
    }

    @Override
    public int getCount()
    {
        return NUM_PAGES;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }


    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead of
        // keeping old ones.
        return POSITION_NONE;
    }

    /**
     * Builds seven entries, index 0 to 6, counted from date_range.start. The divider ids are drawn
     * at random on each call, so a rebuilt week can show different dividers.
     */
    private List<WeekItemInfo> populateWeekInfo(List<SlingshotEvent> events, DateRange date_range)
    {
        ArrayList<Integer> divider_ids = VectorUtils.getRandomizedVectorDrawables(context, R.array.divider_xml_files, 7);
        ArrayList<Integer> days_of_week_ids = VectorUtils.getDaysOfWeekVectorIds(context, 7);
        ArrayList<Integer> day_number_ids = VectorUtils.getDayNumberVectorIds(context, date_range.start, 7);

        List<WeekItemInfo> result = new ArrayList<>();

        for (int i = 0; i < 7; i++)
        {
            WeekItemInfo week_info = new WeekItemInfo();
            week_info.date = date_range.getDayDate(i);
            week_info.text = EventsUtil.getHistoricalEventsByDate(date_range.getDayDate(i), context);
            week_info.day_vector_id = ResourceHelper.getDayOfWeekRes(date_range.getDayDate(i), days_of_week_ids.get(i));
            week_info.day_number_vector_id = ResourceHelper.getDayNumRes(date_range.getDayDate(i), day_number_ids.get(i));
            week_info.divider_vector_id = ResourceHelper.getDividerRes(date_range.getDayDate(i), divider_ids.get(i));
            week_info.day_moon_vector_id = MoonDatabase.getMoonPhaseDrawable(context, TimeUtility.getCalendar(date_range.getDayDate(i)));
            week_info.lunar_info_text = MoonDatabase.getLunarEventText(context, TimeUtility.getCalendar(date_range.getDayDate(i)));
            // Events are filtered by the week's start plus the day index.
            week_info.events = EventsUtil.getEventsForDay(events, date_range.start, i);

            result.add(week_info);
        }

        return result;
    }

    /**
     * Rebuilds the week week_offset weeks from today and hands it to the most recently created
     * WeekAdapter. It does nothing if events is null or the adapter has no context.
     */
    public void updateEvents(List<SlingshotEvent> events, int week_offset)
    {
        if ((null != events) && (null != this.context))
        {
            DateRange current_week = new DateRange();

            current_week.fillCurrentWeek(((Slingshot) context).state.today.getTime(), week_offset);

            List<WeekItemInfo> week_info = populateWeekInfo(events, current_week);
            String week_info_string = "\n";
            for (WeekItemInfo item : week_info)
            {
                for (SlingshotEvent event : item.events)
                {
                    week_info_string += event.event.getSummary() + "\n";
                }
            }
            this.week_adapter.updateItemList(week_info);
            this.week_adapter.notifyDataSetChanged();

        }
    }

    /**
     * Applies the saved row and pixel offset to the most recently built list.
     */
    public void scrollToCurrentPosition()
    {
        ((LinearLayoutManager)this.recycle_view.getLayoutManager()).scrollToPositionWithOffset(current_scroll_position, current_scroll_offset);
    }

}
