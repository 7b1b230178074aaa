/*
 * Converts a calendar's day of the week into a Monday-based index, 0 for Monday through 6 for
 * Sunday, for grids whose weeks start on Monday.
 */
package com.valnovan.planner.slingshotplanner;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarUtil {

    public static int getDayOfWeek(GregorianCalendar day)
	{
		int result = 0;
		int g_day_of_week = day.get(Calendar.DAY_OF_WEEK);
		
		// calculate the day of the week where 0 is monday, 1 is tuesday, etc...
		if (Calendar.MONDAY == g_day_of_week)
		{
			result = 0;
		}
		else if (Calendar.TUESDAY == g_day_of_week)
		{
			result = 1;
		}
		else if (Calendar.WEDNESDAY == g_day_of_week)
		{
			result = 2;
		}
		else if (Calendar.THURSDAY == g_day_of_week)
		{
			result = 3;
		}
		else if (Calendar.FRIDAY == g_day_of_week)
		{
			result = 4;
		}
		else if (Calendar.SATURDAY == g_day_of_week)
		{
			result = 5;
		}
		else if (Calendar.SUNDAY == g_day_of_week)
		{
			result = 6;
		}
		
		// A value that matches none of the seven Calendar constants falls through and returns 0,
		// the same as Monday.
		return result;
	}
	
}
