/*
 * Data for one day's row in WeekAdapter; each drawable id left at -1 tells the adapter to clear
 * that image or hide the moon.
 */
package com.valnovan.planner.slingshotplanner;

import android.text.SpannableStringBuilder;

import java.util.Date;
import java.util.List;

public class WeekItemInfo
{
    protected Date date = null;
    protected SpannableStringBuilder text = null;
    protected int divider_vector_id = -1;
    protected int day_vector_id = -1;
    protected int day_number_vector_id = -1;
    protected int day_moon_vector_id = -1;
    protected List<SlingshotEvent> events = null;
    protected String lunar_info_text = "";

}
