/*
 * Converts between epoch milliseconds and Persian fields by counting days from a fixed anchor.
 * computeFields splits a time into epoch day and millisecond of day, finds the year from the
 * anchor and the 33-year pattern, then walks month lengths; computeTime does the reverse. set()
 * stamps each call in setOrder so computeTime can let the field set last win among conflicting
 * ones, and add and roll rebuild all fields through complete().
 */
package net.melsafen.time;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Solar Hijri (Jalali) calendar. YEAR, MONTH (0-based, 0 = Farvardin) and DAY_OF_MONTH are
 * Persian; DAY_OF_WEEK and the time fields are the standard ones. Leap years follow the 33-year
 * cycle: a year is leap when its position in the cycle is one of {@link #leapYears}.
 */
public class PersianCalendar extends Calendar {

	private static final long DAY = 24L * 60 * 60 * 1000;
	/** Days from 1970-01-01 to 1403/01/01 (2024-03-20). */
	private static final long EPOCH_DAY_1403 = 19802;

	/**
	 * MIN, LEAST_MAX and MAX hold one value per Calendar field, indexed by field number from ERA
	 * to DST_OFFSET, for the getMinimum family below.
	 */
	private static final int[] MIN = { 1, 1, 0, 1, 0, 1, 1, 1, -1, 0, 0, 0, 0, 0, 0, -13 * 3600000, 0 };
	private static final int[] LEAST_MAX = { 1, 100000, 11, 52, 4, 29, 365, 7, 4, 1, 11, 23, 59, 59, 999,
			14 * 3600000, 20 * 60000 };
	private static final int[] MAX = { 1, 100000, 11, 53, 6, 31, 366, 7, 6, 1, 11, 23, 59, 59, 999,
			14 * 3600000, 2 * 3600000 };

	protected int[] leapYears = { 1, 5, 9, 13, 17, 22, 26, 30 };
	/**
	 * Month lengths by 0-based month: six of 31, five of 30, then 30 in a leap year and 29
	 * otherwise, for 366 or 365 days in all.
	 */
	protected short[] leapData = { 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 30 };
	protected short[] defaultData = { 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29 };

	/** Order of the set() calls since the fields were last computed; 0 = not set. */
	private int[] setOrder = new int[FIELD_COUNT];
	private int nextOrder = 1;

	public PersianCalendar() {
		super(TimeZone.getDefault(), Locale.getDefault());
		setTimeInMillis(System.currentTimeMillis());
	}

	/** The 12 month lengths of the year. */
	public short[] getYearData(int year) {
		return isLeap(year) ? leapData : defaultData;
	}

	private boolean isLeap(int year) {
		// floorMod keeps the cycle position in 0..32 even for years below zero; 1403 sits at 17,
		// so it is leap.
		int pos = Math.floorMod(year, 33);
		for (int y : leapYears)
			if (y == pos)
				return true;
		return false;
	}

	/** Epoch day of 1 Farvardin of the year. */
	private long startOfYear(long year) {
		// For 1404, leapsBefore gives 341 against 340, so 1404 starts at 19802 + 365 + 1 = 20168.
		return EPOCH_DAY_1403 + 365 * (year - 1403) + leapsBefore(year) - leapsBefore(1403);
	}

	private long leapsBefore(long year) {
		// Counts leap years before year: eight per full cycle, then the leap positions below
		// year's position in its own cycle.
		long n = Math.floorDiv(year, 33) * leapYears.length;
		int pos = Math.floorMod(year, 33);
		for (int y : leapYears)
			if (y < pos)
				n++;
		return n;
	}

	private long startOfMonth(int year, int month) {
		long day = startOfYear(year);
		short[] data = getYearData(year);
		for (int i = 0; i < month; i++)
			day += data[i];
		return day;
	}

	private int order(int field) {
		// Fields unset or untouched since the last computeFields score 0, so they lose to any
		// field set since.
		return isSet(field) ? setOrder[field] : 0;
	}

	@Override
	public void set(int field, int value) {
		super.set(field, value);
		setOrder[field] = nextOrder++;
	}

	@Override
	protected void computeTime() {
		long epochDay;
		if (!isSet(YEAR) && !isSet(MONTH) && !isSet(DAY_OF_MONTH) && !isSet(DAY_OF_YEAR)
				&& internalGet(YEAR) == 0) {
			// cleared date fields (e.g. a parsed time only) give 1970-01-01, as in SimpleDateFormat
			epochDay = 0;
		} else {
			int year = isSet(YEAR) || internalGet(YEAR) != 0 ? internalGet(YEAR) : 1348;
			// Day of year wins only when set after both month and day of month; on a tie, month
			// and day are used.
			if (order(DAY_OF_YEAR) > Math.max(order(MONTH), order(DAY_OF_MONTH))) {
				epochDay = startOfYear(year) + internalGet(DAY_OF_YEAR) - 1;
			} else {
				int month = internalGet(MONTH);
				// Out-of-range months carry into the year: month 13 gives month 1 of the next
				// year, month -1 gives month 11 of the year before.
				year += Math.floorDiv(month, 12);
				month = Math.floorMod(month, 12);
				int day = isSet(DAY_OF_MONTH) || internalGet(DAY_OF_MONTH) != 0 ? internalGet(DAY_OF_MONTH) : 1;
				// The day is not checked against the month length, so day 35 or day 0 spills into
				// a neighbouring month; add relies on this.
				epochDay = startOfMonth(year, month) + day - 1;
			}
			if (order(DAY_OF_WEEK) > Math.max(order(YEAR), Math.max(order(DAY_OF_YEAR),
					Math.max(order(MONTH), order(DAY_OF_MONTH))))) {
				// moves to that weekday inside the same week
				int first = getFirstDayOfWeek();
				// Both days are measured from the week start: with Saturday first, a Monday moved
				// to a Friday gains 6 - 2 = 4 days.
				epochDay += Math.floorMod(internalGet(DAY_OF_WEEK) - first, 7)
						- Math.floorMod(dayOfWeek(epochDay) - first, 7);
			}
		}
		long hour = internalGet(HOUR_OF_DAY);
		if (Math.max(order(HOUR), order(AM_PM)) > order(HOUR_OF_DAY))
			hour = internalGet(AM_PM) * 12L + internalGet(HOUR);
		long local = epochDay * DAY + ((hour * 60 + internalGet(MINUTE)) * 60 + internalGet(SECOND)) * 1000
				+ internalGet(MILLISECOND);
		TimeZone zone = getTimeZone();
		int offset = zone.getOffset(local - zone.getRawOffset());
		time = local - offset;
		// a wall time skipped by a daylight-saving change moves forward, as in GregorianCalendar
		if (zone.getOffset(time) != offset)
			time = local - zone.getOffset(time);
	}

	private static int dayOfWeek(long epochDay) {
		// 1970-01-01 was a Thursday
		return Math.floorMod(epochDay + 4, 7) + 1;
	}

	@Override
	protected void computeFields() {
		TimeZone zone = getTimeZone();
		int offset = zone.getOffset(time);
		long local = time + offset;
		long epochDay = Math.floorDiv(local, DAY);
		int millis = (int) Math.floorMod(local, DAY);

		// A 33-year cycle has 33 * 365 + 8 = 12053 days, so this is a first estimate that the two
		// loops below correct.
		int year = (int) (1403 + Math.floorDiv((epochDay - EPOCH_DAY_1403) * 33, 12053));
		while (startOfYear(year + 1) <= epochDay)
			year++;
		while (startOfYear(year) > epochDay)
			year--;
		// Epoch day 20168 estimates 1404, which both loops keep, giving day of year 1.
		int dayOfYear = (int) (epochDay - startOfYear(year)) + 1;
		short[] data = getYearData(year);
		int month = 0;
		int day = dayOfYear;
		// Stops at month 11, so the last month takes whatever days remain.
		while (month < 11 && day > data[month])
			day -= data[month++];
		int dow = dayOfWeek(epochDay);

		fields[ERA] = 1;
		fields[YEAR] = year;
		fields[MONTH] = month;
		fields[DAY_OF_MONTH] = day;
		fields[DAY_OF_YEAR] = dayOfYear;
		fields[DAY_OF_WEEK] = dow;
		fields[DAY_OF_WEEK_IN_MONTH] = (day - 1) / 7 + 1;
		fields[WEEK_OF_YEAR] = weekNumber(dayOfYear, dow);
		fields[WEEK_OF_MONTH] = weekNumber(day, dow);
		fields[HOUR_OF_DAY] = millis / 3600000;
		fields[AM_PM] = fields[HOUR_OF_DAY] / 12;
		fields[HOUR] = fields[HOUR_OF_DAY] % 12;
		fields[MINUTE] = millis / 60000 % 60;
		fields[SECOND] = millis / 1000 % 60;
		fields[MILLISECOND] = millis % 1000;
		fields[ZONE_OFFSET] = zone.getRawOffset();
		fields[DST_OFFSET] = offset - zone.getRawOffset();
		// All fields now count as set and all stamps are cleared, so only set() calls after this
		// take part in computeTime's precedence.
		for (int i = 0; i < FIELD_COUNT; i++) {
			isSet[i] = true;
			setOrder[i] = 0;
		}
	}

	/** Week of a month or year, by getFirstDayOfWeek and getMinimalDaysInFirstWeek. */
	private int weekNumber(int dayOfPeriod, int dayOfWeek) {
		// periodStart is how far the period's first day lies after its week start; a Friday first
		// day with Saturday first gives 6, a one-day week.
		int periodStart = Math.floorMod(dayOfWeek - getFirstDayOfWeek() - dayOfPeriod + 1, 7);
		int week = (dayOfPeriod + periodStart - 1) / 7;
		if (7 - periodStart >= getMinimalDaysInFirstWeek())
			week++;
		return week;
	}

	/** Sets year and month and keeps the day of month inside the new month. */
	private void setYearMonth(int year, int month) {
		year += Math.floorDiv(month, 12);
		month = Math.floorMod(month, 12);
		// Clamps the day, so day 31 of month 5 plus one month becomes day 30 of month 6 instead of
		// spilling further.
		int day = Math.min(internalGet(DAY_OF_MONTH), getYearData(year)[month]);
		set(YEAR, year);
		set(MONTH, month);
		set(DAY_OF_MONTH, day);
		complete();
	}

	@Override
	public void add(int field, int amount) {
		if (amount == 0)
			return;
		complete();
		switch (field) {
		case YEAR:
			setYearMonth(internalGet(YEAR) + amount, internalGet(MONTH));
			break;
		case MONTH:
			setYearMonth(internalGet(YEAR), internalGet(MONTH) + amount);
			break;
		case WEEK_OF_YEAR:
		case WEEK_OF_MONTH:
		case DAY_OF_WEEK_IN_MONTH:
			// Week-based fields fall through to the day cases as seven days per unit.
			amount *= 7;
		case DAY_OF_MONTH:
		case DAY_OF_YEAR:
		case DAY_OF_WEEK:
			// whole days keep the wall-clock time
			set(DAY_OF_MONTH, internalGet(DAY_OF_MONTH) + amount);
			complete();
			break;
		case AM_PM:
			setTimeInMillis(getTimeInMillis() + amount * 12L * 3600000);
			break;
		case HOUR:
		case HOUR_OF_DAY:
			// Time units move elapsed milliseconds, so across a daylight-saving change the
			// wall-clock hour may move by more or less than the amount.
			setTimeInMillis(getTimeInMillis() + amount * 3600000L);
			break;
		case MINUTE:
			setTimeInMillis(getTimeInMillis() + amount * 60000L);
			break;
		case SECOND:
			setTimeInMillis(getTimeInMillis() + amount * 1000L);
			break;
		case MILLISECOND:
			setTimeInMillis(getTimeInMillis() + amount);
			break;
		default:
			throw new IllegalArgumentException("field " + field);
		}
	}

	@Override
	public void roll(int field, boolean up) {
		roll(field, up ? 1 : -1);
	}

	@Override
	public void roll(int field, int amount) {
		complete();
		switch (field) {
		case YEAR:
			setYearMonth(internalGet(YEAR) + amount, internalGet(MONTH));
			return;
		case MONTH:
			setYearMonth(internalGet(YEAR), Math.floorMod(internalGet(MONTH) + amount, 12));
			return;
		case DAY_OF_MONTH:
		case DAY_OF_YEAR:
		case DAY_OF_WEEK:
		case AM_PM:
		case HOUR:
		case HOUR_OF_DAY:
		case MINUTE:
		case SECOND:
		case MILLISECOND:
			// Wraps inside the field's own range without touching larger fields: day 29 of a
			// 30-day month rolled by 3 gives 1 + (28 + 3) mod 30 = 2.
			int min = getMinimum(field);
			int range = getActualMaximum(field) - min + 1;
			set(field, min + Math.floorMod(internalGet(field) - min + amount, range));
			complete();
			return;
		default:
			throw new IllegalArgumentException("field " + field);
		}
	}

	@Override
	public int getActualMaximum(int field) {
		if (field == DAY_OF_MONTH)
			return getYearData(get(YEAR))[get(MONTH)];
		if (field == DAY_OF_YEAR)
			return isLeap(get(YEAR)) ? 366 : 365;
		return super.getActualMaximum(field);
	}

	@Override
	public int getMinimum(int field) {
		return MIN[field];
	}

	@Override
	public int getMaximum(int field) {
		return MAX[field];
	}

	@Override
	public int getGreatestMinimum(int field) {
		return MIN[field];
	}

	@Override
	public int getLeastMaximum(int field) {
		return LEAST_MAX[field];
	}

	@Override
	public Object clone() {
		PersianCalendar other = (PersianCalendar) super.clone();
		// The stamps get their own array so set() on the clone does not reorder the original's
		// fields.
		other.setOrder = setOrder.clone();
		return other;
	}
}
