/*
 * Numeric pattern letters read the PersianCalendar's fields, so yyyy/MM/dd prints a Persian date.
 * Long and short month and weekday arrays are set to the same names, so MMM and MMMM, and EEE and
 * EEEE, print identical text; every other symbol stays the US one.
 */
package net.melsafen.time;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * SimpleDateFormat over a {@link PersianCalendar} with Persian month and weekday names. Digits
 * stay ASCII.
 */
public class PersianDateFormat extends SimpleDateFormat {

	public PersianDateFormat(String pattern) {
		super(pattern, Locale.US);
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.US);
		symbols.setMonths(CalendarNames.monthNames);
		symbols.setShortMonths(CalendarNames.monthNames);
		symbols.setWeekdays(CalendarNames.weekdayNames);
		symbols.setShortWeekdays(CalendarNames.weekdayNames);
		setDateFormatSymbols(symbols);
		// MM prints MONTH + 1, so the first Persian month prints as 01.
		setCalendar(new PersianCalendar());
	}

	public static class CalendarNames {
		/** By 0-based MONTH: Farvardin .. Esfand. */
		public static String[] monthNames = { "\u0641\u0631\u0648\u0631\u062f\u06cc\u0646",
				"\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a", "\u062e\u0631\u062f\u0627\u062f",
				"\u062a\u06cc\u0631", "\u0645\u0631\u062f\u0627\u062f", "\u0634\u0647\u0631\u06cc\u0648\u0631",
				"\u0645\u0647\u0631", "\u0622\u0628\u0627\u0646", "\u0622\u0630\u0631", "\u062f\u06cc",
				"\u0628\u0647\u0645\u0646", "\u0627\u0633\u0641\u0646\u062f" };
		/** By DAY_OF_WEEK (1 = Sunday .. 7 = Saturday); index 0 is unused. */
		public static String[] weekdayNames = { "", "\u06cc\u06a9\u0634\u0646\u0628\u0647",
				"\u062f\u0648\u0634\u0646\u0628\u0647", "\u0633\u0647\u200c\u0634\u0646\u0628\u0647",
				"\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647", "\u067e\u0646\u062c\u200c\u0634\u0646\u0628\u0647",
				"\u062c\u0645\u0639\u0647", "\u0634\u0646\u0628\u0647" };
	}
}
