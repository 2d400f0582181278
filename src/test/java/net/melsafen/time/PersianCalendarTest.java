/*
 * Checks PersianCalendar against known Gregorian dates in Tehran time, in both directions, and
 * tests its leap years, lenient setting, add and roll. gregorian() builds an instant from a
 * 1-based month, and persian() reads it back with the zone set to Tehran, so both sides use the
 * same zone.
 */
package net.melsafen.time;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.melsafen.jcalendar.data.LeapCycleTable;

import org.junit.Test;

public class PersianCalendarTest {

	static final TimeZone TEHRAN = TimeZone.getTimeZone("Asia/Tehran");

	static long gregorian(int y, int m, int d, int h, int min) {
		GregorianCalendar g = new GregorianCalendar(TEHRAN);
		g.clear();
		g.set(y, m - 1, d, h, min);
		return g.getTimeInMillis();
	}

	static PersianCalendar persian(long millis) {
		PersianCalendar c = new PersianCalendar();
		c.setTimeZone(TEHRAN);
		c.setTimeInMillis(millis);
		return c;
	}

	/**
	 * Compares the three fields as one string with a 1-based month, so a failure shows the whole
	 * date.
	 */
	static void assertDate(Calendar c, int y, int m, int d) {
		assertEquals(y + "/" + m + "/" + d, c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/"
				+ c.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void knownDatesBothWays() {
		int[][] dates = { { 2024, 3, 20, 1403, 1, 1 }, { 2025, 3, 21, 1404, 1, 1 }, { 2023, 3, 21, 1402, 1, 1 },
				{ 2026, 3, 21, 1405, 1, 1 }, { 2025, 3, 20, 1403, 12, 30 }, { 2021, 3, 20, 1399, 12, 30 },
				{ 2021, 3, 21, 1400, 1, 1 }, { 1970, 1, 1, 1348, 10, 11 }, { 2000, 1, 1, 1378, 10, 11 },
				{ 2024, 2, 24, 1402, 12, 5 } };
		for (int[] x : dates) {
			// 13:45 keeps every date well away from midnight, and the hour is checked to survive
			// the conversion.
			long millis = gregorian(x[0], x[1], x[2], 13, 45);
			PersianCalendar c = persian(millis);
			assertDate(c, x[3], x[4], x[5]);
			assertEquals(13, c.get(Calendar.HOUR_OF_DAY));

			// Starting from 0 and setting year, month, day, hour and minute must rebuild exactly
			// the original millis. Seconds and milliseconds are zero on both sides.
			PersianCalendar back = persian(0);
			back.set(x[3], x[4] - 1, x[5], 13, 45);
			assertEquals(millis, back.getTimeInMillis());
		}
		// 2024-03-20 was a Wednesday; Saturday is 7
		assertEquals(Calendar.WEDNESDAY, persian(gregorian(2024, 3, 20, 0, 0)).get(Calendar.DAY_OF_WEEK));
		assertEquals(Calendar.SATURDAY, persian(gregorian(2024, 3, 23, 23, 59)).get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void leapYearHasEsfand30() {
		PersianCalendar c = persian(gregorian(2025, 3, 1, 12, 0));
		assertDate(c, 1403, 12, 11);
		// 1 March 2025 is 11 Esfand 1403, a leap year, so Esfand has 30 days; a year earlier, in
		// 1402, it has 29.
		assertEquals(30, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		c.add(Calendar.YEAR, -1);
		assertEquals(29, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		// The twelfth entry of the year data is Esfand's length, matching getActualMaximum above.
		assertEquals(30, new LeapCycleTable().getYearData(1403)[11]);
		assertEquals(29, new LeapCycleTable().getYearData(1404)[11]);
		// lenient: Esfand 30 of a common year is Farvardin 1
		c.set(1402, 11, 30);
		assertDate(c, 1403, 1, 1);
	}

	@Test
	public void addAndRollAcrossMonthAndYearEnds() {
		PersianCalendar c = persian(gregorian(2025, 3, 20, 8, 30));
		// 20 March 2025 is 30 Esfand 1403; one month on is 30 Farvardin 1404, with the hour
		// unchanged.
		c.add(Calendar.MONTH, 1);
		assertDate(c, 1404, 1, 30);
		assertEquals(8, c.get(Calendar.HOUR_OF_DAY));
		// the day is kept inside a shorter month
		c.set(Calendar.MONTH, 5);
		c.set(Calendar.DAY_OF_MONTH, 31);
		// Month 5 is Shahrivar, so this starts from 31 Shahrivar; one month on clamps to 30 Mehr,
		// since Mehr has 30 days.
		c.add(Calendar.MONTH, 1);
		assertDate(c, 1404, 7, 30);
		// Seven months back from Mehr 1404 is Esfand 1403, which has 30 days in that leap year, so
		// day 30 stands.
		c.add(Calendar.MONTH, -7);
		assertDate(c, 1403, 12, 30);
		c.add(Calendar.DAY_OF_YEAR, 1);
		assertDate(c, 1404, 1, 1);
		assertEquals(8, c.get(Calendar.HOUR_OF_DAY));
		// Rolling Farvardin back one month wraps to Esfand of the same year 1404; unlike add, the
		// year is left alone.
		c.roll(Calendar.MONTH, -1);
		assertDate(c, 1404, 12, 1);

		// start of month as GeneralUtil builds it, on a clone
		Calendar m = (Calendar) c.clone();
		m.set(Calendar.DAY_OF_MONTH, 10);
		// HOUR_OF_DAY is set after HOUR, so Calendar uses it and the hour ends at 0. 10 Esfand
		// 1404 is 1 March 2026.
		m.set(Calendar.HOUR, 3);
		m.set(Calendar.HOUR_OF_DAY, 0);
		m.set(Calendar.MINUTE, 0);
		assertEquals(gregorian(2026, 3, 1, 0, 0), m.getTimeInMillis());
		// The original is unchanged, because all the setting was done on the clone.
		assertDate(c, 1404, 12, 1);
	}
}
