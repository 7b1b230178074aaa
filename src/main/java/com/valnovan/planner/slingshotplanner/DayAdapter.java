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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.List;

/*
    The RecyclerView adapter class for planner day entries
 */
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DailyViewHolder> {

    public static class DailyViewHolder extends RecyclerView.ViewHolder {

        protected TextView day_item_text;
        protected ImageView day_item_image_divider;
        protected ImageView day_item_image_day;
        protected ImageView day_item_image_day_number;
        protected ImageView day_item_image_moon;
        protected LinearLayout day_item_linear_events;
        protected ImageView day_item_image_blood;
        protected LinearLayout day_item_linear_main;

        public DailyViewHolder(View v) {
            super(v);
            day_item_text = (TextView) v.findViewById(R.id.text_day_item_notable_events);
            day_item_image_divider = (ImageView) v.findViewById(R.id.image_day_item_divider);
            day_item_image_day = (ImageView) v.findViewById(R.id.image_day_item_day);
            day_item_image_day_number = (ImageView) v.findViewById(R.id.image_day_item_day_number);
            day_item_image_moon = (ImageView) v.findViewById(R.id.image_day_moon_phase);
            day_item_linear_events = (LinearLayout) v.findViewById(R.id.linear_day_item_events);
            day_item_image_blood = (ImageView) v.findViewById(R.id.image_day_item_blood);
            day_item_linear_main = (LinearLayout) v.findViewById(R.id.linear_day_item);
        }
    }

    public static final String MENSTRUAL_DIALOG_TAG = "MENSTRUAL_DIALOG_FRAGMENT";

    /**
     * Set in onCreateViewHolder rather than the constructor. RecyclerView always creates a holder
     * before binding one, so onBindViewHolder can rely on it being non-null.
     */
    private Context context;
    private FragmentManager fragment_manager;
    private List<DayItemInfo> day_item_list;

    /*
        DayAdapter
        Constructor
        In: A FragmentManager for creating Dialog fragments and a List of DayItemInfo items to load
        Out: N/A
     */
    public DayAdapter(FragmentManager fragment_manager, List<DayItemInfo> day_item_list){
        this.fragment_manager = fragment_manager;
        this.day_item_list = day_item_list;
    }

    /*
        updateItemList
        Updates the list of DayItemInfo items to be loaded
        In: The new list of DayItemInfo items
        Out: N/A
     */
    public void updateItemList(List<DayItemInfo> day_item_list) {
        // This only swaps the reference and does not notify the RecyclerView, so callers must
        // trigger a refresh themselves.
        this.day_item_list = day_item_list;
    }

    /*
        getItemCount
        Gets the number of items to load
        In: N/A
        Out: An integer represent number of items to load out of a RecyclerView
     */
    @Override
    public int getItemCount() {
        return day_item_list.size();
    }

    /*
        onBindViewHolder
        In: The DailyViewHolder to bind the view with and the position of the view.
        Out: N/A
     */
    @Override
    public void onBindViewHolder(final DailyViewHolder daily_view_holder, int position){
        // Declared final because the click listeners below capture this item and its preferences.
        final DayItemInfo item_info = day_item_list.get(position);
        final SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(context);

        // Apply the day item highlight if current day, note that if not current day we have to set the background
        // back to the default ripple_bg.
        if(TimeUtility.isSameDay(new GregorianCalendar(), item_info.date)) {
            int foreground_color = preferences.getInt(context.getString(R.string.settings_key_colour),
                    Color.parseColor("#" + ColourUtil.DRAW_COLOR));
            int background_color = preferences.getInt(context.getString(R.string.settings_key_background_colour), Color.LTGRAY);

            // The highlight colour is derived from the user's chosen foreground and background
            // colours, falling back to DRAW_COLOR and light grey.
            daily_view_holder.day_item_linear_main.setBackgroundColor(ColourUtil.getHighlight(foreground_color, background_color));
        }
        else {
            daily_view_holder.day_item_linear_main.setBackgroundResource(R.drawable.ripple_bg);
        }

        daily_view_holder.day_item_text.setText(item_info.text);

        final String historical_dialog_title = context.getString(R.string.dialog_historical_title);

        // Setup the historical events text, as well as the click listener for displaying historical events
        daily_view_holder.day_item_text.setTextColor(preferences.getInt(context.getString(R.string.settings_key_historical_colour),
                context.getResources().getColor(R.color.darkgrey)));
        daily_view_holder.day_item_text.setClickable(true);
        daily_view_holder.day_item_text.setBackgroundResource(R.drawable.ripple_bg);
        // A new listener is attached on every bind, so it always refers to the item currently
        // shown rather than one from a previous position.
        daily_view_holder.day_item_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment historical_event_fragment = HistoricalEventDialog.newInstance(
                        historical_dialog_title,
                        EventsUtil.getAllHistoricalEventsByDate(item_info.date)
                );

                historical_event_fragment.show(fragment_manager, "historical_events");
            }
        });

        // Set the menstrual icon if enabled in the settings
        if (preferences.getBoolean(context.getString(R.string.settings_key_menstrual_enabled), false)) {
            daily_view_holder.day_item_image_blood.setClickable(true);
            daily_view_holder.day_item_image_blood.setBackgroundResource(R.drawable.ripple_bg);
            daily_view_holder.day_item_image_blood.setVisibility(View.VISIBLE);

            // Long click should open a dialog that displays a calendar where users can alter specific days
            daily_view_holder.day_item_image_blood.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The dialog is opened for this row's date in milliseconds.
                    DialogFragment dialog = MenstrualCalendarDialog.newInstance(item_info.date.getTime());

                    dialog.show(DayAdapter.this.fragment_manager, MENSTRUAL_DIALOG_TAG);

                    return true;
                }
            });

            // Regular click toggles the flow state of the day and redraws the icon
            daily_view_holder.day_item_image_blood.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggle the icon
                    Slingshot main_activity = (Slingshot) DayAdapter.this.context;
                    main_activity.menstrual_event_helper.clickEvent(item_info.date.getTime());
                    // Redraw straight after the toggle so the icon matches the new state without
                    // rebinding the whole list.
                    drawBloodIcon(daily_view_holder, item_info, preferences);
                }
            });

            drawBloodIcon(daily_view_holder, item_info, preferences);
        }
        else {
            daily_view_holder.day_item_image_blood.setVisibility(View.GONE);
        }

        // Handle the various vector drawable objects that may or may not be attached to the day entry
        if(-1 != item_info.day_vector_id) {
            daily_view_holder.day_item_image_day.setImageResource(item_info.day_vector_id);
            ColourUtil.Tintify(context, daily_view_holder.day_item_image_day);
        }
        else {
            daily_view_holder.day_item_image_day.setImageDrawable(null);
        }

        if(-1 != item_info.day_number_vector_id) {
            daily_view_holder.day_item_image_day_number.setImageResource(item_info.day_number_vector_id);
            ColourUtil.Tintify(context, daily_view_holder.day_item_image_day_number);
        }
        else {
            daily_view_holder.day_item_image_day_number.setImageDrawable(null);
        }

        if(-1 != item_info.divider_vector_id) {
            daily_view_holder.day_item_image_divider.setImageResource(item_info.divider_vector_id);
            ColourUtil.Tintify(context, daily_view_holder.day_item_image_divider);
        }
        else {
            daily_view_holder.day_item_image_divider.setImageDrawable(null);
        }

        if(-1 != item_info.day_moon_vector_id) {
            daily_view_holder.day_item_image_moon.setImageResource(item_info.day_moon_vector_id);

            // Lunar phase icon is clickable, so if clicked we'll display the lunar phase text (which is blank if not set)
            daily_view_holder.day_item_image_moon.setClickable(true);
            daily_view_holder.day_item_image_moon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Build the dialog view, constructed manually instead of with a DialogFragment
                    View lunar_event_linear = LayoutInflater.from(DayAdapter.this.context).inflate(R.layout.moon_dialog, null);
                    ImageView image_moon = (ImageView) lunar_event_linear.findViewById(R.id.image_moon_dialog);
                    TextView text_moon = (TextView) lunar_event_linear.findViewById(R.id.text_moon_dialog);

                    image_moon.setImageResource(item_info.day_moon_vector_id);
                    text_moon.setText(item_info.lunar_info_text);

                    // Finally, display a dialog with a description of the lunar cycle to date
                    AlertDialog.Builder builder = new AlertDialog.Builder(DayAdapter.this.context);
                    builder.setTitle(DayAdapter.this.context.getString(R.string.lunar_event))
                            .setView(lunar_event_linear)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                // There is no action on OK; the button only dismisses the dialog.
                                public void onClick(DialogInterface dialog, int whichButton)
                                {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            ColourUtil.Tintify(context, daily_view_holder.day_item_image_moon);
        }
        else {
            // A recycled holder must not keep the previous day's moon or its dialog
            daily_view_holder.day_item_image_moon.setImageDrawable(null);
            daily_view_holder.day_item_image_moon.setOnClickListener(null);
            daily_view_holder.day_item_image_moon.setClickable(false);
        }

        // The event rows are cleared first because a recycled holder still carries the
        // TextViews from its previous day.
        daily_view_holder.day_item_linear_events.removeAllViews();

        // Draw the event entries, if applicable
        if(null != item_info.events) {
            for (final SlingshotEvent event : item_info.events) {
                TextView event_text = new TextView(context);
                // The setting is stored as the string "24" or "12". Anything other than "24",
                // including a missing value, gives 12-hour time.
                boolean is_24_time = "24".equals(preferences.getString(
                        context.getString(R.string.settings_key_24_hour_time), "12"));

                event_text.setPadding(0, 0, 0, LayoutUtils.dpToPx(context, 5));

                // Each line starts with an arrow glyph and two tabs, then the time and the event
                // summary.
                SpannableString text_to_set = new SpannableString("\u25BA\t\t" + TimeUtility.printTime(event.event, is_24_time) + " " + event.event.getSummary());

                // The first line is indented 20px and wrapped lines 80px, so continuation text
                // lines up past the arrow.
                LeadingMarginSpan span = new LeadingMarginSpan.Standard(20, 80);
                text_to_set.setSpan(span, 0, text_to_set.length(), 0);

                event_text.setText(text_to_set);

                // The event's own colour id is mapped through EventColourMap, with the user colour
                // (deep red by default) passed in for it to use.
                int text_colour = EventColourMap.getColorForId(event.event.getColorId(),
                        PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.settings_key_colour),
                                context.getResources().getColor(R.color.deepred)));
                event_text.setTextColor(text_colour);
                event_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                event_text.setClickable(true);
                event_text.setBackgroundResource(R.drawable.ripple_bg);
                event_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogFragment event_viewer_fragment = new EventViewerDialog();
                        Bundle args = new Bundle();
                        // The event is handed to the viewer as its toString() form, so
                        // EventViewerDialog has to parse that representation.
                        args.putString("EVENT", event.toString());
                        event_viewer_fragment.setArguments(args);

                        event_viewer_fragment.show(fragment_manager, "event_viewer");
                    }
                });

                daily_view_holder.day_item_linear_events.addView(event_text);
            }
        }
    }

    /*
        drawBloodIcon
        Helper function for drawing the flow icon depending on user preferences.
        In: The DailyViewHolder holding the current DayItemInfo item, the DayItemInfo for the current date and the preferences
        Out: N/A
     */
    private void drawBloodIcon(DailyViewHolder day_view_holder, DayItemInfo item_info, SharedPreferences preferences) {
        // Only the exact value "flow" shows a drop or flower; every other value from the helper
        // shows a dot. The context must again be the Slingshot activity.
        if (((Slingshot)this.context).menstrual_event_helper.getEventForDate(item_info.date.getTime()).equals("flow")) {
            // Any image setting other than "blood_drop" selects the flower.
            if (preferences.getString(context.getString(R.string.settings_key_menstrual_blood_image), "blood_drop").equals("blood_drop")) {
                day_view_holder.day_item_image_blood.setImageResource(R.drawable.blood_drop);
                ColourUtil.Tintify(this.context, day_view_holder.day_item_image_blood);
            } else {
                day_view_holder.day_item_image_blood.setImageResource(R.drawable.flower);
                ColourUtil.Tintify(this.context, day_view_holder.day_item_image_blood);
            }
        } else {
            day_view_holder.day_item_image_blood.setImageResource(R.drawable.dot);
            ColourUtil.Tintify(this.context, day_view_holder.day_item_image_blood);
        }
    }

    /*
        onCreateViewHolder
        Necessary method for inflating the day item in the RecyclerView. Called when a new item inflated.
        In: The parent ViewGroup, from which the context is retrieved, and the view type integer
        Out: The created view item
     */
    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Grab Context from the calling ViewGroup
        context = viewGroup.getContext();

        View item_view = LayoutInflater.from(context).inflate(R.layout.day_item, viewGroup, false);

        return new DailyViewHolder(item_view);
    }
}
