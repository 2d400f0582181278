/*
 * Checks that PersianDateFormat, used as a SimpleDateFormat, prints and parses Persian calendar
 * dates. Every instance is set to the Tehran zone from PersianCalendarTest, and the instants are
 * built with its gregorian helper.
 */
package net.melsafen.time;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class PersianDateFormatTest {

	static String format(String pattern, long millis) {
		SimpleDateFormat f = new PersianDateFormat(pattern);
		f.setTimeZone(PersianCalendarTest.TEHRAN);
		return f.format(new Date(millis));
	}

	@Test
	public void formatsPersianFieldsAndNames() {
		// Adding 7000 ms gives the 07 seconds. This instant is 1403/01/01, so one day earlier is
		// 1402/12/29 and three days later is day 4.
		long t = PersianCalendarTest.gregorian(2024, 3, 20, 15, 5) + 7000;
		assertEquals("1403/01/01 15:05:07", format("yyyy/MM/dd HH:mm:ss", t));
		assertEquals("\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647", format("EEEE", t));
		assertEquals("\u0634\u0646\u0628\u0647 4 ", format("EEE d ", t + 3 * 86400000L));
		// K counts hours from 0 to 11, so 15:05 prints as 3:05.
		assertEquals("12/29 1402 3:05", format("MM/dd yyyy K:mm", t - 86400000L));
		assertEquals("1 \u0641\u0631\u0648\u0631\u062f\u06cc\u0646", format("d MMMM", t));

		// a caller may hand it a Gregorian calendar for times of day
		SimpleDateFormat f = new PersianDateFormat("K:mm");
		f.setCalendar(Calendar.getInstance(PersianCalendarTest.TEHRAN));
		assertEquals("3:05", f.format(new Date(t)));
	}

	@Test
	public void parsesPersianDates() throws Exception {
		SimpleDateFormat f = new PersianDateFormat("yyyy/MM/dd");
		f.setTimeZone(PersianCalendarTest.TEHRAN);
		assertEquals(PersianCalendarTest.gregorian(2024, 2, 24, 0, 0), f.parse("1402/12/5").getTime());
		assertEquals(PersianCalendarTest.gregorian(2025, 3, 20, 0, 0), f.parse("1403/12/30").getTime());
		f = new PersianDateFormat("HH:mm");
		f.setTimeZone(PersianCalendarTest.TEHRAN);
		// With no date in the pattern, the parsed instant falls on 1970-01-01 in Tehran time.
		assertEquals(PersianCalendarTest.gregorian(1970, 1, 1, 14, 30), f.parse("14:30").getTime());
	}
}
