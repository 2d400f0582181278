/*
 * STAND-IN for Android's calendar provider (the system app behind CalendarContract,
 * authority "com.android.calendar"), which Robolectric does not have. It is registered by the
 * start command and the tests (TestHost.installCalendarProvider); the app's manifest does not
 * declare it. It keeps Calendars, Events, Reminders, Attendees, ExtendedProperties and
 * CalendarAlerts in SQLite, expands repeat rules (RFC 5545, through org.dmfs lib-recur) into
 * Instances for the asked window, and schedules the reminder broadcasts
 * (CalendarContract.ACTION_EVENT_REMINDER with content://com.android.calendar/<alarmTime>)
 * for the coming week, as the system provider does.
 */

package net.melsafen.stubs.calendar;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;

import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class CalendarProviderStub extends ContentProvider {

    private static final String CALENDARS = "account_name TEXT, account_type TEXT, _sync_id TEXT, dirty INTEGER DEFAULT 0, "
            + "name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_color_index TEXT, "
            + "calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0, "
            + "calendar_location TEXT, calendar_timezone TEXT, ownerAccount TEXT, isPrimary INTEGER, "
            + "canOrganizerRespond INTEGER DEFAULT 1, canModifyTimeZone INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0, "
            + "maxReminders INTEGER DEFAULT 5, allowedReminders TEXT, mutators TEXT, deleted INTEGER NOT NULL DEFAULT 0";

    private static final String EVENTS = "calendar_id INTEGER NOT NULL, title TEXT, description TEXT, eventLocation TEXT, "
            + "eventStatus INTEGER, selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, duration TEXT, "
            + "eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER DEFAULT 0, "
            + "availability INTEGER DEFAULT 0, eventColor INTEGER, eventColor_index TEXT, hasAlarm INTEGER NOT NULL DEFAULT 0, "
            + "hasExtendedProperties INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_sync_id TEXT, "
            + "original_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER, "
            + "hasAttendeeData INTEGER DEFAULT 0, guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanModify INTEGER DEFAULT 0, "
            + "guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT, customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT, "
            + "isOrganizer TEXT, _sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT, lastSynced INTEGER DEFAULT 0, "
            + "deleted INTEGER NOT NULL DEFAULT 0";

    /** Calendar columns that event and instance rows carry, as the system provider joins them. */
    private static final String CALENDAR_JOIN = "Calendars.account_name AS account_name, Calendars.account_type AS account_type, "
            + "calendar_displayName, calendar_color, calendar_access_level, visible, calendar_timezone, ownerAccount, "
            + "sync_events, maxReminders, allowedReminders, canOrganizerRespond, canModifyTimeZone";

    private static final String INSTANCE_COLUMNS = "begin, end, startDay, endDay, startMinute, endMinute";

    private static final long DAY = 86400000L;
    private static final long ALARM_WINDOW = 7 * DAY;

    private static final int CALENDARS_ALL = 1, CALENDARS_ID = 2, EVENTS_ALL = 3, EVENTS_ID = 4, ENTITIES_ALL = 5,
            ENTITIES_ID = 6, INSTANCES = 7, REMINDERS_ALL = 8, REMINDERS_ID = 9, ATTENDEES_ALL = 10, ATTENDEES_ID = 11,
            PROPERTIES_ALL = 12, PROPERTIES_ID = 13, ALERTS_ALL = 14, ALERTS_ID = 15, ALERTS_BY_INSTANCE = 16;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = CalendarContract.AUTHORITY;
        MATCHER.addURI(authority, "calendars", CALENDARS_ALL);
        MATCHER.addURI(authority, "calendars/#", CALENDARS_ID);
        MATCHER.addURI(authority, "events", EVENTS_ALL);
        MATCHER.addURI(authority, "events/#", EVENTS_ID);
        MATCHER.addURI(authority, "event_entities", ENTITIES_ALL);
        MATCHER.addURI(authority, "event_entities/#", ENTITIES_ID);
        // Only the instances/when/<begin>/<end> form is matched. The by-day and search forms of
        // Instances, which Android's calendar provider answers, fall through to table() in query
        // and throw "Unknown URL" here.
        MATCHER.addURI(authority, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(authority, "reminders", REMINDERS_ALL);
        MATCHER.addURI(authority, "reminders/#", REMINDERS_ID);
        MATCHER.addURI(authority, "attendees", ATTENDEES_ALL);
        MATCHER.addURI(authority, "attendees/#", ATTENDEES_ID);
        MATCHER.addURI(authority, "extendedproperties", PROPERTIES_ALL);
        MATCHER.addURI(authority, "extendedproperties/#", PROPERTIES_ID);
        MATCHER.addURI(authority, "calendar_alerts", ALERTS_ALL);
        MATCHER.addURI(authority, "calendar_alerts/by_instance", ALERTS_BY_INSTANCE);
        MATCHER.addURI(authority, "calendar_alerts/#", ALERTS_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar_provider_stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CALENDARS + ")");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENTS + ")");
                db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, "
                        + "begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, "
                        + "minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, "
                        + "attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER, "
                        + "attendeeStatus INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
                db.execSQL("CREATE TABLE ExtendedProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "event_id INTEGER NOT NULL, name TEXT, value TEXT)");
                db.execSQL("CREATE TABLE CalendarAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, "
                        + "begin INTEGER, end INTEGER, alarmTime INTEGER, creationTime INTEGER, receivedTime INTEGER DEFAULT 0, "
                        + "notifyTime INTEGER DEFAULT 0, state INTEGER, minutes INTEGER)");
                db.execSQL("CREATE VIEW view_events AS SELECT Events.*, " + CALENDAR_JOIN
                        + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id WHERE Events.deleted = 0");
                StringBuilder eventColumns = new StringBuilder();
                for (String definition : EVENTS.split(", ")) {
                    eventColumns.append("view_events.").append(definition.split(" ")[0]).append(", ");
                }
                db.execSQL("CREATE VIEW view_instances AS SELECT Instances._id AS _id, Instances.event_id AS event_id, "
                        + INSTANCE_COLUMNS + ", " + eventColumns + "view_events.account_name AS account_name, "
                        + "view_events.account_type AS account_type, calendar_displayName, calendar_color, "
                        + "calendar_access_level, visible, calendar_timezone, ownerAccount, sync_events"
                        + " FROM Instances JOIN view_events ON Instances.event_id = view_events._id");
                db.execSQL("CREATE VIEW view_alerts AS SELECT CalendarAlerts.*, title, description, eventLocation, allDay, "
                        + "calendar_id, eventTimezone, visible, ownerAccount FROM CalendarAlerts "
                        + "JOIN view_events ON CalendarAlerts.event_id = view_events._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Gives null for every URL in this stub, unlike Android's calendar provider, which answers
     * with a MIME type for its events, reminders, instances and other forms.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void enforce(String permission) {
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS_ALL:
            case CALENDARS_ID:
                return "Calendars";
            case EVENTS_ALL:
            case EVENTS_ID:
                return "Events";
            case REMINDERS_ALL:
            case REMINDERS_ID:
                return "Reminders";
            case ATTENDEES_ALL:
            case ATTENDEES_ID:
                return "Attendees";
            case PROPERTIES_ALL:
            case PROPERTIES_ID:
                return "ExtendedProperties";
            case ALERTS_ALL:
            case ALERTS_ID:
                return "CalendarAlerts";
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    private static boolean hasId(int match) {
        return match == CALENDARS_ID || match == EVENTS_ID || match == ENTITIES_ID || match == REMINDERS_ID
                || match == ATTENDEES_ID || match == PROPERTIES_ID || match == ALERTS_ID;
    }

    /** The selection narrowed to the id in the URL, for the "/#" forms. */
    private static String byId(Uri uri, int match, String column, String selection) {
        if (!hasId(match)) {
            return selection;
        }
        String where = column + " = ?";
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    /** The selection's arguments, led by the id in the URL for the "/#" forms. */
    private static String[] byIdArgs(Uri uri, int match, String[] args) {
        if (!hasId(match)) {
            return args;
        }
        List<String> all = new ArrayList<String>();
        all.add(String.valueOf(ContentUris.parseId(uri)));
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        return all.toArray(new String[all.size()]);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforce(Manifest.permission.READ_CALENDAR);
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        switch (match) {
            case EVENTS_ALL:
            case EVENTS_ID:
            case ENTITIES_ALL:
            case ENTITIES_ID:
                qb.setTables("view_events");
                break;
            case INSTANCES:
                List<String> path = uri.getPathSegments();
                long begin = Long.parseLong(path.get(2));
                long end = Long.parseLong(path.get(3));
                db.beginTransaction();
                try {
                    db.delete("Instances", null, null);
                    for (long[] instance : expand(db, begin, end, null)) {
                        db.insert("Instances", null, instanceValues(instance));
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                qb.setTables("view_instances");
                if (sortOrder == null) {
                    sortOrder = "begin ASC";
                }
                break;
            case ALERTS_BY_INSTANCE:
                qb.setTables("view_alerts");
                groupBy = "event_id, begin";
                break;
            case ALERTS_ALL:
            case ALERTS_ID:
                qb.setTables("view_alerts");
                break;
            default:
                qb.setTables(table(match));
        }
        Cursor cursor = qb.query(db, projection, byId(uri, match, "_id", selection), byIdArgs(uri, match, selectionArgs), groupBy, null, sortOrder);
        // Fills the window now, before another query replaces the expanded instances.
        cursor.getCount();
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Stores the row as given. Unlike Android's calendar provider, it sets no dirty flag when the
     * caller is not a sync adapter.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        int match = MATCHER.match(uri);
        String table = table(match);
        values = new ContentValues(values);
        if (match == CALENDARS_ALL) {
            // As on a device, only a sync adapter of the account creates calendars.
            if (!"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))
                    || uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME) == null
                    || uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE) == null) {
                throw new IllegalArgumentException("Calendars are added by a sync adapter with its account");
            }
            values.put("account_name", uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME));
            values.put("account_type", uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE));
        } else if (match == EVENTS_ALL) {
            validateEvent(values);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(table, null, values);
        if (match == REMINDERS_ALL) {
            db.execSQL("UPDATE Events SET hasAlarm = 1 WHERE _id = ?", new Object[]{values.getAsLong("event_id")});
        }
        changed(uri, match);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /** The checks the system provider makes before it stores an event. */
    private static void validateEvent(ContentValues values) {
        if (values.getAsLong("calendar_id") == null) {
            throw new IllegalArgumentException("calendar_id is required");
        }
        if (values.getAsLong("dtstart") == null) {
            throw new IllegalArgumentException("DTSTART cannot be empty.");
        }
        if (values.getAsString("eventTimezone") == null) {
            throw new IllegalArgumentException("EVENT_TIMEZONE is required");
        }
        boolean hasEnd = values.getAsLong("dtend") != null;
        boolean hasDuration = values.getAsString("duration") != null;
        if (hasEnd && hasDuration) {
            throw new IllegalArgumentException("Cannot have both DTEND and DURATION in an event");
        }
        if (!hasEnd && !hasDuration) {
            throw new IllegalArgumentException("DTEND and DURATION cannot both be null for an event.");
        }
    }

    /**
     * Writes the values with no event checks and sets no dirty flag. Android's calendar provider
     * instead marks an event that an app (not a sync adapter) changes as dirty, so its sync
     * adapter picks it up.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().update(table(match), values, byId(uri, match, "_id", selection),
                byIdArgs(uri, match, selectionArgs));
        changed(uri, match);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        int match = MATCHER.match(uri);
        String table = table(match);
        String where = byId(uri, match, "_id", selection);
        selectionArgs = byIdArgs(uri, match, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (match == EVENTS_ALL || match == EVENTS_ID || match == CALENDARS_ALL || match == CALENDARS_ID) {
                String events = match == EVENTS_ALL || match == EVENTS_ID
                        ? "SELECT _id FROM Events" + (where == null ? "" : " WHERE " + where)
                        : "SELECT _id FROM Events WHERE calendar_id IN (SELECT _id FROM Calendars"
                        + (where == null ? "" : " WHERE " + where) + ")";
                for (String child : new String[]{"Reminders", "Attendees", "ExtendedProperties", "CalendarAlerts"}) {
                    db.delete(child, "event_id IN (" + events + ")", selectionArgs);
                }
                if (match == CALENDARS_ALL || match == CALENDARS_ID) {
                    db.delete("Events", "_id IN (" + events + ")", selectionArgs);
                }
            }
            // Rows are always removed here. For a caller that is not a sync adapter, Android's
            // calendar provider instead marks an event that has a _sync_id as deleted and dirty,
            // leaving its removal to the sync adapter.
            int count = db.delete(table, where, selectionArgs);
            if (match == REMINDERS_ALL || match == REMINDERS_ID) {
                db.execSQL("UPDATE Events SET hasAlarm = 0 WHERE _id NOT IN (SELECT event_id FROM Reminders)");
            }
            db.setTransactionSuccessful();
            changed(uri, match);
            return count;
        } finally {
            db.endTransaction();
        }
    }

    private void changed(Uri uri, int match) {
        if (match != ATTENDEES_ALL && match != ATTENDEES_ID && match != PROPERTIES_ALL && match != PROPERTIES_ID) {
            scheduleAlarms();
        }
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }

    /**
     * Every occurrence of the stored events that overlaps [begin, end], as {eventId, begin, end,
     * allDay}. A repeating event is expanded from its rule in its own time zone (UTC for all-day
     * events).
     */
    private static List<long[]> expand(SQLiteDatabase db, long begin, long end, Long eventId) {
        List<long[]> result = new ArrayList<long[]>();
        // Only rrule shapes the occurrences: rdate, exrule and exdate are never read, and an
        // exception event linked by original_id is just one more event. Android's calendar
        // provider adds RDATE dates, drops EXDATE and EXRULE ones, and lets an exception replace
        // the occurrence it changes.
        Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, allDay, rrule, eventTimezone FROM Events "
                + "WHERE deleted = 0 AND dtstart <= ?" + (eventId == null ? "" : " AND _id = ?"),
                eventId == null ? new String[]{String.valueOf(end)} : new String[]{String.valueOf(end), String.valueOf(eventId)});
        try {
            while (c.moveToNext()) {
                long start = c.getLong(1);
                long length = c.isNull(2) ? parseDuration(c.getString(3)) : c.getLong(2) - start;
                long allDay = c.getInt(4);
                if (c.isNull(5)) {
                    if (start + length >= begin) {
                        result.add(new long[]{c.getLong(0), start, start + length, allDay});
                    }
                    continue;
                }
                TimeZone zone = allDay == 1 || c.isNull(6) ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(c.getString(6));
                try {
                    RecurrenceRuleIterator it = new RecurrenceRule(c.getString(5), RecurrenceRule.RfcMode.RFC5545_LAX)
                            .iterator(start, zone);
                    it.fastForward(begin - length);
                    while (it.hasNext()) {
                        long occurrence = it.nextMillis();
                        if (occurrence > end) {
                            break;
                        }
                        if (occurrence + length >= begin) {
                            result.add(new long[]{c.getLong(0), occurrence, occurrence + length, allDay});
                        }
                    }
                } catch (Exception e) {
                    // An unreadable rule gives the event no occurrences, as on a device.
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** Reads an RFC 5545 duration such as "P1D", "PT1H30M" or "P5400S" into milliseconds. */
    private static long parseDuration(String duration) {
        if (duration == null) {
            return 0;
        }
        long total = 0;
        long number = 0;
        int sign = 1;
        for (char ch : duration.toCharArray()) {
            if (ch == '-') {
                sign = -1;
            } else if (Character.isDigit(ch)) {
                number = number * 10 + (ch - '0');
            } else {
                long unit = ch == 'W' ? 7 * DAY : ch == 'D' ? DAY : ch == 'H' ? 3600000L : ch == 'M' ? 60000L : ch == 'S' ? 1000L : 0;
                total += number * unit;
                number = 0;
            }
        }
        return sign * total;
    }

    private static ContentValues instanceValues(long[] instance) {
        // All-day occurrences are counted in UTC days, the others in the device's zone.
        TimeZone zone = instance[3] == 1 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        long begin = instance[1];
        long end = Math.max(begin, instance[2] - (instance[2] > begin ? 1 : 0));
        ContentValues cv = new ContentValues();
        cv.put("event_id", instance[0]);
        cv.put("begin", begin);
        cv.put("end", instance[2]);
        cv.put("startDay", julianDay(begin, zone));
        cv.put("endDay", julianDay(end, zone));
        cv.put("startMinute", minuteOfDay(begin, zone));
        cv.put("endMinute", minuteOfDay(instance[2], zone));
        return cv;
    }

    private static int julianDay(long millis, TimeZone zone) {
        return (int) Math.floorDiv(millis + zone.getOffset(millis), DAY) + 2440588;
    }

    private static int minuteOfDay(long millis, TimeZone zone) {
        return (int) (Math.floorMod(millis + zone.getOffset(millis), DAY) / 60000L);
    }

    /**
     * Adds an alert for each reminder whose time falls in the coming week and sets its alarm,
     * which broadcasts ACTION_EVENT_REMINDER with content://com.android.calendar/<alarmTime>.
     */
    private void scheduleAlarms() {
        Context context = getContext();
        long now = System.currentTimeMillis();
        SQLiteDatabase db = helper.getWritableDatabase();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Cursor reminders = db.rawQuery("SELECT DISTINCT event_id, minutes FROM Reminders", null);
        try {
            while (reminders.moveToNext()) {
                long minutes = reminders.getLong(1);
                for (long[] instance : expand(db, now, now + ALARM_WINDOW + minutes * 60000L, reminders.getLong(0))) {
                    long alarmTime = instance[1] - minutes * 60000L;
                    if (alarmTime < now || alarmTime > now + ALARM_WINDOW) {
                        continue;
                    }
                    String[] args = {String.valueOf(instance[0]), String.valueOf(instance[1]), String.valueOf(alarmTime)};
                    Cursor existing = db.rawQuery("SELECT _id FROM CalendarAlerts WHERE event_id = ? AND begin = ? AND alarmTime = ?", args);
                    boolean known = existing.moveToFirst();
                    existing.close();
                    if (known) {
                        continue;
                    }
                    ContentValues alert = new ContentValues();
                    alert.put("event_id", instance[0]);
                    alert.put("begin", instance[1]);
                    alert.put("end", instance[2]);
                    alert.put("alarmTime", alarmTime);
                    alert.put("creationTime", now);
                    alert.put("state", CalendarContract.CalendarAlerts.STATE_SCHEDULED);
                    alert.put("minutes", minutes);
                    db.insert("CalendarAlerts", null, alert);
                    Intent intent = new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                            Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + alarmTime));
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            }
        } finally {
            reminders.close();
        }
    }
}
