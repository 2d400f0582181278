package net.melsafen.jcalendar.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.Calendar;
import java.util.TimeZone;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.weather.LocationUpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void azanAlarmsFollowTheSettingAndAFiredOnePostsTheNotification() {
        // A zone where it is now about 02:00 and a place whose solar noon is near 12:00 there, so
        // fajr, dhuhr and maghrib are all still to come today.
        int offset = ((2 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        offset = offset > 12 ? offset - 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        ShadowBuild.setManufacturer("samsung");
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LAT", "30");
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LON", String.valueOf(15 * offset));
        PrefsUtil.putBooleanPref(app, "KEY_AZAN_NOTIF", true);
        new AzanReceiver().onReceive(app, new Intent("melsafen.calendar.MIDNIGHT_UPDATE"));
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());

        ScheduledAlarm fajr = shadowOf(am).peekNextScheduledAlarm();
        Intent fired = new Intent(shadowOf(fajr.operation).getSavedIntent()).putExtra("date", System.currentTimeMillis());
        new AzanReceiver().onReceive(app, fired);
        Notification n = shadowOf(nm).getNotification(850011249);
        assertEquals("Azan", n.getChannelId());
        assertTrue(title(n).contains(app.getString(R.string.azan_sobh)));

        PrefsUtil.putBooleanPref(app, "KEY_AZAN_NOTIF", false);
        new AzanReceiver().onReceive(app, new Intent("melsafen.calendar.MIDNIGHT_UPDATE"));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void eventReminderPostsItsNotification() {
        long calendarId = TestHost.installCalendarProvider();
        long start = System.currentTimeMillis() + 3600000L;
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, calendarId);
        cv.put(Events.TITLE, "دیدار");
        cv.put(Events.DTSTART, start);
        cv.put(Events.DTEND, start + 3600000L);
        cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        cv.put(Events.HAS_ALARM, 1);
        long eventId = Long.parseLong(app.getContentResolver().insert(Events.CONTENT_URI, cv).getLastPathSegment());
        cv = new ContentValues();
        cv.put(Reminders.EVENT_ID, eventId);
        cv.put(Reminders.MINUTES, 10);
        cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        app.getContentResolver().insert(Reminders.CONTENT_URI, cv);

        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Reminder", n.getChannelId());
        assertTrue(title(n).contains("دیدار"));
    }

    @Test
    public void locationUpdateServiceSavesAFixAndTellsTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationUpdateService.start(app);
        Robolectric.buildService(LocationUpdateService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("35.7", PrefsUtil.getStringPref(app, "KEY_LOCATION_LAT"));
        assertEquals("51.4", PrefsUtil.getStringPref(app, "KEY_LOCATION_LON"));
        boolean told = false;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            told |= LocationUpdateService.ACTION_LOCATION_UPDATED.equals(i.getAction())
                    && app.getPackageName().equals(i.getPackage());
        assertTrue(told);
    }
}
