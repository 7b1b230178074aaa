package com.valnovan.planner.slingshotplanner;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Dialog to show the menstrual calendar.
 */
public class MenstrualCalendarDialog extends DialogFragment implements MenstrualCalendarAdapter.MenstrualDialogInterface
{
    // Calendar table dimensions
    private static final int DAYS_IN_ROW = 28;
    /**
     * Row 0 holds day names, leaving 13 rows of 28 days: 364 days from the start date.
     */
    private static final int NUM_ROWS = 14;
    private static final int COLS_FOR_MONTH = 1;
    /**
     * One extra column per row for the month label, giving 29 grid spans and matching the
     * adapter's header test.
     */
    private static final int COLS_IN_ROW = DAYS_IN_ROW + COLS_FOR_MONTH;

    // Display data
    private RecyclerView recycle_view;
    private MenstrualCalendarAdapter menstrual_adapter = null;

    // Data variables
    private long pivot_date = 0L;
    private MenstrualEventHelper helper;
    /**
     * Null when there are no events; PrintCalculations and getEventForDate both treat null as no
     * data.
     */
    MenstrualEventHelper.MenstrualCalculations calculations;

    // UI
    private View root_view;

    public static final String MENSTRUAL_DIALOG_BUNDLE_DATE = "DATE";

    /**
     * Create a new dialog with the given arguments in a bundle.
     */
    static MenstrualCalendarDialog newInstance( long date ) {
        MenstrualCalendarDialog dialog_fragment = new MenstrualCalendarDialog();

        // Supply date value as an argument.
        Bundle args = new Bundle();
        args.putLong(MENSTRUAL_DIALOG_BUNDLE_DATE, date);
        dialog_fragment.setArguments(args);

        return dialog_fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Receive the values sent via the bundle
        pivot_date = getArguments().getLong(MENSTRUAL_DIALOG_BUNDLE_DATE);

        // Set theme
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    @Override
    public void onDismiss( DialogInterface dialog )
    {
        // Update menstrual event file
        helper.writeEvents();

        super.onDismiss( dialog );
    }

    /**
     * Creates the view of the dialog.
     */
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        // Get references
        root_view = inflater.inflate( R.layout.menstrual_dialog, container, false );
        recycle_view = (RecyclerView) root_view.findViewById( R.id.recycle_menstrual_dialog );

        recycle_view.setHasFixedSize(true);

        // Item decorator adds padding to items in the recycler view
        RecyclerView.ItemDecoration item_decoration = new MenstrualItemDecorator( 0, COLS_IN_ROW );
        recycle_view.addItemDecoration( item_decoration );

        // Grid layout manager, with span columns according to calendar table dimensions
        GridLayoutManager grid_manager = new GridLayoutManager( getActivity(), COLS_IN_ROW );
        recycle_view.setLayoutManager(grid_manager);

        // The hosting activity must be Slingshot; the helper is shared with it, so clicks handled
        // there are seen here.
        helper = ((Slingshot)getActivity()).menstrual_event_helper;
        calculations = helper.calculateAverages();

        // Create list
        ArrayList<MenstrualItemInfo> menstrual_list = CreateMenstrualItemList();

        // Create adapter using the list as the data for the displayed items, and set the recycler view's adapter to it
        menstrual_adapter = new MenstrualCalendarAdapter( getContext(), this, menstrual_list );
        recycle_view.setAdapter( menstrual_adapter );

        // Display averages data
        PrintCalculations();

        return root_view;
    }

    /**
     * Updates the statistics displayed in the dialog.
     * This function is invoked by MenstrualCalendarAdapter.
     */
    public void update_stats()
    {
        // Re-calculate menstrual statistics
        calculations = helper.calculateAverages();

        // Create list
        ArrayList<MenstrualItemInfo> menstrual_list = CreateMenstrualItemList();

        // Create adapter using the list as the data for the displayed items, and set the recycler view's adapter to it
        menstrual_adapter = new MenstrualCalendarAdapter( getContext(), this, menstrual_list );
        // A fresh list and adapter are built on every click so predictions for all cells are
        // recomputed from the new averages; the scroll position is kept across the swap.
        Parcelable scroll_state = recycle_view.getLayoutManager().onSaveInstanceState();
        recycle_view.setAdapter( menstrual_adapter );
        recycle_view.getLayoutManager().onRestoreInstanceState( scroll_state );

        // Display averages data
        PrintCalculations();
    }

    /**
     * Creates the list of objects that represent all the items displayed in the recycler view.
     * @return List of MenstrualItemInfo.
     */
    private ArrayList<MenstrualItemInfo> CreateMenstrualItemList()
    {
        ArrayList<MenstrualItemInfo> menstrual_list = new ArrayList<>();

        // Create calendar set to the pivot date
        GregorianCalendar pivot_calendar = new GregorianCalendar();
        pivot_calendar.setTimeInMillis( pivot_date );

        // Start on the first day of the month nine months before the pivot date
        GregorianCalendar temp_calendar = (GregorianCalendar)pivot_calendar.clone();
        // Cells run sequentially from day 1 nine months back, not by calendar week, so a row of 28
        // days can span two months.
        temp_calendar.add(Calendar.MONTH, -9);
        temp_calendar.set(Calendar.DAY_OF_MONTH, 1);
        // A separate copy walks the 28 header cells, so day names match the weekdays of the first
        // row of dates.
        GregorianCalendar day_name_calendar = (GregorianCalendar)temp_calendar.clone();

        // Rows
        for( int i = 0; i < NUM_ROWS; ++i )
        {
            // Columns
            for( int j = 0; j < COLS_IN_ROW; ++j )
            {
                MenstrualItemInfo temp_item_info = new MenstrualItemInfo();

                // First row should have "enums" for days of week
                if(0 == i)
                {
                    // First column is empty here
                    if(0 == j)
                    {
                        temp_item_info.text = "";
                        menstrual_list.add(temp_item_info);
                    }
                    else
                    {
                        // Get name of the day
                        String day_name = TimeUtility.getDayName(day_name_calendar);
                        temp_item_info.is_day_of_week = true;
                        temp_item_info.text = day_name;
                        day_name_calendar.add(Calendar.DAY_OF_MONTH, 1);

                        menstrual_list.add(temp_item_info);
                    }
                }
                else
                {
                    // First column of the other rows holds the month name
                    if(0 == j)
                    {
                        // Get abbreviated name of month for this particular number
                        String month_name = TimeUtility.getMonthName(temp_calendar);
                        temp_item_info.is_month = true;
                        temp_item_info.text = month_name;

                        menstrual_list.add(temp_item_info);
                    }
                    else
                    {
                        // Get day for this calendar object
                        String item_label = Integer.toString(temp_calendar.get(Calendar.DAY_OF_MONTH));
                        temp_item_info.text = item_label;
                        // Dates come from the running calendar, so they share the pivot date's
                        // time of day rather than midnight.
                        temp_item_info.date = temp_calendar.getTime().getTime();

                        // Check which menstrual event falls on this date
                        String temp_event = helper.getEventForDate( temp_calendar.getTime().getTime(), calculations );
                        if( temp_event.equals( MenstrualEvent.MENSTRUAL_EVENT_FLOW ) )
                        {
                            temp_item_info.flow = true;
                        }
                        else if( temp_event.equals( MenstrualEvent.MENSTRUAL_EVENT_FERTILE ) )
                        {
                            temp_item_info.fertile = true;
                        }
                        else if( temp_event.equals( MenstrualEvent.MENSTRUAL_EVENT_OVULATION ) )
                        {
                            temp_item_info.ovulation = true;
                        }
                        else if( temp_event.equals( MenstrualEvent.MENSTRUAL_EVENT_PREDICTED_FLOW ) )
                        {
                            temp_item_info.predicted_flow = true;
                        }

                        menstrual_list.add(temp_item_info);
                        // Advance only after a date cell; the month cell at column 0 does not
                        // consume a day.
                        temp_calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }
        }

        return menstrual_list;
    }

    /**
     * Uses the result of calculateAverages and writes the values to their TextView.
     */
    private void PrintCalculations()
    {
        // Initialise TextView components
        TextView text_average = (TextView) root_view.findViewById(R.id.text_menstrual_dialog_average_period);
        TextView text_cycle_average = (TextView) root_view.findViewById(R.id.text_menstrual_dialog_average_cycle);

        if( null != calculations )
        {
            // Uses the default locale, so the decimal separator may vary.
            text_average.setText("Average period length: " + String.format("%.1f", calculations.average_period_length) );
            text_cycle_average.setText("Average cycle length: " + String.format("%.1f", calculations.average_cycle_length) );
        }
        else
        {
            text_average.setText("Average period length: " + "N/A");
            text_cycle_average.setText("Average cycle length: " + "N/A");
        }
    }
}
