/*
 * Holds the data DayAdapter binds into one day row; the constructor's defaults mark each optional
 * part as absent.
 */
package com.valnovan.planner.slingshotplanner;

import android.text.SpannableStringBuilder;

import java.util.Date;
import java.util.List;

/*
    DayItemInfo
    Simple class to represent an individual day entry in the list.
 */
public class DayItemInfo {

    protected Date date;
    protected SpannableStringBuilder text;
    protected int divider_vector_id;
    protected int day_vector_id;
    protected int day_number_vector_id;
    protected int day_moon_vector_id;
    protected List<SlingshotEvent> events;
    protected String lunar_info_text;

    public DayItemInfo() {
        this.date = null;
        this.text = null;
        // DayAdapter treats -1 as no drawable and clears that image.
        this.divider_vector_id = -1;
        this.day_vector_id = -1;
        this.day_number_vector_id = -1;
        this.day_moon_vector_id = -1;
        // With null events, DayAdapter draws no event lines.
        this.events = null;
        this.lunar_info_text = "";
    }
}
