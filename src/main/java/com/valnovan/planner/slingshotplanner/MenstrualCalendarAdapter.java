package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for menstrual calendar.
 */
public class MenstrualCalendarAdapter extends RecyclerView.Adapter<MenstrualCalendarAdapter.MenstrualCalendarViewHolder>
{
    // Table dimensions
    private static final int DAYS_IN_ROW = 28;

    // View type identifiers
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_NORMAL = 1;

    // List of events to display
    private List<MenstrualItemInfo> menstrual_item_list;

    // Click listeners
    private MenstrualCalendarAdapter.MenstrualInterface menstrual_interface;
    private MenstrualCalendarAdapter.MenstrualDialogInterface menstrual_dialog_interface;
    /**
     * One shared listener serves every clickable cell; it finds the clicked item from the view's
     * position, so it keeps no per-item state.
     */
    private final View.OnTouchListener click_listener = new ClickListener();

    // Context of recycler view
    private Context context;
    /**
     * Set in onCreateViewHolder; the touch listener needs it, and it is only valid once a view
     * holder has been created.
     */
    private RecyclerView recycler_view = null;

    /**
     * Constructor for menstrual calendar recycler view adapter.
     * @param main_context Context of main activity.
     * @param dialog_fragment Fragment of the dialog (used for update_stats function).
     * @param menstrual_item_list List of objects that represent the data shown in the recycler view items.
     */
    public MenstrualCalendarAdapter( Context main_context, MenstrualCalendarDialog dialog_fragment, List<MenstrualItemInfo> menstrual_item_list )
    {
        this.menstrual_item_list = menstrual_item_list;

        // Check that the dialog uses the callback interface
        try
        {
            // Casting in the constructor makes a wrong dialog type fail at construction rather
            // than on the first click.
            menstrual_dialog_interface = (MenstrualDialogInterface)dialog_fragment;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Dialog must implement AdapterCallback.");
        }

        // Check that the activity is using the click callback interface
        try
        {
            // The context passed in must be the activity itself, since the date click is forwarded
            // to it.
            menstrual_interface = (MenstrualInterface)main_context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must implement AdapterCallback.");
        }
    }

    /**
     * The callback that is invoked when a menstrual event is clicked.
     */
    public interface MenstrualInterface
    {
        void menstrualClickEvent( long date );
    }

    /**
     * The callback that is invoked when the dialog needs to be updated (after a menstrual click).
     */
    public interface MenstrualDialogInterface
    {
        void update_stats();
    }

    /**
     * ClickListener class.
     * Makes the menstrual calendar items light up when touched.
     */
    private class ClickListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            boolean consume_event = true;

            if( event.getAction() == MotionEvent.ACTION_DOWN )
            {
                v.setPressed( true );
            }
            else
            {
                // After the click callback runs, the dialog replaces this adapter, so no state of
                // this adapter should be relied on after update_stats.
                if( MotionEvent.ACTION_UP == event.getAction() )
                {
                    // Select pressed item from the recycler view
                    v.setPressed( false );
                    // The position is the child's adapter layout position, which equals its index
                    // in menstrual_item_list because the list is the adapter's only data.
                    int item_position = recycler_view.getChildLayoutPosition( v );
                    int row_position = item_position - DAYS_IN_ROW;
                    MenstrualItemInfo item_info = menstrual_item_list.get( item_position );

                    // Trigger callback to update data
                    menstrual_interface.menstrualClickEvent( item_info.date );

                    // Tell dialog to update averages calculations
                    menstrual_dialog_interface.update_stats();
                }

                // ACTION_UP also falls through to the else branch here, so an up event returns
                // false after the click has been handled.
                if( MotionEvent.ACTION_CANCEL == event.getAction() )
                {
                    v.setPressed( false );
                }
                else
                {
                    consume_event = false;
                }
            }

            return consume_event;
        }
    }

    /**
     * Holds the views for each item in the recycler view.
     */
    public static class MenstrualCalendarViewHolder extends RecyclerView.ViewHolder
    {
        protected LinearLayout menstrual_item_linear = null;
        protected TextView menstrual_item_text = null;

        public MenstrualCalendarViewHolder( View v, int view_type )
        {
            super( v );

            menstrual_item_linear = (LinearLayout) v.findViewById(R.id.linear_menstrual_calendar_item);
            menstrual_item_text = (TextView) v.findViewById(R.id.text_menstrual_calendar_item);
        }
    }

    @Override
    public int getItemCount()
    {
        return menstrual_item_list.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Row 0 and column 0 of every row are headers: with 29 columns, positions 0 to 28 and
        // every multiple of 29 are headers, e.g. 29 and 58.
        int view_type = VIEW_TYPE_HEADER;

        // Set item depending on whether it needs to be in bold or a different background colour.
        if( ( ( DAYS_IN_ROW + 1 ) <= position ) && ( 0 != (position % ( DAYS_IN_ROW + 1 )) ) )
        {
            view_type = VIEW_TYPE_NORMAL;
        }

        return view_type;
    }

    @Override
    public void onBindViewHolder(MenstrualCalendarViewHolder menstrual_view_holder, int position)
    {
        // Get item at correct position
        MenstrualItemInfo item_info = menstrual_item_list.get(position);

        // Prevent problems with view recycling
        if( 0 <= position )
        {
            // Every branch sets the text so a recycled view never shows the previous item's label.
            if( item_info.is_day_of_week )
            {
                // Set the day of the week for columns in the first row
                menstrual_view_holder.menstrual_item_text.setText(item_info.text);
                menstrual_view_holder.menstrual_item_text.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            }
            else if( item_info.is_month )
            {
                // Set the month name for rows in the first column
                menstrual_view_holder.menstrual_item_text.setText(item_info.text);
                menstrual_view_holder.menstrual_item_text.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            }
            else
            {
                // Set text for the (day of month) item
                menstrual_view_holder.menstrual_item_text.setText(item_info.text);

                // Tintify text with theme primary colour
                ColourUtil.Tintify(context, menstrual_view_holder.menstrual_item_text);

                // Set background of menstrual item, depending on if it was clicked, and what time of calendar entry it is
                MenstrualCalendarAdapter.SetItemBackground(item_info, menstrual_view_holder.menstrual_item_linear);
            }
        }
    }

    @Override
    public MenstrualCalendarViewHolder onCreateViewHolder(ViewGroup viewGroup, int view_type)
    {
        View view;

        // Set data variables
        context = viewGroup.getContext();
        // The parent passed here is the RecyclerView itself, so the cast holds for this adapter.
        recycler_view = (RecyclerView)viewGroup;

        // Inflate menstrual item layout
        if( VIEW_TYPE_HEADER == view_type )
        {
            // Do not set click listener, since header items should not respond to click events
            view = LayoutInflater.from(context).inflate(R.layout.menstrual_calendar_item, viewGroup, false);
        }
        else
        {
            // Create view and set click listener
            view = LayoutInflater.from(context).inflate(R.layout.menstrual_calendar_item, viewGroup, false);
            view.setOnTouchListener( click_listener );
        }

        return new MenstrualCalendarViewHolder( view, view_type );
    }

    /**
     * Helper function to set the background of the objects views.
     * @param item_info Object with info on events during the item's date.
     * @param view The item's layout.
     */
    private static void SetItemBackground( MenstrualItemInfo item_info, View view )
    {
        // Only one background is shown; flow wins over fertile, fertile over ovulation, ovulation
        // over predicted flow.
        if( item_info.flow )
        {
            // Set background to denote period
            view.setBackgroundResource(R.drawable.ripple_border_bg_flow);
        }
        else if( item_info.fertile )
        {
            // Set background to denote fertility window
            view.setBackgroundResource(R.drawable.ripple_border_bg_fertile);
        }
        else if( item_info.ovulation )
        {
            // Set background to denote ovulation day
            view.setBackgroundResource(R.drawable.ripple_border_bg_ovulation);
        }
        else if( item_info.predicted_flow )
        {
            // Set background to denote predicted flow
            view.setBackgroundResource(R.drawable.ripple_border_bg_predicted_flow);
        }
        else
        {
            // Regular background
            view.setBackgroundResource(R.drawable.ripple_border_bg);
        }
    }
}
