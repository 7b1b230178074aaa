/*
 * Shows the planner one week per page in a ViewPager and keeps the shared SlingshotState on the
 * hosting Slingshot activity in step with the page the user swipes to. Swiping moves the state by
 * the number of pages moved, in weeks, and calls the host's month or year callbacks when the state
 * reports that a boundary was crossed. updateEvents rebuilds every page and jumps back to the page
 * for state.current_date.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WeeklyFragment extends Fragment
{
    /**
     * Set in onAttach and cast to Slingshot throughout; the host must be a Slingshot.
     */
    private Context context;
    private ViewPager view_pager = null;
    private WeeklyPagerAdapter view_pager_adapter = null;
    private ViewPager.SimpleOnPageChangeListener page_listener = null;
    /**
     * Page selections update the state only while this is true; updateEvents sets it back to true.
     */
    public boolean allow_updates = true;
    /**
     * Page index last applied to the state; a new position minus this value gives the number of
     * weeks moved.
     */
    private int current_page = 0;

    public static WeeklyFragment newInstance()
    {
        return new WeeklyFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root_view = inflater.inflate(R.layout.fragment_weekly, container, false);

        if (null == ((Slingshot)context).state)
        {
            ((Slingshot) context).state = new SlingshotState();
        }

        this.current_page = DateRange.getWeekIndexInMax(((Slingshot)context).state.current_date.getTime());
        // Today's page becomes the adapter's centre, so each page's distance from it is its week
        // offset from today.
        int today_page = DateRange.getWeekIndexInMax(((Slingshot)context).state.today.getTime());
        this.view_pager = (ViewPager)root_view.findViewById(R.id.viewpager_weekly);

        this.view_pager_adapter = new WeeklyPagerAdapter(getChildFragmentManager(), context, today_page);

        view_pager.setAdapter(this.view_pager_adapter);
        // The jump happens before the listener is added at the end of this method, so the first
        // page selection does not call changeWeek.
        view_pager.setCurrentItem(this.current_page);

        FloatingUtils.show(Slingshot.floating_button);

        this.page_listener = new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                if (allow_updates)
                {
                    FloatingUtils.show(Slingshot.floating_button);

                    // Example: moving from page 100 to page 102 gives week_change 2. A month or
                    // year crossing is matched in either direction through the sign of updates.
                    int week_change = position - WeeklyFragment.this.current_page;

                    int updates = ((Slingshot)context).state.changeWeek(week_change);

                    if (SlingshotState.ADVANCE_YEAR == updates || -SlingshotState.ADVANCE_YEAR == updates)
                    {
                        ((Slingshot) context).changeMonth();
                        ((Slingshot) context).changeYear();
                    }
                    else if (SlingshotState.ADVANCE_MONTH == updates || -SlingshotState.ADVANCE_MONTH == updates)
                    {
                        ((Slingshot) context).changeMonth();
                    }

                    // Saved after the state change so the next swipe is measured from this page.
                    WeeklyFragment.this.current_page = position;
                }


            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                super.onPageScrollStateChanged(state);
                // When a drag starts, the saved scroll position and offset are applied to the list
                // the adapter built most recently.
                if (ViewPager.SCROLL_STATE_DRAGGING == state)
                {
                    view_pager_adapter.scrollToCurrentPosition();

                }
            }
        };

        view_pager.addOnPageChangeListener(this.page_listener);


        return root_view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateEvents();
    }

    public void updateEvents()
    {
        updateEvents(false);
    }

    /**
     * With reset_scroll set, position -1 makes rebuilt pages scroll to current_date's day of the
     * week instead of the saved row.
     */
    public void updateEvents(boolean reset_scroll)
    {
        // Does nothing before onCreateView has created the adapter.
        if ((null != this.view_pager_adapter))
        {
            if (reset_scroll)
            {
                this.view_pager_adapter.current_scroll_offset = 0;
                this.view_pager_adapter.current_scroll_position = -1;
            }
            // Because the adapter returns POSITION_NONE, this discards and rebuilds every page
            // with fresh events.
            this.view_pager_adapter.notifyDataSetChanged();

            this.current_page = DateRange.getWeekIndexInMax(((Slingshot) context).state.current_date.getTime());

            view_pager.setCurrentItem(this.current_page);
            ((Slingshot)context).changeMonth();
            this.allow_updates = true; //events just updated, now we can let view change do its thing!
        }
    }
}
