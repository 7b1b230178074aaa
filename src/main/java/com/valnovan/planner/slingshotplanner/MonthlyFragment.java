/*
 * Shows months as pages of a ViewPager. Page i is month i of DateRange's maximum range, and the
 * pages are built by MonthlyPagerAdapter around today's month. When the user swipes, the page
 * change is turned into a month offset that is applied to the shared Slingshot state, and the host
 * is told whether the month or the year changed. updateEvents rebuilds every page and jumps back
 * to the state's current month. onAttach has to run before onCreateView, because the context it
 * saves is cast to Slingshot throughout.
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

public class MonthlyFragment extends Fragment
{
    private ViewPager view_pager = null;
    private MonthlyPagerAdapter view_pager_adapter = null;
    private ViewPager.SimpleOnPageChangeListener page_listener = null;
    private Context context;

    //Whether page changes update the selected month
    public boolean allow_updates = true;
    /**
     * The page last applied to the state; each swipe is measured from it.
     */
    private int current_page = 0;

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

    public static MonthlyFragment newInstance()
    {
        return new MonthlyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root_view = inflater.inflate(R.layout.fragment_monthly, container, false);

        current_page = DateRange.getMonthIndexInMax(((Slingshot)context).state.current_date.getTime());
        int today_page = DateRange.getMonthIndexInMax(((Slingshot)context).state.today.getTime());

        view_pager = (ViewPager) root_view.findViewById(R.id.viewpager_monthly);
        // Today's page is the centre, so each page's month offset is measured relative to today
        // rather than to the selected date.
        view_pager_adapter = new MonthlyPagerAdapter(this.context, today_page);
        view_pager.setAdapter(view_pager_adapter);
        view_pager.setCurrentItem(current_page);

        page_listener = new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                if (allow_updates)
                {
                    // Example: going from page 120 to page 122 in one jump gives 2, so the state
                    // moves two months forward.
                    int page_difference = position - current_page;
                    int updates = ((Slingshot) context).state.changeMonth(page_difference);
                    // A year change also changes the month, so both host callbacks run; a plain
                    // month change runs only changeMonth.
                    if (SlingshotState.ADVANCE_YEAR == updates || -SlingshotState.ADVANCE_YEAR == updates)
                    {
                        ((Slingshot) context).changeMonth();
                        ((Slingshot) context).changeYear();
                    }
                    else if (SlingshotState.ADVANCE_MONTH == updates || -SlingshotState.ADVANCE_MONTH == updates)
                    {
                        ((Slingshot) context).changeMonth();
                    }
                    current_page = position;
                }
            }
        };

        view_pager.addOnPageChangeListener(page_listener);

        return root_view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every return to the fragment rebuilds the pages, so events changed elsewhere show up.
        updateEvents();
    }

    public void updateEvents()
    {
        if (null != view_pager_adapter)
        {
            // MonthlyPagerAdapter.getItemPosition returns POSITION_NONE, so this makes the pager
            // discard its pages and instantiate them again with fresh event lists.
            view_pager_adapter.notifyDataSetChanged();

            // current_page is updated before setCurrentItem, so if a page-selected callback fires
            // it computes a difference of zero and leaves the state alone.
            current_page = DateRange.getMonthIndexInMax(((Slingshot) context).state.current_date.getTime());
            view_pager.setCurrentItem(current_page);

            ((Slingshot) context).changeMonth();
            allow_updates = true;

        }
    }
}
