package com.valnovan.planner.slingshotplanner;

/**
 * The object that represents the data shown in the recycler view items.
 */
public class MenstrualItemInfo
{
    /**
     * Header cells use only text and a flag; only date cells set date and event flags.
     */
    protected String text = "";
    protected long date = 0;
    protected boolean is_month = false;
    protected boolean is_day_of_week = false;
    protected boolean flow = false;
    protected boolean predicted_flow = false;
    protected boolean fertile = false;
    protected boolean ovulation = false;
}
