/*
 * Remembers drawable resource ids in Slingshot.vector_resource_map, keyed by a kind prefix plus a
 * date string or a month name. The first id requested for a key is stored and returned on every
 * later call, whatever id that later call asks for. Date keys come from Date.toString, which
 * prints to the second in the default time zone. So two Dates in the same second share a key, for
 * example "weekday_Mon Mar 02 09:15:30 GMT 2015".
 */
package com.valnovan.planner.slingshotplanner;

import java.util.Date;

public class ResourceHelper
{
    // Return either a specified resource, or whatever resource was stored for a previous entry
    // with the same key. The first resource requested for a key is remembered.
    public static int getDayOfWeekRes(Date entry_date, int desired_resource)
    {
        int new_resource = desired_resource;
        // Checks for the key, then either returns the stored id or stores the desired one.
        if (Slingshot.vector_resource_map.containsKey("weekday_" + entry_date.toString()))
            new_resource = Slingshot.vector_resource_map.get("weekday_" + entry_date.toString());
        else
            Slingshot.vector_resource_map.put("weekday_" + entry_date.toString(), desired_resource);
        return new_resource;
    }

    public static int getDayNumRes(Date entry_date, int desired_resource)
    {
        int new_resource = desired_resource;
        if (Slingshot.vector_resource_map.containsKey("daynumber_" + entry_date.toString()))
            new_resource = Slingshot.vector_resource_map.get("daynumber_" + entry_date.toString());
        else
            Slingshot.vector_resource_map.put("daynumber_" + entry_date.toString(), desired_resource);
        return new_resource;
    }

    public static int getDividerRes(Date entry_date, int desired_resource)
    {
        int new_resource = desired_resource;
        if (Slingshot.vector_resource_map.containsKey("divider_" + entry_date.toString()))
            new_resource = Slingshot.vector_resource_map.get("divider_" + entry_date.toString());
        else
            Slingshot.vector_resource_map.put("divider_" + entry_date.toString(), desired_resource);
        return new_resource;
    }

    /**
     * Month entries are keyed by name alone, so each month name keeps one id for all years.
     */
    public static int getMonthRes(String month_name, int desired_resource)
    {
        int new_resource = desired_resource;
        if (Slingshot.vector_resource_map.containsKey("month_" + month_name))
            new_resource = Slingshot.vector_resource_map.get("month_" + month_name);
        else
            Slingshot.vector_resource_map.put("month_" + month_name, desired_resource);
        return new_resource;
    }
}
