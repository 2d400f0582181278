/*
 * Drives the app's widget providers, receivers and services the way the system would, then checks
 * what they leave behind: widget views, posted notifications, scheduled alarms, saved preferences
 * and sent broadcasts. Widgets are placed through the ShadowWidgetHost shadow, and stopTimer halts
 * each widget's refresh timer so that only the test draws afterwards. broadcast sends an intent
 * and idles the main looper so that registered receivers run before the assertions. The expected
 * day and month strings are computed once from a PersianCalendar built with the test, so the
 * assertions assume the date does not roll over mid-test. restoreZone runs after every test
 * because some tests change the default time zone.
 */
package net.melsafen.jcalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.*;

import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.receiver.*;
import net.melsafen.jcalendar.services.NotificationService;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.weather.LocationUpdateService;
import net.melsafen.jcalendar.weather.PrayerTimeProvider;
import net.melsafen.jcalendar.weather.WeatherUpdateService;
import net.melsafen.jcalendar.widget.*;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;

/** Widgets, the date notification, alarms, reminders and location, as Android calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobsTest.ShadowWidgetHost.class)
public class BackgroundJobsTest {
    /** The home screen's part: Robolectric's widget host keeps no update sent by provider name. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        // A widget's refresh timer draws on a thread of its own, so updates go one at a time.
        @Implementation
        protected synchronized void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends a provider-name update to the id-based overload for every id placed for that
            // provider, so getViewFor(id) sees the updates the app sends by ComponentName.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Captured before any test changes the default zone, so that restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final PersianCalendar today = new PersianCalendar();
    /**
     * Passed through TextFormatter.format like the widget text, so comparisons match character for
     * character.
     */
    private final String day = TextFormatter.format(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
    /**
     * monthNames is indexed directly by the 0-based MONTH field.
     */
    private final String month = CalendarNames.monthNames[today.get(Calendar.MONTH)];

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * A wrong id fails the test at the lookup: a view that is not a TextView gives
     * ClassCastException, and a missing view gives NullPointerException.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the notification has a title; a missing EXTRA_TITLE makes toString throw.
     */
    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    // Stops the widget's refresh timer and awaits any redraw under way, so that only the test
    // draws after.
    private void stopTimer(AppWidgetProvider provider) {
        provider.onDisabled(app);
        // Scans every live thread and yields while any stack still shows RefreshTask, so a redraw
        // already running finishes before the test touches the views. When no such thread exists,
        // the loop returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet())
            while (Arrays.toString(t.getStackTrace()).contains("RefreshTask"))
                Thread.yield();
    }

    // Placing a widget enables it, which starts its refresh timer as on a device.
    private int place(Class<? extends AbstractWidget> provider, int layout) {
        // Creating the widget enables it and starts its timer; stopping the timer right away
        // leaves the view as it was first drawn.
        int id = widgets.createWidget(provider, layout);
        stopTimer(widgets.getAppWidgetProviderFor(id));
        return id;
    }

    private View widget(Class<? extends AbstractWidget> provider, int layout) {
        return widgets.getViewFor(place(provider, layout));
    }

    private void saveLocation() {
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LAT", "35.7");
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LON", "51.4");
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers queued by sendBroadcast, so callers can assert straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Native graphics mode gives real text measurement, which the month-row height comparison
     * below relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconAndDayWidgetsShowTodaysPersianDateAndFajr() {
        ShadowBuild.setManufacturer("samsung");
        // With a saved location the widgets can show prayer times. Index 0 of the list from
        // getPrayerTimes is what the fajr view must show.
        saveLocation();
        View icon = widget(WidgetIcon.class, R.layout.widget_icon);
        // The label and month views are concatenated, so the check passes however the text is
        // split between them.
        assertEquals(day + month, text(icon, R.id.textLabel) + text(icon, R.id.textView2));
        String fajr = TextFormatter.format(PrayerTimeProvider.getPrayerTimes(app, System.currentTimeMillis()).get(0));
        for (View v : new View[] { widget(WidgetDayFullTransparent.class, R.layout.widget_day_trans),
                widget(WidgetDayFullOpaque.class, R.layout.widget_day_opaque) }) {
            assertEquals(day + month, text(v, R.id.textLabel) + text(v, R.id.textView2));
            assertEquals(CalendarNames.weekdayNames[today.get(Calendar.DAY_OF_WEEK)], text(v, R.id.weekday));
            assertEquals(fajr, text(v, R.id.fajr));
            // at the declared 250×110 dp the month row is not cut
            float dp = app.getResources().getDisplayMetrics().density;
            // Measures the widget at exactly 250 by 110 dp converted to pixels and truncated; at
            // density 2, for example, that is 500 by 220 px.
            v.measure(View.MeasureSpec.makeMeasureSpec((int) (250 * dp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) (110 * dp), View.MeasureSpec.EXACTLY));
            View monthRow = v.findViewById(R.id.textView2);
            int shown = monthRow.getMeasuredHeight();
            // Measuring the month row with no constraint gives its natural height. If that equals
            // the height it got inside the widget, the row was not squeezed.
            monthRow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertEquals(monthRow.getMeasuredHeight(), shown);
        }
    }

    @Test
    public void listWidgetListsTodaysTimedAndAllDayEvents() {
        long calendarId = TestHost.installCalendarProvider();
        long now = System.currentTimeMillis();
        TestHost.addEvent(calendarId, "جلسه", now - 60000, now + 60000, false);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")), local = Calendar.getInstance();
        utc.clear();
        // clear zeroes every field, so the all-day start is midnight UTC of today's local date,
        // which is how the provider stores all-day events.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        // Runs from that UTC midnight to the next one, so it covers exactly today.
        TestHost.addEvent(calendarId, "تولد", utc.getTimeInMillis(), utc.getTimeInMillis() + 86400000L, true);
        // Starts a day ago and ends a day ahead, so it spans today without starting today.
        TestHost.addEvent(calendarId, "سفر", now - 86400000L, now + 86400000L, false);
        // Only calendars whose ids are in this set are listed, and the id is stored as a string.
        PrefsUtil.putStringSetPref(app, "KEY_CHOOSEN_CALENDARS", Collections.singleton(String.valueOf(calendarId)));

        View v = widget(WidgetListTrans.class, R.layout.widget_list_trans);
        assertEquals(day + " " + month, text(v, R.id.textLabel));
        assertEquals(View.GONE, v.findViewById(R.id.textNoEvent).getVisibility());
        // The rows come from the list service's RemoteViewsFactory, not from the widget view, so
        // the service is built and asked for a factory with an empty intent.
        RemoteViewsFactory rows = Robolectric.buildService(WidgetListServiceTrans.class).create().get()
                .onGetViewFactory(new Intent());
        Map<String, View> titles = new HashMap<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each RemoteViews row is applied into a throwaway parent so its text can be read.
            // Rows are keyed by title because their order is not checked.
            View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
            titles.put(text(row, R.id.textLabel), row);
        }
        assertEquals(new HashSet<>(Arrays.asList("جلسه", "تولد", "سفر")), titles.keySet());
        // a timed event over several days shows the hour it starts
        String starts = new java.text.SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(now - 86400000L));
        assertTrue(text(titles.get("سفر"), R.id.date1).endsWith(TextFormatter.format(", " + starts)));
    }

    @Test
    public void dateNotificationFollowsTheSetting() {
        // onReceive is called directly, with no looper idling, so the notification must be posted
        // synchronously.
        new GeneralReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Notification n = shadowOf(nm).getNotification(50);
        assertEquals("Notify", n.getChannelId());
        assertTrue(title(n).contains(day + " " + month));

        // With the setting off, the same boot broadcast must remove the notification posted above,
        // not merely skip posting a new one.
        PrefsUtil.putBooleanPref(app, "prefs_show_notification_in_status_bar_key", false);
        new GeneralReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(nm).getNotification(50));
    }

    @Test
    public void midnightAlarmIsSetForNextMidnightAndRedrawsTheWidgets() {
        int id = place(WidgetIcon.class, R.layout.widget_icon);
        new GeneralReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        // The expected trigger is one second past the next local midnight: at 15:20 today, for
        // example, it is 00:00:01 tomorrow. add on DAY_OF_YEAR carries over the end of a year.
        next.set(Calendar.SECOND, 1);
        // Comparing whole seconds drops the milliseconds, which next keeps from getInstance
        // because set leaves them unchanged.
        assertEquals(next.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);

        ((TextView) widgets.getViewFor(id).findViewById(R.id.textLabel)).setText("");
        // The intent saved in the alarm's PendingIntent is delivered to a fresh WidgetIcon, as the
        // system would do when the alarm fires.
        new WidgetIcon().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(day, text(widgets.getViewFor(id), R.id.textLabel));
    }

    @Test
    public void firstWidgetPlacedStartsItsRefreshTimer() throws InterruptedException {
        int id = place(WidgetIcon.class, R.layout.widget_icon);
        ((TextView) widgets.getViewFor(id).findViewById(R.id.textLabel)).setText("");
        WidgetIcon provider = new WidgetIcon();
        // ENABLED on a new provider instance starts the timer again after place stopped it.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // Polls up to 100 times at 20 ms, about two seconds in all, for the timer's redraw to
        // refill the label.
        for (int i = 0; i < 100 && text(widgets.getViewFor(id), R.id.textLabel).isEmpty(); i++)
            Thread.sleep(20);
        // Stopping the timer before asserting keeps its redraws out of later tests.
        stopTimer(provider);
        assertEquals(day, text(widgets.getViewFor(id), R.id.textLabel));
    }

    @Test
    public void azanAlarmsFollowTheSettingAndAFiredOnePostsTheNotification() {
        // A zone where it is about 02:00 now, and a place whose noon is about 12:00 there, so that
        // fajr, dhuhr and maghrib are all still to come today.
        int offset = ((2 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        // Offsets above 12 are turned negative, so 18 becomes -6.
        offset = offset > 12 ? offset - 24 : offset;
        // %+d always prints a sign, which gives ids such as GMT+6 or GMT-6.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        ShadowBuild.setManufacturer("samsung");
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LAT", "30");
        // At 15 degrees of longitude per hour, local solar noon falls near 12:00 in the chosen
        // zone.
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LON", String.valueOf(15 * offset));
        PrefsUtil.putBooleanPref(app, "KEY_AZAN_NOTIF", true);
        // The midnight action makes the receiver schedule the day's azan alarms; with
        // notifications on, three are expected.
        new AzanReceiver().onReceive(app, new Intent("melsafen.calendar.MIDNIGHT_UPDATE"));
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());

        // peekNextScheduledAlarm returns the earliest alarm, which with the zone chosen above is
        // fajr.
        Intent fajr = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
        // A copy of the fired intent gets the current time as its date extra before it is
        // delivered.
        new AzanReceiver().onReceive(app, new Intent(fajr).putExtra("date", System.currentTimeMillis()));
        Notification n = shadowOf(nm).getNotification(850011249);
        assertEquals("Azan", n.getChannelId());
        assertTrue(title(n).contains(app.getString(R.string.azan_sobh)));

        PrefsUtil.putBooleanPref(app, "KEY_AZAN_NOTIF", false);
        // Turning the setting off must also cancel the alarms already scheduled, leaving none.
        new AzanReceiver().onReceive(app, new Intent("melsafen.calendar.MIDNIGHT_UPDATE"));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void eachEventReminderPostsItsNotificationWhoseTapOpensItsEvent() {
        // The events start one and two hours ahead, and each has a ten-minute alert reminder, so
        // both reminders are still in the future.
        long calendarId = TestHost.installCalendarProvider(), start = System.currentTimeMillis() + 3600000L;
        Map<Long, String> titles = new HashMap<>();
        for (String title : new String[]{"دیدار", "جلسه"}) {
            long eventId = TestHost.addEvent(calendarId, title, start, start + 3600000L, false);
            titles.put(eventId, title);
            start += 3600000L;
            ContentValues cv = new ContentValues();
            cv.put(Reminders.EVENT_ID, eventId);
            cv.put(Reminders.MINUTES, 10);
            cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            app.getContentResolver().insert(Reminders.CONTENT_URI, cv);
        }

        List<Notification> posted = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Only alarms with the EVENT_REMINDER action are reminders; any other alarm scheduled
            // during setup is skipped.
            if (!CalendarContract.ACTION_EVENT_REMINDER.equals(fired.getAction()))
                continue;
            // Clearing all notifications before each delivery makes the first one read afterwards
            // the one this reminder posted.
            nm.cancelAll();
            new ReminderReciever().onReceive(app, fired);
            posted.add(shadowOf(nm).getAllNotifications().get(0));
        }
        assertEquals(2, posted.size());
        Set<Long> opened = new HashSet<>();
        for (Notification n : posted) {
            assertEquals("Reminder", n.getChannelId());
            // The tap intent carries the EventRecord under the event extra; its id maps back to
            // the title the notification must show.
            EventRecord tapped = (EventRecord) shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("event");
            assertTrue(title(n).contains(titles.get(tapped.getEventId())));
            opened.add(tapped.getEventId());
        }
        // Each event id must appear, so two notifications for the same event would fail this
        // check.
        assertEquals(titles.keySet(), opened);
    }

    @Test
    public void locationUpdateServiceSavesAFixAndTellsTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationUpdateService.start(app);
        // start only requests the service. Robolectric does not run started services, so the
        // started intent is taken from the shadow and fed to a service built here.
        Robolectric.buildService(LocationUpdateService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // simulateLocation hands the fix to the registered listeners, and idling runs the
        // main-looper work that saves it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("35.7,51.4", PrefsUtil.getStringPref(app, "KEY_LOCATION_LAT") + "," + PrefsUtil.getStringPref(app, "KEY_LOCATION_LON"));
        boolean told = false;
        // Counts only broadcasts with the updated action that are addressed to the app's own
        // package.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            told |= LocationUpdateService.ACTION_LOCATION_UPDATED.equals(i.getAction())
                    && app.getPackageName().equals(i.getPackage());
        assertTrue(told);
    }

    @Test
    public void notificationServicePostsTheOngoingDate() throws Exception {
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        Notification n = shadowOf(nm).getNotification(8001);
        assertTrue(title(n).contains(day + " " + month));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // one keep-alive thread however often it is started, ended when the service goes
        java.lang.reflect.Field keepAlive = NotificationService.class.getDeclaredField("keepAliveThread");
        keepAlive.setAccessible(true);
        Thread thread = (Thread) keepAlive.get(service.get());
        service.startCommand(0, 2);
        assertSame(thread, keepAlive.get(service.get()));
        service.destroy();
        // join waits at most two seconds, so a thread that does not stop in time fails the isAlive
        // check instead of hanging the test.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void enabledProviderStartsLocationUpdatesOnlyWithFineLocation() {
        // Only the network provider is enabled and no permission is granted yet, so this broadcast
        // must start nothing.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // getNextStartedService removes the intent it returns, so the later check sees only starts
        // made after this point.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void wifiConnects() {
        // The extra reports the supplicant as connected, and broadcast idles the looper so the
        // receiver runs.
        broadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
    }

    @Test
    public void weatherUpdatesFollowTheStoredSettingAndWifiAtMostEvery30Minutes() {
        PrefsUtil.putBooleanPref(app, "KEY_WEATHER_ENABLED", true);
        wifiConnects();
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The repeating interval is 45 minutes, in milliseconds.
        assertEquals(45 * 60000L, alarm.getIntervalMs());
        assertEquals(WeatherUpdateService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // weather off: the alarm goes, and coordinates older than a day with it
        PrefsUtil.putBooleanPref(app, "KEY_WEATHER_ENABLED", false);
        saveLocation();
        // With weather off, scheduling cancels the alarm. Because no timestamp was saved with the
        // coordinates, they are dropped too.
        WeatherUpdateService.scheduleWeatherUpdate(app);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertFalse(PrefsUtil.hasLocation());
        saveLocation();
        // A current timestamp makes the same coordinates recent enough to keep.
        PrefsUtil.putLongPref(app, "KEY_LOCATION_TIMESTAMP", System.currentTimeMillis());
        WeatherUpdateService.scheduleWeatherUpdate(app);
        assertTrue(PrefsUtil.hasLocation());

        // weather on again, but Wi-Fi connected less than 30 minutes ago
        PrefsUtil.putBooleanPref(app, "KEY_WEATHER_ENABLED", true);
        // This connection comes right after the first one, well within 30 minutes, so no alarm is
        // scheduled even with weather on.
        wifiConnects();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }
}
