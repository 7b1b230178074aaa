/*
 * Loads moon phase and eclipse times for a year from a bundled SQLite asset database, then caches
 * them by day so callers can ask for a day's event text or drawable. getLunarEventInfo checks
 * whether the year has already been cached in the target calendar's time zone. If it has not,
 * hashYear reads the Phases table through getMoonPhases and parses each non-null cell in one of
 * two GMT formats. It then moves the time into the target zone, labels it, and stores it in
 * moon_date_hash under a calendar truncated to local midnight. moon_year_hash records which zone
 * each year was cached in. Both maps are static, so every caller shares one cache.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class MoonDatabase extends SQLiteAssetHelper
{
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static MoonDatabase database_instance = null;
    /**
     * Name of the packaged database that SQLiteAssetHelper opens from the app's assets.
     */
    private static final String DATABASE_NAME = "MoonDatabase.sql";
    private static final int DATABASE_VERSION = 1;
    /**
     * Kept only so that the instance method testDatabase can call the static query helper.
     */
    private Context context;

    // Singleton accessor
    public static MoonDatabase getInstance(Context context)
    {
        // Built from the application context, so the long-lived singleton holds no activity.
        if (database_instance == null)
            database_instance = new MoonDatabase(context.getApplicationContext());
        return database_instance;
    }

    public MoonDatabase(Context context)
    {
        // A null cursor factory makes SQLite return its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Returns a cursor over the Phases rows for the year, with the four phase columns in the order
     * of sqlSelect. The cursor is already on its first row, and the caller must close it. Returns
     * null for years outside 1900–2100, so callers have to range-check first, as hashYear and
     * testDatabase do.
     */
    public static Cursor getMoonPhases(Context context, int year)
    {
        Cursor cursor = null;

        if (1900 <= year && 2100 >= year)
        {
            SQLiteDatabase db = MoonDatabase.getInstance(context).getReadableDatabase();

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            String sqlTables = "Phases";
            String[] sqlSelect = {"NewMoon", "FirstQuarter", "FullMoon", "LastQuarter"};
            // year is an int, so concatenation can only yield a clause like "Year = 2015".
            String sqlClause = "Year = " + year;
            qb.setTables(sqlTables);
            cursor = qb.query(db, sqlSelect, sqlClause, null, null, null, null);
            // Positions the cursor for callers that loop on isAfterLast. With no matching rows,
            // isAfterLast is already true, and those loops run zero times.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns the cached label, such as a phase name followed by the printed time, or "" when the
     * day has no event or the year is out of range.
     */
    public static String getLunarEventText(Context context, GregorianCalendar target_date)
    {
        LunarEventInfo event_info = getLunarEventInfo(context, target_date);
        if (null != event_info)
            return event_info.event;
        return "";
    }

    /**
     * Returns -1 when there is no event, so callers can tell that no moon icon applies.
     */
    public static int getMoonPhaseDrawable(Context context, GregorianCalendar target_date)
    {
        LunarEventInfo event_info = getLunarEventInfo(context, target_date);
        if (null != event_info)
            return event_info.resource_id;
        return -1;
    }

    // Contains map between date and eclipse information (text and resource ID).
    // Keyed to a GregorianCalendar to cover the entire range of possible years.
    public static HashMap<GregorianCalendar, LunarEventInfo> moon_date_hash = new HashMap<>();

    // All years that have already been hashed, each with the time zone its days were keyed in. No
    // need to re-hash a year unless the time zone has changed.
    public static HashMap<Integer, TimeZone> moon_year_hash = new HashMap<>();

    /**
     * Returns null when the year is out of range or the day has no phase. A year is loaded from
     * the database on first lookup, and again only after a change of time zone.
     */
    public static LunarEventInfo getLunarEventInfo(Context context, GregorianCalendar target_date)
    {
        LunarEventInfo event_info = null;

        // The year comes from the calendar's own time zone, which is also the zone hashYear will
        // cache it in.
        int year = target_date.get(GregorianCalendar.YEAR);
        if (1900 <= year && 2100 >= year)
        {
            // moon_year_hash.get returns null for a year never cached, and equals(null) is false,
            // so a first lookup falls through to hashYear. A year cached under another zone also
            // falls through and is reloaded.
            if (target_date.getTimeZone().equals(moon_year_hash.get(year))) // Has year already been handled?
            {
                // Keys compare with Calendar.equals, so a hit needs target_date to be exactly
                // local midnight, with zero milliseconds, in the same zone and with the same
                // calendar settings as the stored key.
                if (moon_date_hash.containsKey(target_date)) // Does this date have a hash value?
                    event_info = moon_date_hash.get(target_date);
            }
            else
            {
                // After this call the year is recorded with this zone, so later lookups for the
                // same year and zone take the branch above.
                hashYear(context, target_date);

                if (moon_date_hash.containsKey(target_date)) // Does this date have a hash value?
                    event_info = moon_date_hash.get(target_date);
            }
        }
        else
            Log.d("MOONDATABASE", "Year is out of range: " + year);
        return event_info;
    }

    /**
     * Parses every phase cell for the year into moon_date_hash and records the zone in
     * moon_year_hash once the cursor is exhausted. Does nothing if the year is already cached in
     * this zone.
     */
    public static void hashYear(Context context, GregorianCalendar target_date)
    {
        int year = target_date.get(GregorianCalendar.YEAR);
        if (1900 <= year && 2100 >= year)
        {
            if (!target_date.getTimeZone().equals(moon_year_hash.get(year)))
            {
                // The range check above guarantees a non-null cursor here.
                Cursor cursor = getMoonPhases(context, year);
                int num_cols = cursor.getColumnCount();
                while (!cursor.isAfterLast())
                {
                    // Parse every phase column of the current row
                    for (int n = 0; n < num_cols; ++ n)
                    {
                        // A row may leave some phase columns empty; those cells are skipped.
                        if (!cursor.isNull(n))
                        {
                            String date_string = cursor.getString(n);
                            // A cell can carry an eclipse tag next to its time. The tag is
                            // remembered for the label and removed so the time can be parsed.
                            String eclipse_string = getEclipseString(date_string);
                            if (!eclipse_string.equals(""))
                                date_string = stripEclipseString(date_string);

                            Date temp_date = new Date();
                            // First format, for cells like "03/20/2015 09:36:00", interpreted as
                            // GMT. A fresh formatter is made per cell.
                            SimpleDateFormat date_format_regular = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                            date_format_regular.setTimeZone(TimeZone.getTimeZone("GMT"));
                            try
                            {
                                temp_date = date_format_regular.parse(date_string);
                            }
                            catch (ParseException e1) // Attempt again with the "Eclipse" format
                            {
                                try
                                {
                                    // Second format, for cells like "Mar 20 09:46" that carry no
                                    // year. The query year is prefixed so the string reads "2015
                                    // Mar 20 09:46".
                                    SimpleDateFormat date_format_eclipse = new SimpleDateFormat("yyyy MMM dd HH:mm", Locale.US);
                                    date_format_eclipse.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    temp_date = date_format_eclipse.parse(year + " " + date_string); // Add year to string (it's missing)
                                }
                                catch (ParseException e2) // Can't parse anything. Bad time format.
                                {
                                    Log.d("MOONDATABASE", "Invalid date format: " + year + " " + date_string);
                                    // Skips only this cell; the loop moves on to the next column
                                    // of the same row.
                                    continue;
                                }
                            }

                            // Convert from GMT to current time zone
                            GregorianCalendar temp_calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                            // The instant itself is unchanged by the zone switch below. What
                            // changes is the calendar's field values, so the midnight truncation
                            // later lands on the day as seen in the target zone.
                            temp_calendar.setTime(temp_date);
                            temp_calendar.setTimeZone(target_date.getTimeZone());
                            temp_date = temp_calendar.getTime();

                            LunarEventInfo temp_event = new LunarEventInfo();
                            temp_event.date = temp_date;
                            // The text starts as TimeUtility's rendering of the instant; a phase
                            // prefix is added next.
                            temp_event.event = TimeUtility.printDate(temp_date);

                            // The column name picks both the label prefix and the drawable, so the
                            // four columns always map to the same four icons.
                            if (cursor.getColumnName(n).equals("NewMoon"))
                            {
                                temp_event.event = "New Moon: " + temp_event.event;
                                temp_event.resource_id = R.drawable.moon_newmoon;
                            }
                            else if (cursor.getColumnName(n).equals("FirstQuarter"))
                            {
                                temp_event.event = "First Quarter: " + temp_event.event;
                                temp_event.resource_id = R.drawable.moon_firstquarter;
                            }
                            else if (cursor.getColumnName(n).equals("FullMoon"))
                            {
                                temp_event.event = "Full Moon: " + temp_event.event;
                                temp_event.resource_id = R.drawable.moon_fullmoon;
                            }
                            else if (cursor.getColumnName(n).equals("LastQuarter"))
                            {
                                temp_event.event = "Last Quarter: " + temp_event.event;
                                temp_event.resource_id = R.drawable.moon_lastquarter;
                            }

                            // When an eclipse tag was present, the label is replaced by the
                            // expanded eclipse name plus the time. The phase drawable set above is
                            // kept.
                            if (!eclipse_string.equals(""))
                                temp_event.event = expandEclipseString(eclipse_string) + ": " + TimeUtility.printDate(temp_date);

                            // Recompute the calendar fields, then set the GregorianCalendar hash only to single days, rather than specific times.
                            temp_calendar.get(GregorianCalendar.DATE);
                            // Zeroes the time of day in the target zone. For example, an event at
                            // 02:30 GMT in a zone five hours behind is 21:30 local on the previous
                            // day, so it is keyed to that earlier day's midnight. Milliseconds are
                            // already zero because neither format parses below seconds.
                            temp_calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
                            temp_calendar.set(GregorianCalendar.MINUTE, 0);
                            temp_calendar.set(GregorianCalendar.SECOND, 0);
                            // If two events fall on the same local day, the one read later, by
                            // column and then by row, replaces the earlier one.
                            moon_date_hash.put(temp_calendar, temp_event);
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                // Recorded only after the whole cursor is read, so a year is never marked cached
                // while half loaded.
                moon_year_hash.put(year, target_date.getTimeZone());
            }
        }
        else
            Log.d("MOONDATABASE", "Year is out of range: " + year);
    }

    /**
     * Debug helper that logs every non-null cell of the year as "Column: value" lines under the
     * MOONDATABASE tag.
     */
    public void testDatabase(int year)
    {
        if (1900 <= year && 2100 >= year)
        {
            Cursor cursor = getMoonPhases(context, year);
            String string_cursor = "";

            int num_cols = cursor.getColumnCount();
            while (!cursor.isAfterLast())
            {
                for (int n = 0; n < num_cols; ++n)
                {
                    if (!cursor.isNull(n))
                        string_cursor += cursor.getColumnName(n) + ": " + cursor.getString(n) + "\n";
                }
                cursor.moveToNext();
            }
            cursor.close();
            Log.d("MOONDATABASE", string_cursor);
        }
        else
            Log.d("MOONDATABASE", "Year is out of range: " + year);
    }

    // -------------------------

    public static final String LUNAR_ECLIPSE_TOTAL = "Lun-tot";
    /**
     * Short eclipse tags that may appear inside a phase cell. getEclipseString checks them in the
     * declared order.
     */
    public static final String LUNAR_ECLIPSE_PARTIAL = "Lun-par";
    public static final String LUNAR_ECLIPSE_PENUMBRAL = "Lun-pen";
    public static final String SOLAR_ECLIPSE_TOTAL = "Sol-tot";
    public static final String SOLAR_ECLIPSE_PARTIAL = "Sol-par";
    public static final String SOLAR_ECLIPSE_ANNULAR = "Sol-ann";
    public static final String SOLAR_ECLIPSE_HYBRID = "Sol-hyb";

    /**
     * Returns the first tag, in declared order, that occurs anywhere in the string, or "" if none
     * does. Only one tag per cell is recognised.
     */
    public static String getEclipseString(String string)
    {
        if (string.contains(LUNAR_ECLIPSE_TOTAL))
            return LUNAR_ECLIPSE_TOTAL;
        else if (string.contains(LUNAR_ECLIPSE_PARTIAL))
            return LUNAR_ECLIPSE_PARTIAL;
        else if (string.contains(LUNAR_ECLIPSE_PENUMBRAL))
            return LUNAR_ECLIPSE_PENUMBRAL;
        else if (string.contains(SOLAR_ECLIPSE_TOTAL))
            return SOLAR_ECLIPSE_TOTAL;
        else if (string.contains(SOLAR_ECLIPSE_PARTIAL))
            return SOLAR_ECLIPSE_PARTIAL;
        else if (string.contains(SOLAR_ECLIPSE_ANNULAR))
            return SOLAR_ECLIPSE_ANNULAR;
        else if (string.contains(SOLAR_ECLIPSE_HYBRID))
            return SOLAR_ECLIPSE_HYBRID;
        return "";
    }

    /**
     * Removes every occurrence of every tag. Any spaces around a tag stay in the string.
     */
    public static String stripEclipseString(String string)
    {
        return string
                .replace(LUNAR_ECLIPSE_TOTAL, "")
                .replace(LUNAR_ECLIPSE_PARTIAL, "")
                .replace(LUNAR_ECLIPSE_PENUMBRAL, "")
                .replace(SOLAR_ECLIPSE_TOTAL, "")
                .replace(SOLAR_ECLIPSE_PARTIAL, "")
                .replace(SOLAR_ECLIPSE_ANNULAR, "")
                .replace(SOLAR_ECLIPSE_HYBRID, "");
    }

    /**
     * Replaces each tag with its full name. Given one tag from getEclipseString, "Sol-ann" becomes
     * "Annular Solar Eclipse".
     */
    public static String expandEclipseString(String string)
    {
        return string
                .replace(LUNAR_ECLIPSE_TOTAL, "Total Lunar Eclipse")
                .replace(LUNAR_ECLIPSE_PARTIAL, "Partial Lunar Eclipse")
                .replace(LUNAR_ECLIPSE_PENUMBRAL, "Penumbral Lunar Eclipse")
                .replace(SOLAR_ECLIPSE_TOTAL, "Total Solar Eclipse")
                .replace(SOLAR_ECLIPSE_PARTIAL, "Partial Solar Eclipse")
                .replace(SOLAR_ECLIPSE_ANNULAR, "Annular Solar Eclipse")
                .replace(SOLAR_ECLIPSE_HYBRID, "Hybrid Solar Eclipse");
    }
}
