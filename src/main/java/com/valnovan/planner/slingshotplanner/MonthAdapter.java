/*
 * Feeds a month grid in a RecyclerView, turning each MonthItemInfo into one cell and turning a
 * tapped day cell back into a day of the month. The list's first seven positions are day-of-week
 * headers. Every later position is a day cell that can show a day number, a moon phase, a
 * highlight for today and one coloured dot per event. onCreateViewHolder captures the parent's
 * context and RecyclerView. Binding and the shared touch listener both read these, so they rely on
 * a holder having been created first.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.MonthlyViewHolder>
{
    /**
     * Index i in this list is grid position i, so the touch listener can map a touched cell
     * straight back to its entry.
     */
    private List<MonthItemInfo> month_item_list;
    /**
     * Set in onCreateViewHolder, not the constructor, so it is null until the first holder is
     * created.
     */
    private Context context;

    /**
     * Lets the touch listener ask which layout position a touched cell view occupies.
     */
    private RecyclerView recycler_view;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int DAYS_IN_WEEK = 7;

    /**
     * One instance is shared by every day cell, so it must work out which cell was touched from
     * the view it receives.
     */
    private final View.OnTouchListener click_listener = new ClickListener();

    public MonthAdapter( List<MonthItemInfo> item_list )
    {
        month_item_list = item_list;
    }

    /**
     * Only swaps the reference; the caller has to call notifyDataSetChanged for the grid to
     * redraw, as MonthlyPagerAdapter.updateEvents does.
     */
    public void updateItemList( List<MonthItemInfo> item_list )
    {
        month_item_list = item_list;
    }

    @Override
    public int getItemCount() {
        return month_item_list.size();
    }

    @Override
    public int getItemViewType( int position )
    {
        // With a seven-column grid, positions 0 to 6 form the top row of headers; onBindViewHolder
        // uses the same range test.
        if( 0 <= position && DAYS_IN_WEEK > position )
        {
            return VIEW_TYPE_HEADER;
        }
        return VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(MonthlyViewHolder monthly_view_holder, int list_index)
    {
        MonthItemInfo item_info = month_item_list.get( list_index );
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        //If this is a day of week header item
        if( 0 <= list_index && DAYS_IN_WEEK > list_index )
        {
            monthly_view_holder.month_item_image_day_of_week.setImageResource( item_info.day_of_week_vector_id );
            ColourUtil.Tintify( context, monthly_view_holder.month_item_image_day_of_week );

            // The cast needs the header layout's border background to be a GradientDrawable,
            // otherwise it throws ClassCastException.
            GradientDrawable border_drawable = (GradientDrawable)monthly_view_holder
                    .month_item_linear_border.getBackground();

            // Draws a 1dp outline in the colour ColourUtil.getColour returns.
            border_drawable.setStroke(
                    LayoutUtils.dpToPx( context, 1 ),
                    ColourUtil.getColour(context) );
        }
        //This is a day of the month item
        else
        {
            //Colour the border
            if( item_info.is_greyed_out )
            {
                // Grey marks cells borrowed from the previous or next month, which
                // populate_monthly_items flags as is_greyed_out.
                ColourUtil.TintifyGrey( context, monthly_view_holder.month_item_linear_border );
            }
            else
            {
                ColourUtil.Tintify( context, monthly_view_holder.month_item_linear_border );
            }

            //If there is sufficient information to display the calendar items
            if( -1 != item_info.day_number_vector_id )
            {
                //Setup day
                monthly_view_holder.month_item_image_day_number.setImageResource( item_info.day_number_vector_id );
                if( item_info.is_greyed_out )
                {
                    ColourUtil.TintifyGrey( context, monthly_view_holder.month_item_image_day_number );
                }
                else
                {
                    ColourUtil.Tintify( context, monthly_view_holder.month_item_image_day_number );
                }

                //Setup moon
                if( -1 != item_info.day_moon_vector_id )
                {
                    // The same grey-or-normal tint rule is applied to the border, the number and
                    // the moon, so a borrowed cell is grey throughout.
                    monthly_view_holder.month_item_image_moon.setImageResource( item_info.day_moon_vector_id );
                    if( item_info.is_greyed_out )
                    {
                        ColourUtil.TintifyGrey( context, monthly_view_holder.month_item_image_moon );
                    }
                    else
                    {
                        ColourUtil.Tintify( context, monthly_view_holder.month_item_image_moon );
                    }
                }
                else
                {
                    // Clears a moon left behind by an earlier bind of this recycled holder.
                    monthly_view_holder.month_item_image_moon.setImageDrawable( null );
                }

                // A new GregorianCalendar holds the current moment, so the today check is redone
                // on every bind and follows the clock.
                GregorianCalendar current_calendar = new GregorianCalendar();
                if( TimeUtility.isSameDay(current_calendar, item_info.date) )
                {
                    // The defaults apply when no colour has been saved: DRAW_COLOR as a hex string
                    // for the draw colour, and light grey for the background.
                    int stored_colour = settings.getInt( context.getString(R.string.settings_key_colour), Color.parseColor("#" + ColourUtil.DRAW_COLOR));
                    int background_colour = settings.getInt( context.getString(R.string.settings_key_background_colour), Color.LTGRAY);

                    monthly_view_holder.month_item_linear.setBackgroundColor(ColourUtil.getHighlight( stored_colour, background_colour ) );
                }
                else
                {
                    // A recycled holder that showed today goes back to the layout's plain background
                    monthly_view_holder.month_item_linear.setBackground( null );
                }

            }

            // Holders are recycled, so dots from the previous bind are removed here; otherwise
            // they would pile up each time the cell is reused.
            monthly_view_holder.month_item_grid_events.removeAllViews();

            //Setup events
            if( null != item_info.events )
            {
                for( SlingshotEvent event : item_info.events )
                {
                    // Each event becomes a 5dp square dot with a 2dp margin on every side, laid
                    // out in the cell's GridLayout.
                    ImageView event_image = new ImageView( context );
                    GridLayout.LayoutParams params =
                            new GridLayout.LayoutParams(
                                    new FrameLayout.LayoutParams(
                                            LayoutUtils.dpToPx(context, 5),
                                            LayoutUtils.dpToPx(context, 5),
                                            Gravity.CENTER));
                    params.setMargins(
                            LayoutUtils.dpToPx(context, 2),
                            LayoutUtils.dpToPx(context, 2),
                            LayoutUtils.dpToPx(context, 2),
                            LayoutUtils.dpToPx(context, 2));

                    event_image.setLayoutParams(params);
                    event_image.setAdjustViewBounds( true );
                    // The event's colorId and the saved draw colour (deepred when none is saved)
                    // both go to EventColourMap to pick the dot colour.
                    event_image.setBackgroundColor(EventColourMap.getColorForId(
                            event.event.getColorId(),
                            PreferenceManager.getDefaultSharedPreferences( context ).getInt( context.getString(R.string.settings_key_colour),
                            context.getResources().getColor(R.color.deepred))));

                    if( item_info.is_greyed_out )
                    {
                        // Dots on borrowed days are dimmed to match their grey tint.
                        event_image.setAlpha(ColourUtil.GREYED_OUT_ALPHA);
                    }

                    monthly_view_holder.month_item_grid_events.addView(event_image);
                }
            }
        }
    }

    @Override
    public MonthlyViewHolder onCreateViewHolder(ViewGroup viewGroup, int view_type)
    {
        context = viewGroup.getContext();
        // The cast relies on the parent passed to onCreateViewHolder being the RecyclerView
        // itself.
        recycler_view = (RecyclerView)viewGroup;

        View current_item;
        if( VIEW_TYPE_HEADER == view_type )
        {
            current_item = LayoutInflater.from(context)
                    .inflate(R.layout.month_day_header, viewGroup, false);
        }
        else
        {
            current_item = LayoutInflater.from(context)
                    .inflate( R.layout.month_item, viewGroup, false );
            // Only day cells get the listener, so header taps never reach changeDayOfMonth.
            current_item.setOnTouchListener(click_listener);
        }
        return new MonthlyViewHolder(current_item, view_type);
    }

    private class ClickListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            boolean return_value = false;
            // Returning true on ACTION_DOWN consumes the gesture, which is what lets this listener
            // receive the matching ACTION_UP or ACTION_CANCEL.
            if( MotionEvent.ACTION_DOWN == event.getAction() )
            {
                v.setPressed(true);
                return_value = true;
            }
            else if( MotionEvent.ACTION_UP == event.getAction() )
            {
                // Example: with 3 empty leading days, the month's first day sits at position 10;
                // 10 − 6 = 4 and 4 − 3 = 1. Leading grey cells give 0 or less, and trailing grey
                // cells give more than the month's length.
                v.setPressed(false);
                //Get the view's index
                int index = recycler_view.getChildLayoutPosition(v);

                //Skip the day of week headers, the first day of the month is 1
                index -= DAYS_IN_WEEK - 1;

                //Compensate for the empty days at the start of each month
                index -= DateRange.getNumberOfEmptyDays(((Slingshot)context).state.current_date.getTime());

                ((Slingshot)context).changeDayOfMonth(index, true);

                return_value = true;
            }
            else if( MotionEvent.ACTION_CANCEL == event.getAction() )
            {
                // A cancelled gesture only clears the pressed state and selects no day.
                v.setPressed( false );
                return_value = true;
            }
            return return_value;
        }
    }

    public static class MonthlyViewHolder extends RecyclerView.ViewHolder
    {
        protected ImageView month_item_image_day_number = null;
        protected ImageView month_item_image_day_of_week = null;
        protected ImageView month_item_image_moon = null;
        protected LinearLayout month_item_linear_border = null;
        protected GridLayout month_item_grid_events = null;
        protected LinearLayout month_item_linear = null;

        public MonthlyViewHolder(View v, int view_type)
        {
            super(v);
            // Views that do not belong to this holder's type stay null; onBindViewHolder reads
            // only the fields that match the position's type.
            if( VIEW_TYPE_NORMAL == view_type )
            {
                month_item_image_day_number = (ImageView) v.findViewById(R.id.image_month_item_day_number);
                month_item_image_moon = (ImageView) v.findViewById(R.id.image_month_moon_phase);
                month_item_grid_events = (GridLayout) v.findViewById(R.id.grid_month_item_events);
                month_item_linear_border = (LinearLayout) v.findViewById( R.id.linear_month_item );
            }
            else
            {
                month_item_linear_border = (LinearLayout) v.findViewById( R.id.linear_month_item_day_header );
                month_item_image_day_of_week = (ImageView) v.findViewById( R.id.image_month_item_day_header );
            }
            // Looked up for both types, but only day cells use it, to apply or clear the today
            // highlight.
            month_item_linear = (LinearLayout) v.findViewById( R.id.linear_month_item_main );
        }
    }
}
