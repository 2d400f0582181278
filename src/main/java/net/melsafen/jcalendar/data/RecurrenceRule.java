/*
 * Builds the RRULE string from public fields that the form sets directly. toString writes FREQ,
 * then WKST if set, BYDAY with ordinals, and BYMONTHDAY, in that order. Only the first byDayCount
 * and byMonthDayCount entries of each array are read. Day values must be single day bits, because
 * dayName turns a bit back into its two-letter code.
 */
package net.melsafen.jcalendar.data;

/**
 * A repeat rule as the event form builds it, written by toString in the RFC 5545 form the
 * calendar provider stores in Events.RRULE, e.g. "FREQ=WEEKLY;WKST=SA;BYDAY=SA,SU,MO".
 * freq: 4 daily, 5 weekly, 6 monthly, 7 yearly. Days are bits: Sunday 0x10000 up to Saturday
 * 0x400000. byDayNum holds each day's ordinal in the month (0 for none, -1 for the last).
 */
public class RecurrenceRule {

    /**
     * Indexed by freq, so freq 4 reads "DAILY"; index 0 has no name.
     */
    private static final String[] FREQ_NAMES = {null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
    private static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    private static final int SUNDAY = 0x10000;

    public int freq;
    public int[] byDay;
    public int[] byDayNum;
    public int byDayCount;
    public int[] byMonthDay;
    public int byMonthDayCount;
    public int weekStart;

    /** Day bit of a 0-based weekday index, 0 = Sunday. */
    public static int dayIndexToDay(int index) {
        // For example index 6 gives 0x10000 << 6 = 0x400000, the Saturday bit.
        return SUNDAY << index;
    }

    /** Day bit of a java.util.Calendar DAY_OF_WEEK (1 = Sunday ... 7 = Saturday). */
    public static int calendarDayToDay(int calendarDay) {
        return dayIndexToDay(calendarDay - 1);
    }

    private static String dayName(int day) {
        // Divides out the Sunday bit and counts trailing zeros, e.g. 0x40000 / 0x10000 = 4, which
        // has 2 trailing zeros, giving "TU".
        return DAY_NAMES[Integer.numberOfTrailingZeros(day / SUNDAY)];
    }

    @Override
    public String toString() {
        StringBuilder rule = new StringBuilder("FREQ=").append(FREQ_NAMES[freq]);
        // A weekStart of 0 means no week start, so WKST is omitted.
        if (weekStart != 0) {
            rule.append(";WKST=").append(dayName(weekStart));
        }
        if (byDayCount > 0) {
            rule.append(";BYDAY=");
            for (int i = 0; i < byDayCount; i++) {
                // An ordinal prefixes the day code, e.g. byDayNum -1 with the Friday bit 0x200000
                // writes "-1FR"; an ordinal of 0 writes just "FR".
                rule.append(i > 0 ? "," : "").append(byDayNum[i] != 0 ? String.valueOf(byDayNum[i]) : "").append(dayName(byDay[i]));
            }
        }
        if (byMonthDayCount > 0) {
            rule.append(";BYMONTHDAY=");
            for (int i = 0; i < byMonthDayCount; i++) {
                rule.append(i > 0 ? "," : "").append(byMonthDay[i]);
            }
        }
        return rule.toString();
    }
}
