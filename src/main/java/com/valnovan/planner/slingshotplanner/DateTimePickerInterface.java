/*
 * Callbacks through which a host fragment receives the start and end dates and times picked for a
 * range.
 */
package com.valnovan.planner.slingshotplanner;

public interface DateTimePickerInterface {

    public void setFromDate(int day, int month, int year);

    public void setFromTime(int hour, int minute);

    public void setToDate(int day, int month, int year);

    public void setToTime(int hour, int minute);
}
