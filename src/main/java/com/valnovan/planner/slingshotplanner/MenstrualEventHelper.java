package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Manager for handling menstrual event actions
 */
public class MenstrualEventHelper
{
    /**
     * Data related to menstrual events and calculations
     */
    public ArrayList<MenstrualEvent> menstrual_events = null;
    private Context context = null;
    public static final String MENSTRUAL_EVENTS_FILE = "menstrual_events";

    public MenstrualEventHelper( Context context )
    {
        this.context = context;

        // Create and populate menstrual event list
        menstrual_events = new ArrayList<>();
        // Reading may replace the empty list with the parsed one.
        readEvents();
    }

    /**
     * Function to add an event to the list
     *
     * @param new_event Object of new event time, assumes date normalised to midnight
     */
    public void addEvent( MenstrualEvent new_event )
    {
        if( null != menstrual_events )
        {
            // Check if event exists already (multiple events disallowed on a single date)
            // Remove event if it exists, and re-add it
            for( int i = 0; i < menstrual_events.size(); ++i )
            {
                // Dates must match exactly to the millisecond, so the same day at another time
                // counts as a different date.
                if (new_event.date == menstrual_events.get(i).date)
                {
                    menstrual_events.remove(i);
                    break;
                }
            }

            menstrual_events.add( new_event );
        }
    }

    /**
     * Function to handle a click event on a particular date.
     * If there is no event on the date, then a new event is created with type flow.
     * If a flow event exists on the date, it is deleted.
     * @param date Date of click, in milliseconds.
     */
    public void clickEvent( long date )
    {
        if( null != menstrual_events )
        {
            // Look for event on the specified date.
            for( int i = 0; i < menstrual_events.size(); ++i )
            {
                // Toggles: clicking a flow date removes it, clicking any other marked date turns
                // it into flow.
                if( date == menstrual_events.get( i ).date )
                {
                    // We have found the event
                    if( menstrual_events.get( i ).event.equals( MenstrualEvent.MENSTRUAL_EVENT_FLOW ) )
                    {
                        // If the event is a flow event, then delete it.
                        menstrual_events.remove( i );
                        return;
                    }
                    else
                    {
                        // If event type is something else, then just change that to flow.
                        menstrual_events.get( i ).event = MenstrualEvent.MENSTRUAL_EVENT_FLOW;
                        return;
                    }
                }
            }

            // No event found, so create a new flow event on the date.
            menstrual_events.add( new MenstrualEvent( date, MenstrualEvent.MENSTRUAL_EVENT_FLOW ) );
        }
    }

    /**
     * Function to get event type for a particular date
     *
     * @param date Object of date, assumes date normalised to midnight
     * @Return event type for the date, as a string.
     */
    public String getEventForDate( long date )
    {
        if( null != menstrual_events )
        {
            for( MenstrualEvent current_event : menstrual_events )
            {
                if( current_event.date == date )
                {
                    return current_event.event;
                }
            }
        }

        // An empty string means no event, so callers can use equals without a null check.
        return "";
    }

    /**
     * Function to get event type for a particular date
     *
     * @param query_date Object of date, assumes date normalised to midnight
     * @param calculations MenstrualCalculations object storing the average cycle and duration for the user
     * @Return event type for the date, as a string.
     */
    public String getEventForDate( long query_date, MenstrualEventHelper.MenstrualCalculations calculations )
    {
        // Ignore if no average data is yet available
        if( null != calculations )
        {
            // Get settings
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() );
            boolean show_ovulation = sharedPref.getBoolean( context.getString( R.string.settings_key_menstrual_ovulation ), true );
            boolean show_fertility = sharedPref.getBoolean( context.getString( R.string.settings_key_menstrual_fertility ), true );

            // Sort menstrual events from first to last
            sortEvents();

            // Look for a menstrual event on the queried date.
            MenstrualEvent last_flow_event = new MenstrualEvent();
            MenstrualEvent closest_period_start_event = new MenstrualEvent();
            for( MenstrualEvent event : menstrual_events )
            {
                // Check if the user specifically marked this event.
                if( event.date == query_date )
                {
                    return event.event;
                }
                else
                {
                    // Look for the period start closest to this queried date.
                    if( event.event.equals( MenstrualEvent.MENSTRUAL_EVENT_FLOW ) )
                    {
                        boolean new_period = false;

                        // A period starts with a flow event more than 1 day later than the last flow event
                        // (in whole days, so the 23 or 25 hours of a clock change count as one)
                        if( 1 < java.lang.Math.round( java.lang.Math.abs(event.date - last_flow_event.date) / 8.64E07 ) )
                        {
                            new_period = true;
                        }

                        // Check if this is the closest period start to the queried date.
                        if( new_period &&
                                java.lang.Math.abs(event.date - query_date) <
                                        java.lang.Math.abs(closest_period_start_event.date - query_date) )
                        {
                            closest_period_start_event = event;
                        }

                        last_flow_event = event;
                    }
                }
            }

            // Caclulate average flow times
            final long average_cycle_length_ms = (long) (calculations.average_cycle_length * 8.64E07);

            // Get the difference between the event and the closest flow event
            long date_difference = closest_period_start_event.date - query_date;
            long temp_average_cycle_length_ms = average_cycle_length_ms;

            // Fall back to a 28 day cycle when no average cycle length is available
            if( 0 == temp_average_cycle_length_ms )
            {
                final long amount_in_month = 2419200000L;
                temp_average_cycle_length_ms = amount_in_month;
            }

            long cycle_offset;

            // Check if the date is before or after the closest period start event
            if( 0 <= date_difference )
            {
                // Event date is before the closest period start event, so take the remainder within one cycle, rounded down to whole days
                cycle_offset =  ( date_difference % temp_average_cycle_length_ms ) / TimeUtility.DAY_IN_MS * TimeUtility.DAY_IN_MS;

                if( show_fertility &&
                        ( FERTILITY_WINDOW_START >= cycle_offset ) &&
                        ( FERTILITY_WINDOW_END <= cycle_offset ) )
                {
                    return MenstrualEvent.MENSTRUAL_EVENT_FERTILE;
                }

                if( show_ovulation &&
                        ( OVULATION >= cycle_offset ) &&
                        ( ( OVULATION - TimeUtility.DAY_IN_MS ) < cycle_offset ) )
                {
                    return MenstrualEvent.MENSTRUAL_EVENT_OVULATION;
                }

                // Check if flow offset is within date range (an offset of 0 is the start of a cycle)
                if( ( 0 == cycle_offset ) ||
                        ( ( (float)temp_average_cycle_length_ms - (calculations.average_period_length * 8.64E07F ) ) < cycle_offset ) )
                {
                    return MenstrualEvent.MENSTRUAL_EVENT_PREDICTED_FLOW;
                }
            }
            else
            {
                // Event date is after the closest period start event
                // cycle_offset is the time since the last cycle start, next_cycle_offset the time until the next one
                cycle_offset = java.lang.Math.abs(date_difference) % temp_average_cycle_length_ms;
                // Time until the next expected period start, measured from the query date.
                long next_cycle_offset = temp_average_cycle_length_ms - java.lang.Math.abs(date_difference) % temp_average_cycle_length_ms;

                // Round off all values
                cycle_offset = cycle_offset / TimeUtility.DAY_IN_MS * TimeUtility.DAY_IN_MS;
                next_cycle_offset = next_cycle_offset / TimeUtility.DAY_IN_MS * TimeUtility.DAY_IN_MS;

                if( show_fertility &&
                        ( FERTILITY_WINDOW_START >= next_cycle_offset ) &&
                        ( FERTILITY_WINDOW_END <= next_cycle_offset ) )
                {
                    return MenstrualEvent.MENSTRUAL_EVENT_FERTILE;
                }

                if( show_ovulation &&
                        ( OVULATION >= next_cycle_offset ) &&
                        ( ( OVULATION - TimeUtility.DAY_IN_MS ) < next_cycle_offset ) )
                {
                    return MenstrualEvent.MENSTRUAL_EVENT_OVULATION;
                }

                // Check if flow offset is within date range
                if( ( PREDICTED_FLOW_START <= cycle_offset ) &&
                        ( (calculations.average_period_length * 8.64E07F ) > cycle_offset ) )
                {
                    return MenstrualEvent.MENSTRUAL_EVENT_PREDICTED_FLOW;
                }
            }
        }

        return "";
    }

    /**
     * Helper function to sort the menstrual events array from earliest to latest
     */
    public void sortEvents()
    {
        // The comparator orders by date; the list is sorted in place.
        Collections.sort(menstrual_events, new MenstrualEventComparator());
    }

    /**
     * Write menstrual event array to MENSTRUAL_EVENTS_FILE.
     */
    public void writeEvents()
    {
        if( null != menstrual_events )
        {
            try
            {
                // MODE_PRIVATE replaces the file, so each write stores the full list.
                OutputStreamWriter output_stream_writer = new OutputStreamWriter(context.openFileOutput(MENSTRUAL_EVENTS_FILE, Context.MODE_PRIVATE));
                output_stream_writer.write(menstrual_events.toString());
                output_stream_writer.close();
            }
            catch (IOException e)
            {
                Log.e("MenstrualEvents", "File write failed: " + e.toString());
            }
        }
    }

    /**
     * Overwrites the current menstrual event array with data from MENSTRUAL_EVENTS_FILE.
     */
    public void readEvents()
    {
        // Get JSON string from file
        try
        {
            InputStream input_stream = context.openFileInput( MENSTRUAL_EVENTS_FILE );

            if ( null != input_stream )
            {

                InputStreamReader input_stream_reader = new InputStreamReader(input_stream);
                BufferedReader buffered = new BufferedReader(input_stream_reader);
                StringBuilder string_builder = new StringBuilder();

                String line;
                while( null != (line = buffered.readLine() ) )
                {
                    string_builder.append(line);
                }

                input_stream.close();
                String events_json = string_builder.toString();

                // Convert JACKSON JSON data into object
                JacksonFactory factory = new JacksonFactory();
                // Parsing replaces the whole list; an IOException leaves the previous list in
                // place.
                menstrual_events = factory.fromString( events_json, MenstrualEvent.List.class );
            }
        }
        catch( FileNotFoundException e )
        {
            Log.e("MenstrualEvents", "Error reading menstrual events: File not found: " + e.toString());
            // A missing file means no saved data yet, so start with an empty list.
            menstrual_events = new ArrayList<>();
        }
        catch( IOException e )
        {
            Log.e("MenstrualEvents", "Error reading menstrual events: Can not read file: " + e.toString());
        }
    }

    /**
     * Calculate average, using the menstrual event array.
     */
    public MenstrualCalculations calculateAverages()
    {
        MenstrualCalculations calculations = null;
        // Defaults to true when the setting has never been stored.
        boolean ign_irregular = true;

        // Check calculations can be performed
        if( ( null != menstrual_events ) && ( 0 < menstrual_events.size() ) )
        {
            calculations = new MenstrualCalculations();

            // Sort events to be from first to last
            sortEvents();

            // Variables to assist calculations
            int flow_length = 0;
            long start_of_this_period = 0;
            long start_of_last_period = 0;

            // Lists to store calculated values
            ArrayList<Integer> flow_length_list = new ArrayList<>();
            ArrayList<Integer> cycle_length_list = new ArrayList<>();

            {
                // Get settings
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() );
                ign_irregular = sharedPref.getBoolean( context.getString( R.string.settings_key_menstrual_irregular ), true );
            }

            // Starting last_event at the first event makes the first flow event's gap zero, so it
            // opens a period.
            MenstrualEvent last_event = menstrual_events.get(0);
            for( MenstrualEvent current_event : menstrual_events )
            {
                // Only process menstrual flow events
                // Reset flow_length when dates have consecutive events but do not go consecutively days
                // Begin saving flow_length data when this occurs
                // A flow event after a non-flow event opens a period whatever the gap
                if( current_event.event.equals( MenstrualEvent.MENSTRUAL_EVENT_FLOW ) &&
                        ( ( 0 == flow_length ) || ( 1 >= java.lang.Math.round( ( current_event.date - last_event.date ) / 8.64E07 ) ) ) )
                {
                    if( 0 == start_of_this_period )
                    {
                        start_of_this_period = current_event.date;
                    }

                    ++flow_length;
                }
                else if( 0 != flow_length )
                {
                    // Save flow length
                    flow_length_list.add( flow_length );

                    // Save cycle length
                    // Do not include the cycle when ignoring irregular data and the period length < 2
                    if( ( 0 != start_of_last_period ) && !( ign_irregular && ( 2 > flow_length ) ) )
                    {
                        int cycle_length = (int)java.lang.Math.round((start_of_this_period - start_of_last_period) / 8.64E07);
                        cycle_length_list.add( cycle_length );
                    }

                    flow_length = 0;
                    start_of_last_period = start_of_this_period;
                    start_of_this_period = 0;

                    // Always add this flow event
                    if( current_event.event.equals( MenstrualEvent.MENSTRUAL_EVENT_FLOW ) )
                    {
                        // A flow that ends a period by its gap also starts the next one.
                        start_of_this_period = current_event.date;
                        ++flow_length;
                    }
                }

                last_event = current_event;
            }

            // Save the last period
            if( 0 != flow_length )
            {
                flow_length_list.add( flow_length );

                if( ( 0 != start_of_last_period ) && !( ign_irregular && ( 2 > flow_length ) ) )
                {
                    int cycle_length = (int)java.lang.Math.round((start_of_this_period - start_of_last_period) / 8.64E07);
                    cycle_length_list.add( cycle_length );
                }
            }

            // Get averages of flow data
            int flow_length_total;
            int cycle_length_total;
            int flow_length_count;
            int cycle_length_count;

            // Flow length data averages
            flow_length_total = 0;
            flow_length_count = 0;
            // Default of 5 days when no period passes the 2 to 9 day filter.
            calculations.average_period_length = 5;
            if(( null != flow_length_list ) && ( 0 < flow_length_list.size() ))
            {
                // Add all data
                for( Integer current_flow_length : flow_length_list )
                {
                    // Only add if not ignoring irregular data, or is regular data (valid period length)
                    if( !ign_irregular || !( 2 > current_flow_length || 9 < current_flow_length ) )
                    {
                        flow_length_total += current_flow_length;
                        ++flow_length_count;
                    }
                }

                if( 0 < flow_length_count )
                {
                    calculations.average_period_length = (float) flow_length_total / flow_length_count;
                }
            }

            // Cycle length data averages
            cycle_length_total = 0;
            cycle_length_count = 0;
            calculations.average_cycle_length = 28; //< assume average
            if( ( null != cycle_length_list ) && ( 0 < cycle_length_list.size() ) )
            {
                // Add all data
                for( Integer current_cycle_length : cycle_length_list )
                {
                    // Only add if not ignoring irregular data, or is regular data (valid cycle length)
                    if( !ign_irregular || !( 19 > current_cycle_length || 36 < current_cycle_length ) )
                    {
                        cycle_length_total += current_cycle_length;
                        ++cycle_length_count;
                    }
                }

                if( 0 == cycle_length_count )
                {
                    // Avoids division by zero; the average becomes 0 here, which getEventForDate
                    // replaces with 28 days.
                    cycle_length_count = 1;
                }

                calculations.average_cycle_length = (float) cycle_length_total / cycle_length_count;
            }
        }

        return calculations;
    }

    /**
     * Class for storing calculation data.
     */
    public class MenstrualCalculations
    {
        public float average_period_length = 1;
        public float average_cycle_length = 1;
    }

    /**
     * Compare events based on time relative to each other.
     */
    public static class MenstrualEventComparator implements Comparator<MenstrualEvent>
    {
        @Override
        public int compare( MenstrualEvent event1, MenstrualEvent event2 )
        {
            // Cast to int using signum, which gives the sign of the date difference
            return (int)java.lang.Math.signum(event1.date - event2.date);
        }
    }

    // Offsets in milliseconds before the start of the next period
    public static final long PREDICTED_FLOW_START = 0L; //< Start of the predicted flow
    /**
     * 14 days × 86400000 ms.
     */
    public static final long OVULATION = 1209600000L; //< Ovulation day, 14 days before the next period.
    public static final long FERTILITY_WINDOW_START = 1641600000L; //< Fertile window start, 19 days before the next period.
    public static final long FERTILITY_WINDOW_END = 1296000000L; //< Fertile window end, 15 days before the next period.
}
