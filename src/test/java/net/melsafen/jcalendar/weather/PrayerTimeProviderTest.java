/*
 * Checks PrayerTimeProvider for Tehran on 20 March 2024, first with no saved location and then
 * with coordinates written to preferences. The test sets the default time zone to Tehran and puts
 * it back afterwards, because TimeZone.setDefault changes state shared by every test in the JVM.
 */
package net.melsafen.jcalendar.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.melsafen.jcalendar.util.PrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimeProviderTest {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Turns "HH:mm" into minutes after midnight; for example "12:11" gives 731.
	 */
	private static int minutes(String hm) {
		String[] p = hm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	@Test
	public void tehranOnNowruz1403() {
		Context context = RuntimeEnvironment.getApplication();
		TimeZone tehran = TimeZone.getTimeZone("Asia/Tehran");
		TimeZone.setDefault(tehran);
		GregorianCalendar day = new GregorianCalendar(tehran);
		day.clear();
		day.set(2024, 2, 20, 9, 0);
		// With no location in preferences, the provider returns null instead of a list.
		assertNull(PrayerTimeProvider.getPrayerTimes(context, day.getTimeInMillis()));

		PrefsUtil.putStringPref(context, "KEY_LOCATION_LAT", "35.6892");
		PrefsUtil.putStringPref(context, "KEY_LOCATION_LON", "51.389");
		List<String> t = PrayerTimeProvider.getPrayerTimes(context, day.getTimeInMillis());
		// The eight times run from fajr to midnight, in the order the comment below gives.
		assertEquals(8, t.size());
		// fajr < sunrise < dhuhr < asr < sunset < maghrib < isha < midnight
		for (int i = 1; i < 8; i++)
			assertTrue(t.toString(), minutes(t.get(i - 1)) < minutes(t.get(i)));
		// solar noon in Tehran that day is 12:11.8, sunrise 6:07, sunset 18:16 (local, UTC+3:30)
		assertEquals(12 * 60 + 12, minutes(t.get(2)), 2);
		assertEquals(6 * 60 + 7, minutes(t.get(1)), 2);
		assertEquals(18 * 60 + 16, minutes(t.get(4)), 2);
		// Dawn must fall more than an hour before sunrise.
		assertTrue(t.toString(), minutes(t.get(1)) - minutes(t.get(0)) > 60);
	}
}
