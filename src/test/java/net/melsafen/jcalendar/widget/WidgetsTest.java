package net.melsafen.jcalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.receiver.GeneralReceiver;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.weather.PrayerTimeProvider;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ShadowWidgetHost.class)
public class WidgetsTest {
    /** The home screen's part: Robolectric's widget host keeps no update sent by provider name. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final PersianCalendar today = new PersianCalendar();
    private final String day = TextFormatter.format(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
    private final String month = CalendarNames.monthNames[today.get(Calendar.MONTH)];

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void iconAndDayWidgetsShowTodaysPersianDateAndPrayerTimes() {
        ShadowBuild.setManufacturer("samsung");
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LAT", "35.7");
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LON", "51.4");
        View icon = widgets.getViewFor(widgets.createWidget(WidgetIcon.class, R.layout.widget_icon));
        assertEquals(day, text(icon, R.id.textLabel));
        assertEquals(month, text(icon, R.id.textView2));
        String fajr = TextFormatter.format(PrayerTimeProvider.getPrayerTimes(app, System.currentTimeMillis()).get(0));
        for (View v : new View[] {
                widgets.getViewFor(widgets.createWidget(WidgetDayFullTransparent.class, R.layout.widget_day_trans)),
                widgets.getViewFor(widgets.createWidget(WidgetDayFullOpaque.class, R.layout.widget_day_opaque)) }) {
            assertEquals(day, text(v, R.id.textLabel));
            assertEquals(month, text(v, R.id.textView2));
            assertEquals(CalendarNames.weekdayNames[today.get(Calendar.DAY_OF_WEEK)], text(v, R.id.weekday));
            assertEquals(fajr, text(v, R.id.fajr));
        }
    }

    private static void addEvent(long calendarId, String title, long start, long end, boolean allDay) {
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, calendarId);
        cv.put(Events.TITLE, title);
        cv.put(Events.DTSTART, start);
        cv.put(Events.DTEND, end);
        cv.put(Events.ALL_DAY, allDay ? 1 : 0);
        cv.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, cv);
    }

    @Test
    public void listWidgetListsTodaysEventsOfTheChosenCalendars() {
        long calendarId = TestHost.installCalendarProvider();
        long now = System.currentTimeMillis();
        addEvent(calendarId, "جلسه", now - 60000, now + 60000, false);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar local = Calendar.getInstance();
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        addEvent(calendarId, "تولد", utc.getTimeInMillis(), utc.getTimeInMillis() + 86400000L, true);
        PrefsUtil.putStringSetPref(app, "KEY_CHOOSEN_CALENDARS", Collections.singleton(String.valueOf(calendarId)));

        View v = widgets.getViewFor(widgets.createWidget(WidgetListTrans.class, R.layout.widget_list_trans));
        assertEquals(day + " " + month, text(v, R.id.textLabel));
        assertEquals(View.GONE, v.findViewById(R.id.textNoEvent).getVisibility());
        RemoteViewsFactory rows = Robolectric.buildService(WidgetListServiceTrans.class).create().get()
                .onGetViewFactory(new Intent());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < rows.getCount(); i++)
            titles.add(text(rows.getViewAt(i).apply(app, new FrameLayout(app)), R.id.textLabel));
        assertEquals(new HashSet<>(java.util.Arrays.asList("جلسه", "تولد")), titles);
    }

    @Test
    public void dateNotificationFollowsTheSetting() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        new GeneralReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Notification n = shadowOf(nm).getNotification(50);
        assertEquals("Notify", n.getChannelId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains(day + " " + month));

        PrefsUtil.putBooleanPref(app, "prefs_show_notification_in_status_bar_key", false);
        new GeneralReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(nm).getNotification(50));
    }

    @Test
    public void midnightAlarmIsSetForNextMidnightAndRedrawsTheWidgets() {
        int id = widgets.createWidget(WidgetIcon.class, R.layout.widget_icon);
        new GeneralReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 1);
        assertEquals(next.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);

        ((TextView) widgets.getViewFor(id).findViewById(R.id.textLabel)).setText("");
        shadowOf(am).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day, text(widgets.getViewFor(id), R.id.textLabel));
    }
}
