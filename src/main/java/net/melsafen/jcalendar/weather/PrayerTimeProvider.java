/*
 * sun supplies the sun's mean and ecliptic longitudes and obliquity, from which declination and
 * equationOfTime are derived; hoursToAngle turns a depression angle into hours from noon.
 * getPrayerTimes estimates each event, repeats the estimate once with the sun's position at the
 * first result, then shifts local solar time to clock time.
 */
package net.melsafen.jcalendar.weather;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.melsafen.jcalendar.util.PrefsUtil;

/**
 * Prayer times from the sun's position for the saved location, with the Tehran angles: fajr
 * 17.7, maghrib 4.5 and isha 14 degrees below the horizon; asr at a shadow of once the object's
 * length; midnight halfway from sunset to the next fajr.
 */
public class PrayerTimeProvider {

	/**
	 * The times of the local day that holds dayMillis, as "H:mm" in the device time zone: 0 fajr,
	 * 1 sunrise, 2 dhuhr, 3 asr, 4 sunset, 5 maghrib, 6 isha, 7 midnight. Null when no location is
	 * saved.
	 */
	public static List<String> getPrayerTimes(Context context, long dayMillis) {
		String lat = PrefsUtil.getStringPref(context, "KEY_LOCATION_LAT");
		String lon = PrefsUtil.getStringPref(context, "KEY_LOCATION_LON");
		if (lat == null || lon == null)
			return null;
		double latitude = Double.parseDouble(lat);
		double longitude = Double.parseDouble(lon);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dayMillis);
		// Julian day of the local date at 0h UT, moved by longitude/360 to the place's own
		// midnight; longitude 51.4 subtracts about 0.143 days.
		double jd = julianDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
				- longitude / 360;
		// Clock offset in hours at that instant, daylight saving included; UTC+3:30 gives 3.5.
		double zone = TimeZone.getDefault().getOffset(dayMillis) / 3600000.0;

		// local solar hours; a second pass uses the first pass's times for the sun's position
		double[] t = { 5, 6, 12, 13, 18, 18, 18 };
		for (int pass = 0; pass < 2; pass++) {
			double[] s = new double[7];
			s[0] = 12 - hoursToAngle(jd, t[0], latitude, 17.7);
			s[1] = 12 - hoursToAngle(jd, t[1], latitude, 0.833);
			s[2] = 12;
			s[3] = 12 + hoursToAngle(jd, t[3], latitude, -Math.toDegrees(Math.atan(1 / (1
					+ Math.tan(Math.toRadians(Math.abs(latitude - declination(jd + t[3] / 24))))))));
			s[4] = 12 + hoursToAngle(jd, t[4], latitude, 0.833);
			s[5] = 12 + hoursToAngle(jd, t[5], latitude, 4.5);
			s[6] = 12 + hoursToAngle(jd, t[6], latitude, 14);
			for (int i = 0; i < 7; i++)
				s[i] -= equationOfTime(jd + t[i] / 24);
			t = s;
		}
		List<String> times = new ArrayList<>();
		// Mean solar time is UT plus longitude/15, so clock time adds zone and subtracts that;
		// zone 3.5 at longitude 51.4 adds about 0.073 hours, some four minutes.
		double shift = zone - longitude / 15;
		for (double time : t)
			times.add(format(time + shift));
		// The next fajr is taken as today's plus 24 hours: sunset 18.2 and fajr 4.8 give midnight
		// at 23.5.
		times.add(format((t[4] + t[0] + 24) / 2 + shift));
		return times;
	}

	private static String format(double hours) {
		// Rounds to whole minutes and wraps into one day: 24.25 hours becomes "0:15" and -0.5
		// becomes "23:30".
		int minutes = Math.floorMod(Math.round(hours * 60), 24 * 60);
		return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
	}

	/** Julian day at 0h UT of a Gregorian date. */
	private static double julianDay(int year, int month, int day) {
		// January and February count as months 13 and 14 of the year before, and b is the
		// Gregorian correction; 2000-01-01 gives year 1999, month 13, b = -13 and 2451544.5.
		if (month <= 2) {
			year--;
			month += 12;
		}
		int a = year / 100;
		int b = 2 - a + a / 4;
		return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
	}

	/** Mean longitude, ecliptic longitude and obliquity of the sun in degrees, for a Julian day. */
	private static double[] sun(double jd) {
		double d = jd - 2451545.0;
		double g = Math.toRadians(357.529 + 0.98560028 * d);
		double q = 280.459 + 0.98564736 * d;
		double l = q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g);
		double e = 23.439 - 0.00000036 * d;
		return new double[] { q, l, e };
	}

	private static double declination(double jd) {
		double[] s = sun(jd);
		return Math.toDegrees(Math.asin(Math.sin(Math.toRadians(s[2])) * Math.sin(Math.toRadians(s[1]))));
	}

	/** Apparent minus mean solar time, in hours. */
	private static double equationOfTime(double jd) {
		double[] s = sun(jd);
		double ra = Math.toDegrees(Math.atan2(Math.cos(Math.toRadians(s[2])) * Math.sin(Math.toRadians(s[1])),
				Math.cos(Math.toRadians(s[1])))) / 15;
		double eqt = s[0] / 15 - ra;
		// q grows without bound, so the difference is pulled to the value within 12 hours of zero.
		return eqt - 24 * Math.round(eqt / 24);
	}

	/** Hours from noon until the sun is the given angle below the horizon (clamped at the poles). */
	private static double hoursToAngle(double jd, double solarHours, double latitude, double angle) {
		double decl = Math.toRadians(declination(jd + solarHours / 24));
		double lat = Math.toRadians(latitude);
		double cos = (-Math.sin(Math.toRadians(angle)) - Math.sin(decl) * Math.sin(lat))
				/ (Math.cos(decl) * Math.cos(lat));
		// Clamping avoids NaN when the sun never reaches the angle, giving 0 or 12 hours; at the
		// equator with declination 0, angle 0.833 gives about 6.06 hours.
		return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15;
	}
}
