/*
 * Holds an event text, a resource id and a date; the constructor starts them as empty, zero and
 * null.
 */
package com.valnovan.planner.slingshotplanner;

import java.util.Date;

public class LunarEventInfo {
    public String event;
    public int resource_id;
    public Date date;

    LunarEventInfo() {
        event = "";
        resource_id = 0;
        date = null;
    }
}
