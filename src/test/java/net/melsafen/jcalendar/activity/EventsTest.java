/*
 * Drives the event screens under Robolectric against the calendar provider set up by
 * TestHost.installCalendarProvider. The add form writes an event, its repeat rule and its
 * reminder. The view screen shows a stored record and shares, edits or deletes it. The map picker
 * returns a tapped point with its geocoded address. setUp finds the app's calendar and the base
 * Monday. Most tests fill the form with addForm, save it, and read the outcome from the provider
 * or through CalendarRepository.getEvents via eventsOn. Geocoder is replaced per test by a
 * Robolectric shadow, and the main looper is idled by hand so posted work runs before each
 * assertion.
 */
package net.melsafen.jcalendar.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.adapter.SpinnerItem;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.CalendarInfo;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.view.CustomTimeStampInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * One day in milliseconds; eventsOn uses it to span a whole day and the tests use it to step
     * from the Monday to later days.
     */
    private static final long DAY = 86400000L;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Both are set afresh in setUp for every test; repeatRulesTakeTheLocalDayOfTheStart also
     * reassigns monday after changing the default zone.
     */
    private long appCalendar, monday;

    @Before
    public void setUp() {
        // The provider must be installed before the repository is initialised and queried.
        TestHost.installCalendarProvider();
        CalendarRepository.getInstance(RuntimeEnvironment.getApplication()).init(RuntimeEnvironment.getApplication());
        // moveToFirst is not checked, so if no calendar has this account type, getLong throws and
        // every test fails in setup.
        Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"}, "account_type = ?",
                new String[]{"JCALENDAR"}, null); // the app's own calendar, whose events can be edited
        c.moveToFirst();
        appCalendar = c.getLong(0);
        c.close();
        // Computed in the current default zone, so a test that changes the zone must call
        // localMonday again.
        monday = localMonday();
    }

    /** Midnight of Monday 2030-05-06 in the default zone. */
    private static long localMonday() {
        Calendar day = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond that getInstance filled from the
        // current time, so the result is exactly local midnight.
        day.clear();
        day.set(2030, Calendar.MAY, 6);
        return day.getTimeInMillis();
    }

    private static void idle() {
        // Runs every task already queued on the main looper, such as work an activity posts during
        // setup or after a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The add form filled in for the app's calendar, starting on the Monday at 10:00. */
    private Activity addForm(int reminder, int repeat) {
        // The intent passes 09:00 on the Monday, yet the first test expects the saved start at
        // 10:00 with a duration of P3600S, so the form derives its times from this date rather
        // than copying it; startAfterEndSavesNothing relies on that end being before 14:00.
        Activity a = Robolectric.buildActivity(EventAddActivity.class,
                new Intent().putExtra("date", monday + 9 * 3600000L)).setup().get();
        idle();
        ((TextView) a.findViewById(R.id.title_input)).setText("جلسه");
        ((TextView) a.findViewById(R.id.description_input)).setText("شرح");
        ((TextView) a.findViewById(R.id.location_input)).setText("تهران");
        Spinner calendars = a.findViewById(R.id.calendar_spinner);
        // Each spinner item wraps a CalendarInfo; the item whose id equals appCalendar is
        // selected, and if none matches, the spinner keeps its default selection.
        for (int i = 0; i < calendars.getCount(); i++)
            if (((CalendarInfo) ((SpinnerItem) calendars.getItemAtPosition(i)).value).getId() == appCalendar)
                calendars.setSelection(i);
        ((Spinner) a.findViewById(R.id.alarm_spinner)).setSelection(reminder);
        ((Spinner) a.findViewById(R.id.repeat_spinner)).setSelection(repeat);
        return a;
    }

    private List<EventRecord> eventsOn(long dayStart) {
        // The range runs from dayStart to dayStart + DAY - 1, so it covers exactly one day with
        // both ends inclusive, and only the app's calendar is asked for.
        return CalendarRepository.getInstance(RuntimeEnvironment.getApplication())
                .getEvents(dayStart, dayStart + DAY - 1, new Long[]{appCalendar}, true);
    }

    private int eventCount() {
        // Counts rows across every calendar with no filter, so it also sees any event a test did
        // not mean to keep.
        Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void addedEventIsInTheProviderWithItsReminderAndShowsOnItsWeekdays() {
        Activity a = addForm(3, 3); // 10 minutes before, weekly
        a.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("جلسه", c.getString(c.getColumnIndex("title")));
        // The intent gave 09:00, but the stored start must be 10:00 on the Monday.
        assertEquals(monday + 10 * 3600000L, c.getLong(c.getColumnIndex("dtstart")));
        String rrule = c.getString(c.getColumnIndex("rrule"));
        // BYDAY=MO must be a whole part of the rule, followed by ";" or ending it; a list such as
        // BYDAY=MO,TU does not pass.
        assertTrue(rrule.contains("FREQ=WEEKLY") && (rrule.contains("BYDAY=MO;") || rrule.endsWith("BYDAY=MO")));
        // P3600S is a duration of one hour, so the stored end of the event is 11:00.
        assertEquals("P3600S", c.getString(c.getColumnIndex("duration")));
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        assertEquals(10, (int) CalendarRepository.getInstance(a).getReminders(id).get(0).getMinutes());
        // Seven days later is the next Monday, so the weekly rule yields an instance there; the
        // day after that, a Tuesday, must have none.
        assertEquals(1, eventsOn(monday + 7 * DAY).size());
        assertEquals(0, eventsOn(monday + 8 * DAY).size());
    }

    @Test
    public void startAfterEndSavesNothing() {
        Activity a = addForm(0, 0);
        ((CustomTimeStampInput) a.findViewById(R.id.start_time_input)).setDate(new Date(monday + 14 * 3600000L));
        a.findViewById(R.id.save_button).performClick();
        // The form stays open and no result is set, so the user can correct the times.
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.start_after_end), ShadowToast.getTextOfLatestToast());
        assertEquals(0, eventCount());
    }

    private Activity view(EventRecord record) {
        Activity a = Robolectric.buildActivity(EventViewActivity.class, new Intent().putExtra("event", record)).setup().get();
        idle();
        return a;
    }

    private Activity viewAdded() {
        // Saves a weekly event with a 10-minute reminder and opens its first instance on the
        // Monday in the view screen.
        addForm(3, 3).findViewById(R.id.save_button).performClick();
        return view(eventsOn(monday).get(0));
    }

    @Test
    public void viewShowsTheEventAndShareCarriesItsText() {
        Activity a = viewAdded();
        assertEquals("جلسه", text(a, R.id.title));
        assertEquals("تهران", text(a, R.id.place));
        assertEquals("شرح", text(a, R.id.description));
        // The reminder text uses Persian digits, so 10 minutes appears as ۱۰.
        assertTrue(text(a, R.id.reminder).contains("۱۰"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.alarm).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.recurring).getVisibility());
        a.findViewById(R.id.event_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text begins with the title on its own line, has the description on a line of
        // its own, and ends with the place.
        assertTrue(shared.startsWith("جلسه\n") && shared.contains("\nشرح") && shared.endsWith("تهران"));
    }

    @Test
    public void editReplacesTheEventAndDeleteRemovesIt() {
        Activity v = viewAdded();
        v.findViewById(R.id.bt_edit).performClick();
        // The intent that the view screen starts for editing is reused to build the form, so the
        // form is filled only from what the view passes along.
        Activity a = Robolectric.buildActivity(EventAddActivity.class, shadowOf(v).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("جلسه", text(a, R.id.title_input));
        // Position 3 of both spinners is restored: the 10-minute reminder and the weekly repeat
        // that viewAdded saved.
        assertEquals(3, ((Spinner) a.findViewById(R.id.alarm_spinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) a.findViewById(R.id.repeat_spinner)).getSelectedItemPosition());
        CustomTimeStampInput start = a.findViewById(R.id.start_time_input);
        start.setDate(new Date(monday + 14 * 3600000L)); // refused: the event must stay
        a.findViewById(R.id.save_button).performClick();
        // The refused save must leave the stored event untouched, not remove it.
        assertEquals(1, eventCount());
        start.setDate(new Date(monday + 10 * 3600000L));
        ((TextView) a.findViewById(R.id.title_input)).setText("دیدار");
        a.findViewById(R.id.save_button).performClick();
        List<EventRecord> records = eventsOn(monday);
        // Exactly one record after a valid edit, so editing replaces the event instead of adding a
        // second one.
        assertEquals(1, records.size());
        assertEquals("دیدار", records.get(0).getEvent().getTitle());

        Activity d = view(records.get(0));
        d.findViewById(R.id.bt_delete).performClick();
        idle();
        // button1 is the dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(0, eventCount());
    }

    @Test
    public void editKeepsAWeeklyOrMonthlyRuleThatNamesNoDay() {
        // Neither rule names a day, so the form has to supply one when it saves.
        String[] rules = {"FREQ=WEEKLY", "FREQ=MONTHLY"};
        for (int i = 0; i < 2; i++) {
            // i = 0 puts the event on the Monday and i = 1 on the Tuesday.
            long day = monday + i * DAY;
            ContentValues cv = new ContentValues();
            cv.put(CalendarContract.Events.RRULE, rules[i]);
            resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                    TestHost.addEvent(appCalendar, "جلسه", day + 36000000L, day + 39600000L, false)), cv, null, null);
            Activity a = Robolectric.buildActivity(EventAddActivity.class,
                    new Intent().putExtra("event", eventsOn(day).get(0))).setup().get();
            idle();
            // Weekly opens as repeat position 3 and monthly as position 5, the same positions
            // addForm uses for weekly and for monthly on the day of the month.
            assertEquals(3 + 2 * i, ((Spinner) a.findViewById(R.id.repeat_spinner)).getSelectedItemPosition());
            a.findViewById(R.id.save_button).performClick();
            // The saved rule still begins with the original rule followed by ";", so the save
            // keeps it and appends further parts after it.
            assertTrue(eventsOn(day).get(0).getEvent().getRrule().startsWith(rules[i] + ";"));
        }
    }

    /** Saves the form and returns the stored rule, "@" and the UTC day of month of its start. */
    private String savedRule(Activity form) {
        // After the click, the single stored event is read; every event is deleted before
        // returning, so each call sees only its own.
        form.findViewById(R.id.save_button).performClick();
        Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{"rrule", "dtstart"}, null, null, null);
        c.moveToFirst();
        // The day of month is read in UTC, the zone the stored start is checked against.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(c.getLong(1));
        String rule = c.getString(0) + "@" + utc.get(Calendar.DAY_OF_MONTH);
        c.close();
        resolver.delete(CalendarContract.Events.CONTENT_URI, null, null);
        return rule;
    }

    @Test
    public void repeatRulesTakeTheLocalDayOfTheStart() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Asia/Tehran is ahead of UTC, so 00:30 on Monday local time is still Sunday in UTC.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
            monday = localMonday();
            Activity a = addForm(0, 3); // weekly, timed at 00:30, which is Sunday in UTC
            ((CustomTimeStampInput) a.findViewById(R.id.start_time_input)).setDate(new Date(monday + 1800000L));
            // BYDAY=MO shows that the rule is built from the local weekday of the start and not
            // from the UTC one.
            assertTrue(savedRule(a).contains("BYDAY=MO@"));

            // New York is behind UTC, and the all-day flag makes the stored start a UTC date.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            monday = localMonday();
            a = addForm(0, 5); // monthly on the day of the month, all day
            ((CheckBox) a.findViewById(R.id.all_day_check)).setChecked(true);
            String rule = savedRule(a);
            // Both the rule's BYMONTHDAY and the UTC day of the stored start must be 6, the local
            // day chosen in the form.
            assertTrue(rule, rule.endsWith("BYMONTHDAY=6@6")); // stored on its own day
        } finally {
            // The default zone is global to the JVM, so it is restored even if an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void viewAddsOneMapAfterAResume() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        addForm(0, 0).findViewById(R.id.save_button).performClick();
        EventRecord record = eventsOn(monday).get(0);
        // The coordinates are set only on the record passed in the intent; the stored event keeps
        // none.
        record.getEvent().setLatitude(35.7);
        record.getEvent().setLongitude(51.4);
        ActivityController<EventViewActivity> c = Robolectric.buildActivity(EventViewActivity.class,
                new Intent().putExtra("event", record)).setup();
        idle();
        // A pause and resume after setup must not add a second map holder to the container.
        c.pause().resume();
        idle();
        ViewGroup container = c.get().findViewById(R.id.mapContainer);
        int holders = 0;
        for (int i = 0; i < container.getChildCount(); i++)
            holders += container.getChildAt(i).getId() == R.id.mapHolder ? 1 : 0;
        assertEquals(1, holders);
    }

    private static void tap(View map, float x, float y) {
        // A down and an up at the same point, with times and meta state 0, so the map treats the
        // pair as a single tap at (x, y).
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The device's geocoder: one address for any point. */
    @Implements(Geocoder.class)
    public static class GeocoderHost {
        /**
         * Ignores the point and maxResults and always returns the same single address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(new Locale("fa", "IR"));
            address.setCountryName("ایران");
            address.setAdminArea("تهران");
            address.setLocality("تهران");
            address.setFeatureName("میدان آزادی");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderHost.class)
    public void mapPickerReturnsTheTappedPointAndItsAddress() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FragmentActivity a = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        idle();
        View map = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The centre of the map view is the camera's target; with no point in the intent, that
        // target is the default latitude and longitude from resources that are asserted below.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f); // the camera's target
        // Polls for up to 200 rounds of 10 ms, about 2 s, idling the looper each round so the
        // result posted from the lookup thread can show the OK button.
        for (int i = 0; i < 200 && a.findViewById(R.id.btnOK).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10); // the address is looked up on a thread of its own
            idle();
        }
        a.findViewById(R.id.btnOK).performClick();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Double.parseDouble(a.getString(R.string.default_latitude)), result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(Double.parseDouble(a.getString(R.string.default_longitude)), result.getDoubleExtra("lng", 0), 1e-9);
        // The address is joined from country, admin area, locality and feature name with ", "
        // between them.
        assertEquals("ایران, تهران, تهران, میدان آزادی", result.getStringExtra("address"));
    }

    /** A geocoder whose first lookup answers only when released; the point's latitude is its address. */
    @Implements(Geocoder.class)
    public static class SlowFirstGeocoder {
        /**
         * Static because the shadow is created by Robolectric and not by the test; the test resets
         * all three before each launch.
         */
        static CountDownLatch first, release;
        /**
         * Records the thread of each lookup in call order; the test reads it from its own thread
         * while lookups add to it, so a CopyOnWriteArrayList is used.
         */
        static List<Thread> lookups;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
            lookups.add(Thread.currentThread());
            // Only the first lookup blocks; it signals first, then waits up to 5 s for release
            // before answering.
            if (lookups.size() == 1) {
                first.countDown();
                release.await(5, TimeUnit.SECONDS);
            }
            Address address = new Address(Locale.US);
            // The feature name is the latitude as text, so an address can be matched to the point
            // it was looked up for.
            address.setFeatureName(String.valueOf(latitude));
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = SlowFirstGeocoder.class)
    public void mapPickerKeepsTheAddressOfTheLastTap() throws Exception {
        SlowFirstGeocoder.first = new CountDownLatch(1);
        SlowFirstGeocoder.release = new CountDownLatch(1);
        SlowFirstGeocoder.lookups = new CopyOnWriteArrayList<Thread>();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FragmentActivity a = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        idle();
        View map = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        // Waits until the first lookup has started and is blocked.
        assertTrue(SlowFirstGeocoder.first.await(5, TimeUnit.SECONDS));
        // The second tap is at a quarter of the height, a different point from the first and so a
        // different latitude.
        tap(map, map.getWidth() / 2f, map.getHeight() / 4f);
        while (SlowFirstGeocoder.lookups.size() < 2)
            Thread.sleep(10);
        // The second lookup is allowed to finish while the first is still blocked, so its answer
        // comes back first.
        SlowFirstGeocoder.lookups.get(1).join(); // the second lookup ends first
        SlowFirstGeocoder.release.countDown();
        SlowFirstGeocoder.lookups.get(0).join();
        // After both lookup threads end, idling delivers their posted results in the order they
        // were posted.
        idle();
        a.findViewById(R.id.btnOK).performClick();
        Intent result = shadowOf(a).getResultIntent();
        // The returned address must end with the returned latitude, so the late answer for the
        // first tap did not replace the address of the last tap.
        assertTrue(result.getStringExtra("address").endsWith(String.valueOf(result.getDoubleExtra("lat", 0))));
    }

    @Test
    public void mapPickerShowsAPresetPointAndReleasesLocationUpdatesAtTheEnd() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapViewActivity> c = Robolectric.buildActivity(MapViewActivity.class,
                new Intent().putExtra("lat", 35.7).putExtra("lng", 51.4)).setup();
        idle();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Exactly one GPS location request is active while the picker is showing a preset point.
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size()); // no fix yet
        c.get().findViewById(R.id.btnOK).performClick();
        assertEquals(35.7, shadowOf(c.get()).getResultIntent().getDoubleExtra("lat", 0), 1e-9);
        // Destroying the activity must remove every GPS request it registered.
        c.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
