/*
 * Singleton over the calendar provider and the occasions table. getInstance binds it to the
 * application context. init creates the app calendar when permitted. getCalendars and
 * getDefaultCalendarIds supply the ids kept in the chosen-calendars preference. getEvents then
 * splits those ids. The occasions id reads OccasionsDao rows, and the rest go to one Instances
 * query. saveEvent and deleteEvent write straight to the provider.
 */
package net.melsafen.jcalendar.data;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.calendar.model.Occassions;
import net.melsafen.jcalendar.data.dao.OccasionsDao;
import net.melsafen.jcalendar.data.event.CalendarInfo;
import net.melsafen.jcalendar.data.event.EventInfo;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.data.event.ReminderInfo;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.log.LoggerFactory;

/**
 * The app's events, kept in Android's calendar provider, joined with the official occasions of
 * OCA.DB. Occasions stand as the calendar "1177" in the chosen calendar ids and come back as
 * records whose flag is the occasion's holiday mark. The app keeps its own editable calendar, of account type
 * "JCALENDAR", which it adds to the provider once the calendar permissions are held.
 */
public class CalendarRepository {

    /**
     * Kept as a string because ids are compared and stored as strings; getCalendars parses it to a
     * Long for CalendarInfo.
     */
    public static final String OCCASIONS_CALENDAR_ID = "1177";
    public static final String ACCOUNT_TYPE = "JCALENDAR";
    /**
     * Milliseconds per day, used both for a one-day span and for the day number.
     */
    private static final long DAY = 86400000L;

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static CalendarRepository instance;

    private final Context context;
    /**
     * Becomes true only after the app calendar is found or inserted; a missing permission, a null
     * cursor or an exception leaves it false so the next init tries again.
     */
    private boolean ready;
    private final LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("CalendarRepository");

    private CalendarRepository(Context context) {
        this.context = context;
    }

    public static synchronized CalendarRepository getInstance(Context context) {
        // The application context lives as long as the process, so the singleton holds no
        // activity; the passed context is used only when it has none.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context rebuilds the instance, so it never keeps a stale one.
        if (instance == null || instance.context != app) {
            instance = new CalendarRepository(app);
        }
        return instance;
    }

    private boolean granted(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    /**
     * Adds the app's own calendar to the provider, once, when the calendar permissions are held
     * and it is not there yet.
     */
    public synchronized void init(Context context) {
        // Both permissions are required, because the method reads the calendars and may insert
        // one.
        if (ready || !granted(Manifest.permission.READ_CALENDAR) || !granted(Manifest.permission.WRITE_CALENDAR)) {
            return;
        }
        try {
            // Matches on account type alone, so any calendar of type JCALENDAR counts as the app's
            // own.
            Cursor c = resolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"},
                    CalendarContract.Calendars.ACCOUNT_TYPE + " = ?", new String[]{ACCOUNT_TYPE}, null);
            if (c == null) {
                return;
            }
            // True when at least one matching row exists; the cursor is closed before any insert.
            boolean exists = c.moveToFirst();
            c.close();
            if (!exists) {
                String name = this.context.getPackageName();
                // The provider creates calendars only for a sync adapter, which must name the
                // account in the query parameters; the name and type here match the values below.
                Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, name)
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE).build();
                ContentValues cv = new ContentValues();
                cv.put(CalendarContract.Calendars.ACCOUNT_NAME, name);
                cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
                cv.put(CalendarContract.Calendars.NAME, name);
                cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, this.context.getString(R.string.app_name));
                cv.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff009688);
                // Owner access level, so the app can add, change and delete events in this
                // calendar.
                cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
                cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, name);
                cv.put(CalendarContract.Calendars.VISIBLE, 1);
                cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
                cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
                resolver().insert(uri, cv);
            }
            ready = true;
        } catch (RuntimeException e) {
            // A SecurityException or other runtime failure from the provider is logged, and ready
            // stays false.
            logger.error("failed adding the app calendar", e);
        }
    }

    /** Forgets what init found, and runs it again. */
    public synchronized void refresh(Context context) {
        // Clearing the flag makes init query again, so a calendar removed outside the app is added
        // back.
        ready = false;
        init(context);
    }

    /**
     * The provider's calendars, the occasions' calendar "1177" first. Without read permission
     * only the occasions' calendar; null when there is no calendar provider.
     */
    public List<CalendarInfo> getCalendars() {
        List<CalendarInfo> result = new ArrayList<CalendarInfo>();
        // Added before the permission check, so the occasions calendar is listed even without
        // calendar access.
        result.add(new CalendarInfo(Long.valueOf(OCCASIONS_CALENDAR_ID), "مناسبت‌های رسمی",
                TimeZone.getDefault().getID(), 0xffe53935));
        if (!granted(Manifest.permission.READ_CALENDAR)) {
            return result;
        }
        // Runs init first so a newly created app calendar appears in the list below.
        init(context);
        List<ContentValues> rows = rows(resolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, "_id ASC"));
        // A null cursor discards the occasions entry too, so callers must handle null.
        if (rows == null) {
            return null;
        }
        for (ContentValues cv : rows) {
            result.add(new CalendarInfo(new Entity(cv)));
        }
        return result;
    }

    /** The calendars shown while none were chosen: every visible one and the occasions. */
    public Set<String> getDefaultCalendarIds() {
        Set<String> ids = new HashSet<String>();
        List<CalendarInfo> calendars = getCalendars();
        if (calendars != null) {
            for (CalendarInfo calendar : calendars) {
                // A calendar with no visible value counts as visible; only an explicit 0 leaves it
                // out.
                if (calendar.getVisible() == null || calendar.getVisible() == 1) {
                    ids.add(String.valueOf(calendar.getId()));
                }
            }
        }
        return ids;
    }

    /**
     * The occurrences in [start, end] of the events of the given calendars, read from the
     * provider when hasPermission is true, with the occasions when "1177" is among the ids.
     */
    public ArrayList<EventRecord> getEvents(long start, long end, Long[] calendarIds, boolean hasPermission) {
        ArrayList<EventRecord> result = new ArrayList<EventRecord>();
        StringBuilder marks = new StringBuilder();
        List<String> ids = new ArrayList<String>();
        boolean occasions = false;
        // For example ids {1177, 3, 5} give occasions = true, marks "?,?" and args ["3", "5"], so
        // the selection is "calendar_id IN (?,?)".
        for (Long id : calendarIds) {
            if (String.valueOf(id).equals(OCCASIONS_CALENDAR_ID)) {
                occasions = true;
            } else {
                marks.append(marks.length() > 0 ? ",?" : "?");
                ids.add(String.valueOf(id));
            }
        }
        if (occasions) {
            // Occasions come first and provider instances are appended after, so the merged list
            // is not sorted by time across the two sources.
            result.addAll(queryEvents(start, end));
        }
        // Without permission, or with only the occasions id, the provider is never queried.
        if (hasPermission && !ids.isEmpty()) {
            result.addAll(queryInstances(start, end, "calendar_id IN (" + marks + ")",
                    ids.toArray(new String[ids.size()])));
        }
        return result;
    }

    /** The occurrences in [start, end] in the calendars the user chose (the defaults if none). */
    public ArrayList<EventRecord> getEvents(long start, long end) {
        List<Long> ids = new ArrayList<Long>();
        // The default set is computed on each call, which may query the provider. Every stored id
        // must parse as a long or parseLong throws.
        for (String id : PrefsUtil.getStringSetPref(context, "KEY_CHOOSEN_CALENDARS", getDefaultCalendarIds())) {
            ids.add(Long.parseLong(id));
        }
        // The permission is checked here so callers of this overload need not check it.
        return getEvents(start, end, ids.toArray(new Long[ids.size()]), granted(Manifest.permission.READ_CALENDAR));
    }

    /** The official occasions in [start, end), holidays flagged, as all-day records. */
    public List<EventRecord> queryEvents(long start, long end) {
        List<EventRecord> result = new ArrayList<EventRecord>();
        // A null list from the DAO yields an empty result rather than null.
        List<Occassions> occasions = new OccasionsDao().getOccasionsBetween(start, end);
        if (occasions == null) {
            return result;
        }
        for (Occassions occasion : occasions) {
            long begin = occasion.getStartMillis();
            EventInfo event = new EventInfo();
            event.setTitle(occasion.getTitle());
            event.setDtstart(begin);
            // The end is exactly 24 hours after the start, so the record covers one day and
            // startDay equals endDay.
            event.setDtend(begin + DAY);
            event.setAllDay(true);
            event.setHasAlarm(false);
            int day = julianDay(begin);
            EventRecord record = new EventRecord();
            record.setBegin(begin);
            record.setEnd(begin + DAY);
            record.setStartDay(day);
            record.setEndDay(day);
            record.setEvent(event);
            record.setFlag(occasion.isHoliday());
            result.add(record);
        }
        return result;
    }

    private static int julianDay(long millis) {
        // The local zone offset is added before dividing, so the day follows local midnight. For
        // example, with offset 0, millis 0 gives 0 + 2440588 = 2440588, and millis 86400000 gives
        // 2440589. floorDiv keeps times before 1970 on the right day.
        return (int) Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), DAY) + 2440588;
    }

    /** The occurrences of one event in [start, end]. */
    public List<EventRecord> getEventRecords(long start, long end, Long eventId) {
        return queryInstances(start, end, "event_id = ?", new String[]{String.valueOf(eventId)});
    }

    private List<EventRecord> queryInstances(long start, long end, String selection, String[] args) {
        List<EventRecord> result = new ArrayList<EventRecord>();
        // The Instances URI takes the window as two millisecond path segments; the provider
        // expands repeating events into the occurrences inside it.
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uri, start);
        ContentUris.appendId(uri, end);
        List<ContentValues> rows = rows(resolver().query(uri.build(), null, selection, args, "begin ASC"));
        if (rows == null) {
            return result;
        }
        for (ContentValues row : rows) {
            Entity entity = new Entity(row);
            // The instance row carries its event's and its calendar's columns as well.
            ContentValues event = new ContentValues(row);
            // The copy reuses the same columns but sets _id to the event's id, so EventRecord can
            // read the event part from it; the calendar part below does the same with calendar_id.
            event.put("_id", row.getAsLong("event_id"));
            entity.addSubValue(CalendarContract.Events.CONTENT_URI, event);
            ContentValues calendar = new ContentValues(row);
            calendar.put("_id", row.getAsLong("calendar_id"));
            entity.addSubValue(CalendarContract.Calendars.CONTENT_URI, calendar);
            result.add(new EventRecord(entity));
        }
        return result;
    }

    /** Every row of the cursor, which is closed after; null when there is no cursor. */
    private static List<ContentValues> rows(Cursor c) {
        if (c == null) {
            return null;
        }
        List<ContentValues> rows = new ArrayList<ContentValues>();
        try {
            // A new cursor starts before the first row, so moveToNext visits every row once.
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** The event with its reminders, attendees and extended properties, or null. */
    public EventInfo getEvent(long id) {
        // EventsEntity returns the event row; the entity iterator attaches its reminders,
        // attendees and extended properties as sub-values.
        Cursor c = resolver().query(ContentUris.withAppendedId(CalendarContract.EventsEntity.CONTENT_URI, id),
                null, null, null, null);
        if (c == null) {
            return null;
        }
        EntityIterator iterator = CalendarContract.EventsEntity.newEntityIterator(c, resolver());
        try {
            return iterator.hasNext() ? new EventInfo(iterator.next()) : null;
        } finally {
            // Closing the iterator also releases the cursor it wraps.
            iterator.close();
        }
    }

    public List<ReminderInfo> getReminders(Long eventId) {
        List<ReminderInfo> result = new ArrayList<ReminderInfo>();
        // Sorted by minutes ascending, so the nearest reminder comes first.
        List<ContentValues> rows = rows(resolver().query(CalendarContract.Reminders.CONTENT_URI, null, "event_id = ?",
                new String[]{String.valueOf(eventId)}, "minutes ASC"));
        if (rows == null) {
            return result;
        }
        for (ContentValues cv : rows) {
            result.add(new ReminderInfo(new Entity(cv)));
        }
        return result;
    }

    /**
     * Inserts the event and its reminders. The coordinates go into the location as "POI:lat,lng",
     * the form PoiUtil reads back; a repeating event keeps its duration instead of an end.
     */
    public void saveEvent(EventInfo eventInfo) {
        ContentValues cv = new ContentValues();
        cv.put("calendar_id", eventInfo.getCalendarId());
        cv.put("title", eventInfo.getTitle());
        cv.put("description", eventInfo.getDescription());
        String location = eventInfo.getLocation() != null ? eventInfo.getLocation() : "";
        Double lat = eventInfo.getLatitude();
        Double lng = eventInfo.getLongitude();
        if (lat != null && lng != null && lat >= 0 && lng >= 0) {
            // Locale.US keeps '.' as the decimal point on every device. For example lat 12.5 and
            // lng 3.25 append "\nPOI:12.5000000,3.2500000"; an empty location starts with the
            // newline.
            location = location + "\n" + String.format(Locale.US, "POI:%.7f,%.7f", lat, lng);
        }
        cv.put("eventLocation", location);
        cv.put("dtstart", eventInfo.getDtstart());
        // A null all-day value counts as false.
        boolean allDay = Boolean.TRUE.equals(eventInfo.isAllDay());
        cv.put("allDay", allDay ? 1 : 0);
        // The provider requires all-day events to be stored in UTC; timed events use the device
        // zone.
        cv.put("eventTimezone", allDay ? "UTC" : TimeZone.getDefault().getID());
        // The provider expects a duration for repeating events and an end time for single ones.
        if (eventInfo.getRrule() != null) {
            cv.put("rrule", eventInfo.getRrule());
            cv.put("duration", eventInfo.getDuration());
        } else {
            cv.put("dtend", eventInfo.getDtend());
        }
        Uri uri = resolver().insert(CalendarContract.Events.CONTENT_URI, cv);
        long id = ContentUris.parseId(uri);
        // The new id is written back so the caller can refer to the saved event.
        eventInfo.setId(id);
        for (ReminderInfo reminder : eventInfo.getReminders()) {
            // One insert per reminder, each tied to the new event id.
            ContentValues rv = new ContentValues();
            rv.put("event_id", id);
            rv.put("minutes", reminder.getMinutes());
            rv.put("method", reminder.getMethod());
            resolver().insert(CalendarContract.Reminders.CONTENT_URI, rv);
        }
    }

    /** Deletes the event, all its occurrences and reminders. */
    public void deleteEvent(EventInfo eventInfo) {
        resolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventInfo.getId()), null, null);
    }

    /**
     * Whether repeat rules are counted in the Persian calendar. The calendar provider expands
     * them in the Gregorian calendar, so they are written in it.
     */
    public boolean isPersian() {
        return false;
    }
}
