/*
 * Gives the tests and the start command the device-side calendar setup. installCalendarProvider
 * registers CalendarProviderStub under the calendar authority, grants the calendar permissions and
 * creates one local calendar. addEvent inserts events into a calendar by id, so it needs the id
 * that installCalendarProvider returns and must run after it.
 */
package net.melsafen.jcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import net.melsafen.stubs.calendar.CalendarProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a device does for the app under Robolectric, shared by the tests and the start command.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Registers the calendar provider stand-in for "com.android.calendar", grants the calendar
     * permissions and adds one device calendar account, as a phone's own calendar would. Returns
     * that calendar's id.
     */
    public static long installCalendarProvider() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Inserting into Calendars requires the sync-adapter query parameters, with an account
        // name and type that match the values in the row.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "device")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "device");
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cv.put(CalendarContract.Calendars.NAME, "device");
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "تقویم دستگاه");
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff3f51b5);
        cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, "device");
        cv.put(CalendarContract.Calendars.VISIBLE, 1);
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, java.util.TimeZone.getDefault().getID());
        // The new row's id is the last segment of the returned URI; an insert that returns null
        // makes this line throw.
        return Long.parseLong(app.getContentResolver().insert(uri, cv).getLastPathSegment());
    }

    /** Inserts an event as a user would; an all-day event is kept in UTC, as the provider does. Returns its id. */
    public static long addEvent(long calendarId, String title, long start, long end, boolean allDay) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        cv.put(CalendarContract.Events.TITLE, title);
        cv.put(CalendarContract.Events.DTSTART, start);
        cv.put(CalendarContract.Events.DTEND, end);
        cv.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // Timed events take the current default zone, so a test that changes the default must do
        // so before adding its events.
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : java.util.TimeZone.getDefault().getID());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cv);
        return Long.parseLong(uri.getLastPathSegment());
    }
}
