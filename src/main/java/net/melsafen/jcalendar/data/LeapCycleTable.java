package net.melsafen.jcalendar.data;

import net.melsafen.time.PersianCalendar;

public class LeapCycleTable extends PersianCalendar {

	/**
	 * Picks the day table by position in the 33-year cycle. For example, 1403 % 33 = 17; a
	 * negative year gives a remainder from -32 to 0.
	 */
	@Override
	public short[] getYearData(int year) {
		// position of the year inside the 33-year leap cycle
		int cyclePosition = year % 33;
		for (int i = 0; i < leapYears.length; i++) {
			if (cyclePosition == leapYears[i])
				return leapData;
		}
		return defaultData;
	}

}
