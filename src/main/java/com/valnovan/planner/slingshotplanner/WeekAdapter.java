/*
 * Shows one row per day of a week in a RecyclerView. For each row it tints today's background,
 * shows the historical-events text, the menstrual icon and the day, number, divider and moon
 * images, and adds one tappable line per calendar event. Taps open dialogs through the
 * FragmentManager given to the constructor. The context field is captured in onCreateViewHolder
 * and then used by binding and by drawBloodIcon, so binding relies on RecyclerView creating a
 * holder before it binds one. Preferences are read again on every bind, so changed settings appear
 * the next time rows are rebound.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.List;

public class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.WeeklyViewHolder>
{

    /**
     * Tag under which the menstrual calendar dialog is added to the fragment manager, so it can be
     * found again by that tag.
     */
    public static final String MENSTRUAL_DIALOG_TAG = "MENSTRUAL_DIALOG_FRAGMENT";

    private List<WeekItemInfo> week_item_list;
    /**
     * Null until onCreateViewHolder runs, then the parent view group's context; the Slingshot
     * casts in the click handlers depend on it.
     */
    private Context context;
    private FragmentManager fragment_manager = null;


    public WeekAdapter(FragmentManager fragment_manager, List<WeekItemInfo> week_item_list)
    {
        this.fragment_manager = fragment_manager;
        this.week_item_list = week_item_list;
    }

    /**
     * Only swaps the list reference and sends no change notification;
     * WeeklyPagerAdapter.updateEvents calls notifyDataSetChanged right after it.
     */
    public void updateItemList(List<WeekItemInfo> week_item_list)
    {
        this.week_item_list = week_item_list;
    }

    @Override
    public int getItemCount()
    {
        return week_item_list.size();
    }

    @Override
    public void onBindViewHolder(final WeeklyViewHolder weekly_view_holder, int i)
    {
        // Final so the anonymous listeners below can capture this row's day after onBindViewHolder
        // returns.
        final WeekItemInfo item_info = week_item_list.get(i);

        // Read on every bind rather than cached, so colour, hour-format and menstrual settings
        // apply as soon as rows rebind.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        //today table
        if (TimeUtility.isSameDay(new GregorianCalendar(), item_info.date))
        {
            // Today's highlight mixes the saved foreground colour (default built from "#" +
            // ColourUtil.DRAW_COLOR) with the saved background (default light grey).
            final int foreground = preferences.getInt(context.getString(R.string.settings_key_colour), Color.parseColor("#" + ColourUtil.DRAW_COLOR));
            final int background = preferences.getInt(context.getString(R.string.settings_key_background_colour), Color.LTGRAY);

            weekly_view_holder.week_item_linear_main.setBackgroundColor(ColourUtil.getHighlight(foreground, background));
        }
        else
        {
            // Other days reset to the ripple background, so a recycled holder that last showed
            // today does not keep the highlight.
            weekly_view_holder.week_item_linear_main.setBackgroundResource(R.drawable.ripple_bg);
        }

        // The SPANNABLE buffer type keeps any spans in the historical text.
        weekly_view_holder.week_item_text.setText(item_info.text, TextView.BufferType.SPANNABLE);

        final String historical_dialog_title = context.getString(R.string.dialog_historical_title);

        // Historical text colour comes from its own setting and falls back to the darkgrey
        // resource.
        weekly_view_holder.week_item_text.setTextColor(preferences.getInt(context.getString(R.string.settings_key_historical_colour), context.getResources().getColor((R.color.darkgrey))));
        weekly_view_holder.week_item_text.setClickable(true);
        weekly_view_holder.week_item_text.setBackgroundResource(R.drawable.ripple_bg);
        // A tap looks up all historical events for the date when the tap happens and shows them in
        // a HistoricalEventDialog under the tag "historical_events".
        weekly_view_holder.week_item_text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //open a dialog
                DialogFragment historical_event_fragment = HistoricalEventDialog.newInstance(historical_dialog_title, EventsUtil.getAllHistoricalEventsByDate(item_info.date));
                historical_event_fragment.show(fragment_manager, "historical_events");
            }
        });


        // The menstrual icon appears only when the setting is on; an unset setting counts as off.
        boolean menstrual_enabled = preferences.getBoolean(context.getString(R.string.settings_key_menstrual_enabled), false);
        if (menstrual_enabled)
        {
            weekly_view_holder.week_item_image_blood.setClickable(true);
            weekly_view_holder.week_item_image_blood.setBackgroundResource(R.drawable.ripple_bg);
            weekly_view_holder.week_item_image_blood.setVisibility(View.VISIBLE);
            // Returning true consumes the long press, so the plain click listener below does not
            // also fire.
            weekly_view_holder.week_item_image_blood.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    //long press opens the menstrual calendar dialog
                    MenstrualCalendarDialog menstrual_dialog = MenstrualCalendarDialog.newInstance(item_info.date.getTime());
                    menstrual_dialog.show(fragment_manager, MENSTRUAL_DIALOG_TAG);
                    return true;
                }
            });
            // A short tap passes the day's milliseconds to the host's helper and redraws only this
            // icon, without rebinding the list.
            weekly_view_holder.week_item_image_blood.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((Slingshot)context).menstrual_event_helper.clickEvent(item_info.date.getTime());
                    //draw the icon again
                    drawBloodIcon(weekly_view_holder, item_info, preferences);
                }
            });
            // Draws the icon on every bind, so a recycled holder shows this day's state rather
            // than the previous one.
            drawBloodIcon(weekly_view_holder, item_info, preferences);

        }
        else
        {
            // GONE rather than INVISIBLE, so the icon takes no space in the row.
            weekly_view_holder.week_item_image_blood.setVisibility(View.GONE);
        }

        // -1 is the WeekItemInfo default, meaning no drawable was resolved; the image is then
        // cleared so a recycled view does not keep what it last showed.
        if (-1 != item_info.day_vector_id)
        {
            weekly_view_holder.week_item_image_day.setImageResource(item_info.day_vector_id);
            ColourUtil.Tintify(context, weekly_view_holder.week_item_image_day);
        }
        else
        {
            weekly_view_holder.week_item_image_day.setImageDrawable(null);
        }
        if (-1 != item_info.day_number_vector_id)
        {
            weekly_view_holder.week_item_image_day_number.setImageResource(item_info.day_number_vector_id);
            ColourUtil.Tintify(context, weekly_view_holder.week_item_image_day_number);
        }
        else
        {
            weekly_view_holder.week_item_image_day_number.setImageDrawable(null);
        }
        if (-1 != item_info.divider_vector_id)
        {
            weekly_view_holder.week_item_image_divider.setImageResource(item_info.divider_vector_id);
            ColourUtil.Tintify(context, weekly_view_holder.week_item_image_divider);
        }
        else
        {
            weekly_view_holder.week_item_image_divider.setImageDrawable(null);
        }
        // Unlike the other images, a day with no moon drawable hides the moon view instead of
        // clearing it.
        if (-1 != item_info.day_moon_vector_id)
        {
            weekly_view_holder.week_item_image_moon.setImageResource(item_info.day_moon_vector_id);
            weekly_view_holder.week_item_image_moon.setVisibility(View.VISIBLE);
            weekly_view_holder.week_item_image_moon.setClickable(true);
            // A tap inflates moon_dialog with no parent, fills in this day's moon image and lunar
            // text, and shows it in an AlertDialog.
            weekly_view_holder.week_item_image_moon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View lunar_event_linear = LayoutInflater.from(context).inflate(R.layout.moon_dialog, null);
                    ImageView image_moon = (ImageView) lunar_event_linear.findViewById(R.id.image_moon_dialog);
                    TextView text_moon = (TextView) lunar_event_linear.findViewById(R.id.text_moon_dialog);
                    image_moon.setImageResource(item_info.day_moon_vector_id);
                    text_moon.setText(item_info.lunar_info_text);
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.lunar_event))
                            .setView(lunar_event_linear)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The OK handler has nothing to do, because the dialog
                                    // dismisses itself when its button is pressed.
                                    return;
                                }
                            }).create()
                            .show();
                }
            });
            ColourUtil.Tintify(context, weekly_view_holder.week_item_image_moon);
        }
        else
        {
            weekly_view_holder.week_item_image_moon.setVisibility(View.GONE);
        }

        // Clears the event lines first; without this a recycled holder would add this day's events
        // after the rows from the day it showed before.
        weekly_view_holder.week_item_linear_events.removeAllViews();

        // Null events draw no rows.
        if (null != item_info.events)
        {
            for (final SlingshotEvent event : item_info.events)
            {
                TextView event_text = new TextView(context);
                // 5 dp of bottom padding, converted to pixels for the current screen.
                event_text.setPadding(0, 0, 0, LayoutUtils.dpToPx(context, 5));
                // Only the stored value "24" selects 24-hour time; an unset value reads as "12".
                boolean is_24_time = "24".equals(preferences.getString(context.getString(R.string.settings_key_24_hour_time), "12"));
                // Example line: the arrow, two tabs, the printed start time, a space, then the
                // summary.
                SpannableString text_to_set = new SpannableString("►\t\t" + TimeUtility.printTime(event.event, is_24_time) + " " + event.event.getSummary());

                LeadingMarginSpan span = new LeadingMarginSpan.Standard(20,20 + 60);

                // Flag 0 is passed as the span flags; the span covers the whole string.
                text_to_set.setSpan(span, 0, text_to_set.length(), 0);


                // The event's colour id is looked up together with the saved event colour, which
                // defaults to the deepred resource.
                int text_colour = EventColourMap.getColorForId(event.event.getColorId(), preferences.getInt(context.getString(R.string.settings_key_colour), context.getResources().getColor((R.color.deepred))));

                event_text.setTextColor(text_colour);
                event_text.setText(text_to_set);
                event_text.setClickable(true);
                event_text.setBackgroundResource(R.drawable.ripple_bg);
                event_text.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The viewer gets the event only as its toString() text under the "EVENT"
                        // key.
                        DialogFragment event_viewer_fragment = new EventViewerDialog();
                        Bundle args = new Bundle();
                        args.putString("EVENT", event.toString());
                        event_viewer_fragment.setArguments(args);
                        event_viewer_fragment.show(fragment_manager, "event_viewer");
                    }
                });
                weekly_view_holder.week_item_linear_events.addView(event_text);
            }
        }
    }

    /**
     * Asks the host's menstrual helper for the day's entry. "flow" shows the drop or flower image
     * picked in settings, and any other value shows a dot; each image is tinted after it is set.
     */
    private void drawBloodIcon(final WeeklyViewHolder weekly_view_holder, final WeekItemInfo item_info, SharedPreferences preferences)
    {
        if (((Slingshot)context).menstrual_event_helper.getEventForDate(item_info.date.getTime()).equals("flow"))
        {
            //draw based on preference...
            String menstrual_icon = preferences.getString(context.getString(R.string.settings_key_menstrual_blood_image), "blood_drop");
            // Any stored value other than "blood_drop" selects the flower.
            if (menstrual_icon.equals("blood_drop"))
            {
                weekly_view_holder.week_item_image_blood.setImageResource(R.drawable.blood_drop);
                ColourUtil.Tintify(context, weekly_view_holder.week_item_image_blood);
            }
            else
            {
                weekly_view_holder.week_item_image_blood.setImageResource(R.drawable.flower);
                ColourUtil.Tintify(context, weekly_view_holder.week_item_image_blood);
            }
        }
        else
        {
            weekly_view_holder.week_item_image_blood.setImageResource(R.drawable.dot);
            ColourUtil.Tintify(context, weekly_view_holder.week_item_image_blood);
        }
    }

    @Override
    public WeeklyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        // Captures the parent's context for later binds. Inflating with attachToRoot false leaves
        // adding the row to RecyclerView.
        context = viewGroup.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.week_item, viewGroup, false);

        return new WeeklyViewHolder(itemView);
    }



    /**
     * Holds the row's views, looked up once when the row is inflated, so binding does no
     * findViewById calls.
     */
    public static class WeeklyViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView week_item_text;
        protected ImageView week_item_image_divider;
        protected ImageView week_item_image_day;
        protected ImageView week_item_image_day_number;
        protected ImageView week_item_image_moon;
        protected LinearLayout week_item_linear_events;
        protected ImageView week_item_image_blood;
        protected LinearLayout week_item_linear_main;
        public WeeklyViewHolder(View v)
        {
            super(v);

            week_item_text = (TextView) v.findViewById(R.id.text_week_item_notable_events);
            week_item_image_divider = (ImageView) v.findViewById(R.id.image_week_item_divider);
            week_item_image_day = (ImageView) v.findViewById(R.id.image_week_item_day);
            week_item_image_day_number = (ImageView) v.findViewById(R.id.image_week_item_day_number);
            week_item_image_moon = (ImageView) v.findViewById(R.id.image_week_moon_phase);
            week_item_linear_events = (LinearLayout) v.findViewById(R.id.linear_week_item_events);
            week_item_image_blood = (ImageView) v.findViewById(R.id.image_week_item_blood);
            week_item_linear_main = (LinearLayout) v.findViewById(R.id.linear_week_item);
        }
    }


}
