/*
 * Keeps a list of EventColour entries, each an id with foreground and background hex strings
 * stored without '#', and converts between ids and colours. The instance lookups index the list by
 * position, and ids that are negative or too large fall back to entry 0. The static helpers go
 * through the map in Slingshot.EVENT_COLOUR_MAP to produce Android colour ints for ids, or to turn
 * a colour int back into an id string.
 */
package com.valnovan.planner.slingshotplanner;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class EventColourMap {

    public class EventColour {
        int id = 0;
        String foreground = null;
        String background = null;
        public EventColour(int id, String foreground, String background) {
            this.id = id;
            this.foreground = foreground;
            this.background = background;
        }
    }
    List<EventColour> event_colour_list;
    public EventColourMap() {
        event_colour_list = new ArrayList<EventColour>();
        // In the default table each id equals its list position, which the lookups depend on:
        // getBackground reads by position, while getIndexFromBackground returns the id field.
        event_colour_list.add(new EventColour( 0, "ac9d9d", "6d0101"));
        event_colour_list.add(new EventColour( 1, "1d1d1d", "a4bdfc"));
        event_colour_list.add(new EventColour( 2, "1d1d1d", "7ae7bf"));
        event_colour_list.add(new EventColour( 3, "1d1d1d", "dbadff"));
        event_colour_list.add(new EventColour( 4, "1d1d1d", "ff887c"));
        event_colour_list.add(new EventColour( 5, "1d1d1d", "fbd75b"));
        event_colour_list.add(new EventColour( 6, "1d1d1d", "ffb878"));
        event_colour_list.add(new EventColour( 7, "1d1d1d", "46d6db"));
        event_colour_list.add(new EventColour( 8, "1d1d1d", "e1e1e1"));
        event_colour_list.add(new EventColour( 9, "1d1d1d", "5484ed"));
        event_colour_list.add(new EventColour(10, "1d1d1d", "51b749"));
        event_colour_list.add(new EventColour(11, "1d1d1d", "dc2127"));
    }

    /**
     * The list is used as given; it must not be empty, since every fallback reads entry 0, and its
     * ids should match their positions.
     */
    public EventColourMap(ArrayList<EventColour> event_colour_list) {
        this.event_colour_list = event_colour_list;
    }

    /**
     * An id outside 0..size-1 returns entry 0's background, so -1 and 12 both give the same result
     * as 0 with the default table.
     */
    public String getBackground(int id) {
        String background = "6d0101";
        if (id >=0 && event_colour_list.size() > id)
            background = event_colour_list.get(id).background;
        else {
            background = event_colour_list.get(0).background;
        }
        return background;
    }

    public String getForeground(int id) {
        String foreground = "6d0101";
        if (id >=0 && event_colour_list.size() > id)
            foreground = event_colour_list.get(id).foreground;
        else {
            foreground = event_colour_list.get(0).foreground;
        }
        return foreground;
    }
    /**
     * Compares case-insensitively and returns the first matching entry's id; an unknown colour
     * returns 0, the same as a match on entry 0.
     */
    public int getIndexFromBackground(String colour) {
        for (EventColour event_colour : event_colour_list) {
            if (event_colour.background.toUpperCase().equals(colour.toUpperCase())) {
                return event_colour.id;
            }
        }
        return 0;
    }

    /**
     * The id string is parsed first, so a non-numeric id throws NumberFormatException before the
     * range check.
     */
    public String getBackground(String id) {
        String background = "6d0101";
        int int_id = Integer.parseInt(id);
        if (int_id >=0 && event_colour_list.size() > int_id)
            background = event_colour_list.get(int_id).background;
        else {
            background = event_colour_list.get(0).background;
        }
        return background;
    }

    public String getForeground(String id) {
        String foreground = "6d0101";
        int int_id = Integer.parseInt(id);
        if (int_id >=0 && event_colour_list.size() > int_id)
            foreground = event_colour_list.get(int_id).foreground;
        else {
            foreground = event_colour_list.get(0).foreground;
        }
        return foreground;
    }

    /**
     * '#' is prepended because the stored strings lack it, and Color.parseColor turns the six
     * digits into an ARGB int with full alpha; a null id gives entry 0's colour.
     */
    public static int getColorForId(String id) {
        int textcolour;
        if(null != id) {
            textcolour = Color.parseColor("#" + Slingshot.EVENT_COLOUR_MAP.getBackground(id));
        } else {
            textcolour = Color.parseColor("#" + Slingshot.EVENT_COLOUR_MAP.getBackground(0));
        }
        return textcolour;
    }

    /**
     * Unlike the one-argument form, a null id returns the caller's plain_color unchanged instead
     * of entry 0's colour.
     */
    public static int getColorForId(String id, int plain_color) {
        int textcolour;
        if (null != id) {
            textcolour = Color.parseColor("#" + Slingshot.EVENT_COLOUR_MAP.getBackground(id));
        } else {
            textcolour = plain_color;
        }
        return textcolour;
    }

    /**
     * For example, 0xFF123456 becomes "123456", and that string is looked up among the
     * backgrounds, with unmatched colours giving "0".
     */
    public static String getIndexForBackground(int color) {
        // Drop the alpha and format as six uppercase hex digits; the lookup compares case-insensitively
        String bgColorString = String.format("%06X", (0xFFFFFF & color));
        int index = Slingshot.EVENT_COLOUR_MAP.getIndexFromBackground(bgColorString);
        return String.valueOf(index);
    }
}
