/*
 * Describes one grid cell for MonthAdapter, where -1 resource ids mean no image to show.
 */
package com.valnovan.planner.slingshotplanner;

import java.util.Date;
import java.util.List;

public class MonthItemInfo
{
    protected int day_number_vector_id = -1;
    protected int day_of_week_vector_id = -1;
    protected int day_moon_vector_id = -1;
    protected List<SlingshotEvent> events = null;
    protected Date date = null;
    protected boolean is_greyed_out = false;
}
