package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One dated entry from the historical events asset; day, month and year are kept as text, so year
 * can carry a " BCE" suffix or be empty.
 */
public class HistoricalEvent implements Parcelable {
    // Data members
    public String day;
    public String month;
    public String year;
    public String event;

    /**
     * Read from the app's assets, not from storage, so it ships inside the package.
     */
    private static final String FILENAME = "historicalevents.txt";

    // Constructors
    public HistoricalEvent() {
        day = "";
        month = "";
        year = "";
        event = "";
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other swaps fields.
     */
    private HistoricalEvent(Parcel in) {
        day = in.readString();
        month = in.readString();
        year = in.readString();
        event = in.readString();
    }

    public HistoricalEvent(String event_day, String event_month, String event_year, String event_desc) {
        day = event_day;
        month = event_month;
        year = event_year;
        event = event_desc;
    }

    /**
     * Builds a table keyed by lowercase month name and day string, each cell holding that date's
     * events in file order. On an IOException it returns whatever was filled in before the error,
     * possibly empty.
     */
    public static Table<String, String, ArrayList<HistoricalEvent>> getHistoricalEvents(Context context) {
        // Create an empty table which will be the return value in case a
        // silent failure occurs
        Table<String, String, ArrayList<HistoricalEvent>> event_table
                = HashBasedTable.create();
        try {
            // Initialize a line reader for the file
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(FILENAME)));

            // Variable to be set to the current line being read in the file
            String current_line;

            // Because we are adding to an arraylist, the only way we know
            // that it is "safe" to add to the existing one is if the day,
            // month combination does not match the current day month combo
            // In other words, we only know we need to create a new arraylist
            // when we see a new line with a different day and month than what
            // is currently in the row
            String current_month = "january";
            String current_day = "1";

            // Stays null until the first date header, so event lines before any header hit add()
            // on null and throw.
            ArrayList<HistoricalEvent> event_list = null;

            while ((current_line = reader.readLine()) != null)  {
                // If the line less than month + day, then consider it
                // a blank line and skip
                if (4 <= current_line.trim().length()) {
                    // A header is exactly two space-separated words, such as "march 15"; any other
                    // count is read as an event line.
                    String[] split_up = current_line.split(" ");
                    if (2 == split_up.length) {
                        // A two-word line whose first word is not a month is dropped without being
                        // logged.
                        if (split_up[0].equalsIgnoreCase("january") ||
                            split_up[0].equalsIgnoreCase("february") ||
                            split_up[0].equalsIgnoreCase("march") ||
                            split_up[0].equalsIgnoreCase("april") ||
                            split_up[0].equalsIgnoreCase("may") ||
                            split_up[0].equalsIgnoreCase("june") ||
                            split_up[0].equalsIgnoreCase("july") ||
                            split_up[0].equalsIgnoreCase("august") ||
                            split_up[0].equalsIgnoreCase("september") ||
                            split_up[0].equalsIgnoreCase("october") ||
                            split_up[0].equalsIgnoreCase("november") ||
                            split_up[0].equalsIgnoreCase("december")) {
                            // Only add to the table a new event row if
                            // we have processed any events. This check is
                            // really only meant to prevent us from sticking a
                            // null array list into the table.
                            if (null != event_list) {
                                // Stores the finished list of the previous date before starting a
                                // new one. A repeated date header replaces the earlier list for
                                // that date.
                                event_table.put(current_month.toLowerCase(), current_day, event_list);
                            }

                            // Create a new empty arraylist to begin to fill
                            event_list = new ArrayList<>();

                            // Reset our month and day to new values
                            current_month = split_up[0].toLowerCase();
                            // The day is kept as written, so "01" and "1" are different columns.
                            current_day = split_up[1];
                        }
                    } else {
                        String year = "";
                        String description = current_line;
                        // Splits a leading run of digits from the rest, e.g. "1969 Moon landing"
                        // gives year "1969" and description "Moon landing". Lines without leading
                        // digits keep an empty year.
                        Pattern pattern = Pattern.compile("(^\\d+)(.*)");
                        Matcher matcher = pattern.matcher(current_line);

                        if (matcher.matches()) {
                            year = matcher.group(1).trim();
                            description = matcher.group(2).trim();

                            // A year-only line keeps an empty description.
                            if (description.regionMatches(true, 0, "BCE", 0, 3)) {
                                year += " BCE";
                                description = description.substring(3).trim();
                            }
                        }

                        // Double quotes are escaped with a backslash here and unescaped again by
                        // the dialog's adapter before display.
                        event_list.add(new HistoricalEvent(current_day, current_month.toLowerCase(), year, description.replace("\"", "\\\"")));
                    }
                }
            }

            if (null != event_list) {
                // The last date has no following header to flush it, so it is stored after the
                // loop.
                event_table.put(current_month.toLowerCase(), current_day, event_list);
            }
            reader.close();
        }
        catch (IOException e) {
            Log.d("FILEPARSER: ", "Error reading file - " + e);
        }
        return event_table;
    }

    // Required by Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    // Required by Parcelable
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(day);
        parcel.writeString(month);
        parcel.writeString(year);
        parcel.writeString(event);
    }

    // Required by Parcelable
    public static final Parcelable.Creator<HistoricalEvent> CREATOR
            = new Parcelable.Creator<HistoricalEvent>() {
        public HistoricalEvent createFromParcel(Parcel in) {
            return new HistoricalEvent(in);
        }

        public HistoricalEvent[] newArray(int size) {
            return new HistoricalEvent[size];
        }
    };

    /**
     * Orders empty years first, then BCE years from oldest to newest, then plain numeric years
     * ascending. Years that are neither empty nor numeric end up after numeric ones.
     */
    public static class HistoricalEventComparator implements Comparator<HistoricalEvent> {
        @Override
        public int compare(HistoricalEvent event1, HistoricalEvent event2) {
            // Also the result when event1's year is empty but event2's is not.
            int return_value = -1; // Default condition: event 1 should be before event 2

            if (true == event1.year.equals("")) {
                if (true == event2.year.equals("")) {
                    // Neither year is known, so order by the description text
                    return_value = event1.event.compareToIgnoreCase(event2.event);
                }
                // Otherwise an event without a year comes before one with a year
            } else {
                // Event 1 has a year, so we can do comparisons now
                if (true == event1.year.contains("BCE")) {
                    if (false == event2.year.contains("BCE")) {
                        // A BCE year comes before any later year, but after an unknown year
                        if (true == event2.year.equals("")) {
                            return_value = 1;
                        }
                        // event2 is not BCE but has a year, so -1 keeps the BCE event first.
                        return return_value;
                    }

                    // Takes the first digit run, e.g. "300 BCE" gives 300.
                    Pattern p = Pattern.compile("(\\d+)");
                    Matcher m = p.matcher(event1.year);
                    Matcher m2 = p.matcher(event2.year);

                    int year1,year2;
                    year1 = 0;
                    year2 = 0;
                    if (m.find()) {
                        year1 = Integer.valueOf(m.group(1));
                    }
                    if (m2.find()) {
                        year2 = Integer.valueOf(m2.group(1));
                    }

                    // A larger BCE number is further in the past, so it comes first
                    if (year1 > year2)
                        return_value = -1;
                    else if (year1 < year2)// comparing the years
                        return_value = 1;
                    else if (year1 == year2) // if same years
                        return_value = 0;
                    return return_value;
                }

                // An empty year on event2 puts it before any event1 that has a year.
                if (true == event2.year.equals("")) {
                    return_value = 1;
                } else if (true == event2.year.contains("BCE")) {
                    // Event 1 has a year that is not BCE, so it comes after event 2
                    if (false == event1.year.equals("")) {
                        return_value = 1;
                    }
                } else {
                    try {
                        // Years such as "1969" parse; a suffixed year makes this throw and falls
                        // to the outer catch.
                        int year1 = Integer.parseInt(event1.year);
                        // Now that this checks out, make sure event2's year checks out
                        try {
                            int year2 = Integer.parseInt(event2.year);

                            // Event1 with a numeric year and event2 with an unparsable one leaves
                            // -1 from the default.
                            return_value = 0;
                            if (year1 < year2)
                                return_value = -1;
                            if (year1 > year2)
                                return_value = 1;
                            if (year1 == year2)
                                return_value = 0;
                        } catch (NumberFormatException e2) {
                            // Since event2 did not have a true year, we decide that event1 with
                            // a year deserves to be ahead of it
                        }
                    } catch (NumberFormatException e) {
                        // Event 1's year is not a plain number, so it goes after event 2
                        return_value = 1;
                    }
                }
            }

            return return_value;
        }
    }
}
