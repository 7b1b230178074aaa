/*
 * Hosts the day-by-day pager, with one page per day across the maximal DateRange, and keeps the
 * activity's shared date state in step with swipes. Page indices come from
 * DateRange.getDayIndexInMax on the activity's current_date and today. The adapter is centred on
 * today's page, so each page's offset from that page selects its day. Swipes become day deltas
 * passed to state.changeDay, and the month and year views are refreshed when a boundary is
 * crossed. updateEvents rebuilds the pages and jumps back to current_date on every resume.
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

public class DailyFragment extends Fragment {

	private ViewPager view_pager = null;
	private DailyPagerAdapter view_pager_adapter = null;
	private ViewPager.OnPageChangeListener page_listener = null;
	private Context context;

	/**
	 * When false, page selections move the pager without changing the activity's date;
	 * updateEvents sets it back to true.
	 */
	public boolean allow_updates = true;

	private int current_page = 0;

	public DailyFragment() {
		// Required empty public constructor
	}

	public static DailyFragment newInstance() {
		return new DailyFragment();
	}

	@Override
	public void onAttach(Context context) {
		this.context = context;
		super.onAttach(context);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root_view = inflater.inflate(R.layout.fragment_daily, container, false);

		// The context is cast to Slingshot here and throughout, so this fragment must be attached
		// to that activity.
		current_page = DateRange.getDayIndexInMax(((Slingshot)context).state.current_date.getTime());
		int today_page = DateRange.getDayIndexInMax(((Slingshot)context).state.today.getTime());

		view_pager = (ViewPager)root_view.findViewById(R.id.viewpager_daily);
		view_pager_adapter = new DailyPagerAdapter(context, getChildFragmentManager(), today_page);
		view_pager.setAdapter(view_pager_adapter);
		view_pager.setCurrentItem(current_page);
        FloatingUtils.show(Slingshot.floating_button);

		page_listener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// manage floating button
				FloatingUtils.show(Slingshot.floating_button);

				if (allow_updates) {
					// e.g. moving from page 100 to page 98 passes -2 days to changeDay.
					int day_change = position - current_page;
					int updates = ((Slingshot)context).state.changeDay(day_change); // 1: month changed, 2: year changed
					if (updates == SlingshotState.ADVANCE_YEAR || updates == -SlingshotState.ADVANCE_YEAR) {
						((Slingshot)context).changeMonth();
						((Slingshot)context).changeYear();
					} else if (updates == SlingshotState.ADVANCE_MONTH || updates == -SlingshotState.ADVANCE_MONTH) {
						((Slingshot)context).changeMonth();
					}
					current_page = position;
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {}
		};
		view_pager.addOnPageChangeListener(page_listener);

		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateEvents();
	}

	public void updateEvents() {
		if (view_pager_adapter != null) {
			view_pager_adapter.notifyDataSetChanged();
			// current_page is updated before setCurrentItem, so any page selection that follows
			// computes a day change of zero.
			current_page = DateRange.getDayIndexInMax(((Slingshot)context).state.current_date.getTime());
			view_pager.setCurrentItem(current_page);
			((Slingshot)context).changeMonth();
			allow_updates = true;
		}
	}
}
