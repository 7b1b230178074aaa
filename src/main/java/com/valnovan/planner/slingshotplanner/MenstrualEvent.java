/*
 * Models one dated menstrual event for JSON storage. The date and event fields are mapped through
 * their @Key names when a list is parsed, while toString builds the JSON object by hand. The
 * nested List type gives the parser a concrete class for a whole array of events.
 */
package com.valnovan.planner.slingshotplanner;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.ArrayList;

/**
 * MenstrualEvent class for handling menstrual events such as flow
 */
public class MenstrualEvent extends GenericJson
{
    /**
     * Date in milliseconds.
     */
    @Key("date")
    public long date;

    /**
     * Menstrual event type.
     */
    public static final String MENSTRUAL_EVENT_FLOW = "flow";
    /**
     * Event kinds are compared with equals, so a stored event string must match these values
     * exactly.
     */
    public static final String MENSTRUAL_EVENT_FERTILE = "fertile";
    public static final String MENSTRUAL_EVENT_OVULATION = "ovulation";
    public static final String MENSTRUAL_EVENT_PREDICTED_FLOW = "predicted_flow";
    @Key("event")
    public String event;

    public MenstrualEvent( long date, String event )
    {
        this.date = date;
        this.event =  event;
    }

    /**
     * Gives date 0 and an empty event; the helper starts its flow search with such an object
     * before any flow event is seen.
     */
    public MenstrualEvent()
    {
        this.date = 0L;
        this.event = "";
    }

    /**
     * Generate a JSON string for the MenstrualEvent object.
     */
    public String toString()
    {
        String json_string = "";
        // The date is wrapped in quotes, so it is written as a JSON string, not a number.
        json_string += "{\"date\":\"" + this.date + "\",";
        json_string += "\"event\":\"" + this.event + "\"}";
        return json_string;
    }

    /**
     * A named subclass lets fromString be handed a class when it reads a JSON array of events.
     */
    public static class List extends ArrayList<MenstrualEvent>
    {

    }
}
