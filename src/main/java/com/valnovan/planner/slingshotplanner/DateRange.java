/*
 * Models a span of dates with a start, a finish and a today marker, and converts dates into
 * zero-based day, week and month indices within that span. The fill methods reset all three fields
 * to a calendar week, month or year, or to the maximal 1900 to 2100 span that backs the pagers;
 * each of these sets today to the current time. The static helpers build that maximal range afresh
 * on each call, so every pager size and position shares its start. The counts are the indices of
 * the finish date, so finish acts as an exclusive end.
 */
package com.valnovan.planner.slingshotplanner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateRange {

	public static final int MAX_RANGE_START_YEAR = 1900;
	public static final int MAX_RANGE_END_YEAR = 2100;

	Date start;
	Date finish;
	Date today;

	DateRange() {
		start = null;
		finish = null;
		today = null;
	}

	DateRange(Date start, Date finish, Date today) {
		this.start = start;
		this.finish = finish;
		this.today = today;
	}

	DateRange(Date start, Date finish) {
		this.start = start;
		this.finish = finish;
		// Requires non-null start and finish, since fillToday compares the current time against
		// both.
		fillToday();
	}

	void fillToday() {
		Date current = new Date(System.currentTimeMillis());
		// Both comparisons are strict, so a time exactly at start or finish counts as outside and
		// leaves today null.
		if (current.compareTo(start) > 0 && current.compareTo(finish) < 0) {
			today = current;
		}
		else {
			today = null;
		}
	}

	boolean isTodayInRange() {
		if (today != null && today.compareTo(start) > 0 && today.compareTo(finish) < 0) {
			return true;
		}
		else {
			return false;
		}
	}

	static DateRange getNeighbourMonth(DateRange ref_month, int month_offset) {
		DateRange new_range = new DateRange();
		// Uses only ref_month.start; e.g. an offset of -1 on a March range yields 1 February to 1
		// March.
		new_range.fillCurrentMonth(ref_month.start, month_offset);
		return new_range;
	}

	void fillCurrentWeek() {
		fillCurrentWeek(null, 0);
	}

	void fillCurrentWeek(Date start_day, int week_offset)
	{
		GregorianCalendar start_of_week = new GregorianCalendar();
		if (start_day != null) {
			start_of_week.setTime(start_day);
		}
		start_of_week.set(Calendar.HOUR_OF_DAY, 0);
		start_of_week.set(Calendar.MINUTE, 0);
		start_of_week.set(Calendar.SECOND, 0);
		start_of_week.set(Calendar.MILLISECOND, 0);
		// Weeks run Monday to Sunday, as the pagers count them, so a Sunday moves back to its
		// Monday whatever the locale's first day of the week.
		start_of_week.setFirstDayOfWeek(Calendar.MONDAY);
		start_of_week.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		start_of_week.add(Calendar.WEEK_OF_YEAR, week_offset);

		GregorianCalendar end_of_week = (GregorianCalendar)start_of_week.clone();
		// Finish is the next Monday at midnight, exactly one week after start.
		end_of_week.add(Calendar.WEEK_OF_YEAR, 1);

		start = start_of_week.getTime();
		finish = end_of_week.getTime();
		// today is the real current time rather than start_day, whatever week was filled.
		today = new Date(System.currentTimeMillis());
	}

	void fillCurrentMonth()
	{
		fillCurrentMonth(null, 0);
	}

	void fillCurrentMonth(Date start_day, int month_offset)
	{
		GregorianCalendar start_of_month = new GregorianCalendar();
		if (start_day != null) {
			start_of_month.setTime(start_day);
		}
		start_of_month.set(Calendar.HOUR_OF_DAY, 0);
		start_of_month.set(Calendar.MINUTE, 0);
		start_of_month.set(Calendar.SECOND, 0);
		start_of_month.set(Calendar.MILLISECOND, 0);
		start_of_month.set(Calendar.DAY_OF_MONTH, 1);
		// Setting day 1 before adding months avoids end-of-month clamping; otherwise 31 January
		// plus one month would land on 28 or 29 February.
		start_of_month.add(Calendar.MONTH, month_offset);

		GregorianCalendar end_of_month = (GregorianCalendar)start_of_month.clone();
		end_of_month.add(Calendar.MONTH, 1);

		start = start_of_month.getTime();
		finish = end_of_month.getTime();
		today = new Date(System.currentTimeMillis());
	}

	void adjustDay(int day_offset) {
		GregorianCalendar adjusted_day = new GregorianCalendar();
		// With no today set, the shift is applied to the current time instead.
		if (today != null) {
			adjusted_day.setTime(today);
		}
		adjusted_day.add(Calendar.DAY_OF_YEAR, day_offset);
		today = adjusted_day.getTime();
	}

	void setToday(Date today) {
		this.today = today;
	}

	void fillCurrentYear()
	{
		fillCurrentYear(0);
	}

	void fillCurrentYear(int year_offset)
	{
		// Always based on the current year; year_offset is the only way to reach another year.
		GregorianCalendar start_of_year = new GregorianCalendar();
		start_of_year.set(Calendar.HOUR_OF_DAY, 0);
		start_of_year.set(Calendar.MINUTE, 0);
		start_of_year.set(Calendar.SECOND, 0);
		start_of_year.set(Calendar.MILLISECOND, 0);
		start_of_year.set(Calendar.DAY_OF_YEAR, 1);
		start_of_year.add(Calendar.YEAR, year_offset);

		GregorianCalendar end_of_year = (GregorianCalendar)start_of_year.clone();
		end_of_year.add(Calendar.YEAR, 1);

		start = start_of_year.getTime();
		finish = end_of_year.getTime();
		today = new Date(System.currentTimeMillis());
	}

	void fillMaxRange()
	{
		GregorianCalendar start_of_range = new GregorianCalendar();
		start_of_range.set(Calendar.YEAR, MAX_RANGE_START_YEAR);
		start_of_range.set(Calendar.HOUR_OF_DAY, 0);
		start_of_range.set(Calendar.MINUTE, 0);
		start_of_range.set(Calendar.SECOND, 0);
		start_of_range.set(Calendar.MILLISECOND, 0);
		start_of_range.set(Calendar.WEEK_OF_YEAR, 1);
		start_of_range.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

		GregorianCalendar end_of_range = (GregorianCalendar)start_of_range.clone();
		// Finish is start with only the year replaced by MAX_RANGE_END_YEAR.
		end_of_range.set(Calendar.YEAR, MAX_RANGE_END_YEAR);

		start = start_of_range.getTime();
		finish = end_of_range.getTime();
		today = new Date(System.currentTimeMillis());
	}

	public Date getDayDate(int index)
	{
		GregorianCalendar day_in_range = new GregorianCalendar();
		day_in_range.setTime(start);
		// Adding DAY_OF_YEAR rolls over into later years, so index is a plain day count from
		// start; index 0 returns start itself.
		day_in_range.add(Calendar.DAY_OF_YEAR, index);
		return day_in_range.getTime();
	}

	public void beginningOfDay() {
		GregorianCalendar today_cal = new GregorianCalendar();
		if (today != null) {
			today_cal.setTime(today);
		}
		today_cal.set(Calendar.HOUR_OF_DAY, 0);
		today_cal.set(Calendar.MINUTE, 0);
		today_cal.set(Calendar.SECOND, 0);
		today_cal.set(Calendar.MILLISECOND, 0);
		today = today_cal.getTime();
	}

	int getNumMonths()
	{
		// Counts are the index of finish; e.g. a range from 1 March to 1 April gives 1.
		return getMonthIndex(finish, this);
	}

	int getThisMonth()
	{
		return getMonthIndex(today, this);
	}

	int getNumWeeks()
	{
		return getWeekIndex(finish, this);
	}

	int getThisWeek()
	{
		return getWeekIndex(today, this);
	}

	int getNumDays()
	{
		return getDayIndex(finish, this);
	}

	int getThisDay()
	{
		return getDayIndex(today, this);
	}

	String getStartMonth()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.US);
		String month = sdf.format(start);
		// The US locale plus lowercasing yields e.g. "march" regardless of the device language.
		return month.toLowerCase();
	}

	static int getMonthStartDayOfWeek(Date day_in_month) {

		GregorianCalendar clean_month = new GregorianCalendar();
		clean_month.setTime(day_in_month);
		clean_month.set(Calendar.DAY_OF_MONTH, 1);

		return clean_month.get(Calendar.DAY_OF_WEEK);
	}

	static int getMonthEndDayOfWeek(Date day_in_month) {

		GregorianCalendar clean_month = new GregorianCalendar();
		clean_month.setTime(day_in_month);
		clean_month.set(Calendar.DAY_OF_MONTH, clean_month.getActualMaximum(Calendar.DAY_OF_MONTH));

		return clean_month.get(Calendar.DAY_OF_WEEK);
	}

	public static int getNumberOfEmptyDays(Date day_in_month)
	{
		// Leading blank cells for a Monday-first month grid; e.g. a month starting on Thursday
		// gets 3.
		int empty_days = 0, first_day_of_month = getMonthStartDayOfWeek(day_in_month);

		switch (first_day_of_month) {
			case Calendar.SUNDAY:
				empty_days = 6;
				break;
			case Calendar.MONDAY:
				empty_days = 0;
				break;
			case Calendar.TUESDAY:
				empty_days = 1;
				break;
			case Calendar.WEDNESDAY:
				empty_days = 2;
				break;
			case Calendar.THURSDAY:
				empty_days = 3;
				break;
			case Calendar.FRIDAY:
				empty_days = 4;
				break;
			case Calendar.SATURDAY:
				empty_days = 5;
				break;
		}

		return empty_days;
	}

	public static int getNumberOfEmptyDaysFollowing(Date day_in_month)
	{
		// Trailing blank cells up to Sunday; e.g. a month ending on Friday gets 2.
		int empty_days = 0, last_day_of_month = getMonthEndDayOfWeek(day_in_month);

		switch (last_day_of_month) {
			case Calendar.MONDAY:
				empty_days = 6;
				break;
			case Calendar.TUESDAY:
				empty_days = 5;
				break;
			case Calendar.WEDNESDAY:
				empty_days = 4;
				break;
			case Calendar.THURSDAY:
				empty_days = 3;
				break;
			case Calendar.FRIDAY:
				empty_days = 2;
				break;
			case Calendar.SATURDAY:
				empty_days = 1;
				break;
			case Calendar.SUNDAY:
				empty_days = 0;
				break;
		}

		return empty_days;
	}

	public static int getMaxNumMonths() {
		DateRange max_range = new DateRange();
		max_range.fillMaxRange();
		return max_range.getNumMonths();
	}

	public static int getMaxNumDays() {
		DateRange max_range = new DateRange();
		max_range.fillMaxRange();
		return max_range.getNumDays();
	}

	public static int getMaxNumWeeks() {
		DateRange max_range = new DateRange();
		max_range.fillMaxRange();
		return max_range.getNumWeeks();
	}

	public static int getWeekIndexInMax(Date day) {
		DateRange max_range = new DateRange();
		max_range.fillMaxRange();
		return getWeekIndex(day, max_range);
	}

	public static int getDayIndexInMax(Date day) {
		DateRange max_range = new DateRange();
		max_range.fillMaxRange();
		return getDayIndex(day, max_range);
	}

	public static int getMonthIndexInMax(Date day) {
		DateRange max_range = new DateRange();
		max_range.fillMaxRange();
		return getMonthIndex(day, max_range);
	}

	public static int getDayIndex(Date day, DateRange range) {
		// whole local days elapsed since the start of the range, so a daylight saving hour
		// between the two does not cut the last day short
		TimeZone zone = TimeZone.getDefault();
		long seconds_since_start = (day.getTime() + zone.getOffset(day.getTime())
				- range.start.getTime() - zone.getOffset(range.start.getTime()) ) / 1000;
		return (int)(((((seconds_since_start/60)/60)/24)));
	}

	public static int getWeekIndex(Date day, DateRange range) {
		int days_since_start = (getDayIndex(day, range));
		// Integer division groups days in sevens from start; e.g. day index 13 gives week 1.
		return days_since_start/7;
	}

	public static int getMonthIndex(Date day, DateRange range) {
		GregorianCalendar start = new GregorianCalendar();
		GregorianCalendar current = new GregorianCalendar();
		start.setTime(range.start);
		current.setTime(day);

		int start_year = start.get(Calendar.YEAR);
		int current_year = current.get(Calendar.YEAR);
		int start_month = start.get(Calendar.MONTH);
		int current_month = current.get(Calendar.MONTH);

		int month_index = 0;

		// Only the year and month fields count, not the day; e.g. a start in January 1900 and a
		// day in March 1901 give 12 + 2 = 14.
		month_index += (current_year - start_year)*12;
		month_index += (current_month - start_month);

		return month_index;
	}

}
