package net.melsafen.jcalendar.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static final long DAY = 86400000L;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private long appCalendar, monday;

    @Before
    public void setUp() {
        TestHost.installCalendarProvider();
        CalendarRepository.getInstance(RuntimeEnvironment.getApplication()).init(RuntimeEnvironment.getApplication());
        Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"}, "account_type = ?",
                new String[]{"JCALENDAR"}, null); // the app's own calendar, whose events can be edited
        c.moveToFirst();
        appCalendar = c.getLong(0);
        c.close();
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2030, Calendar.MAY, 6); // a Monday
        monday = day.getTimeInMillis();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The add form filled in for the app's calendar, starting on the Monday at 10:00. */
    private Activity addForm(int reminder, int repeat) {
        Activity a = Robolectric.buildActivity(EventAddActivity.class,
                new Intent().putExtra("date", monday + 9 * 3600000L)).setup().get();
        idle();
        ((TextView) a.findViewById(R.id.title_input)).setText("جلسه");
        ((TextView) a.findViewById(R.id.description_input)).setText("شرح");
        ((TextView) a.findViewById(R.id.location_input)).setText("تهران");
        Spinner calendars = a.findViewById(R.id.calendar_spinner);
        for (int i = 0; i < calendars.getCount(); i++)
            if (((CalendarInfo) ((SpinnerItem) calendars.getItemAtPosition(i)).value).getId() == appCalendar)
                calendars.setSelection(i);
        ((Spinner) a.findViewById(R.id.alarm_spinner)).setSelection(reminder);
        ((Spinner) a.findViewById(R.id.repeat_spinner)).setSelection(repeat);
        return a;
    }

    private List<EventRecord> eventsOn(long dayStart) {
        return CalendarRepository.getInstance(RuntimeEnvironment.getApplication())
                .getEvents(dayStart, dayStart + DAY - 1, new Long[]{appCalendar}, true);
    }

    private int eventCount() {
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
        assertEquals(monday + 10 * 3600000L, c.getLong(c.getColumnIndex("dtstart")));
        String rrule = c.getString(c.getColumnIndex("rrule"));
        assertTrue(rrule.contains("FREQ=WEEKLY") && (rrule.contains("BYDAY=MO;") || rrule.endsWith("BYDAY=MO")));
        assertEquals("P3600S", c.getString(c.getColumnIndex("duration")));
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        assertEquals(10, (int) CalendarRepository.getInstance(a).getReminders(id).get(0).getMinutes());
        assertEquals(1, eventsOn(monday + 7 * DAY).size());
        assertEquals(0, eventsOn(monday + 8 * DAY).size());
    }

    @Test
    public void startAfterEndSavesNothing() {
        Activity a = addForm(0, 0);
        ((CustomTimeStampInput) a.findViewById(R.id.start_time_input)).setDate(new Date(monday + 14 * 3600000L));
        a.findViewById(R.id.save_button).performClick();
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
        addForm(3, 3).findViewById(R.id.save_button).performClick();
        return view(eventsOn(monday).get(0));
    }

    @Test
    public void viewShowsTheEventAndShareCarriesItsText() {
        Activity a = viewAdded();
        assertEquals("جلسه", text(a, R.id.title));
        assertEquals("تهران", text(a, R.id.place));
        assertEquals("شرح", text(a, R.id.description));
        assertTrue(text(a, R.id.reminder).contains("۱۰"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.alarm).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.recurring).getVisibility());
        a.findViewById(R.id.event_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("جلسه\n") && shared.contains("\nشرح") && shared.endsWith("تهران"));
    }

    @Test
    public void editReplacesTheEventAndDeleteRemovesIt() {
        Activity v = viewAdded();
        v.findViewById(R.id.bt_edit).performClick();
        Activity a = Robolectric.buildActivity(EventAddActivity.class, shadowOf(v).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("جلسه", text(a, R.id.title_input));
        assertEquals(3, ((Spinner) a.findViewById(R.id.alarm_spinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) a.findViewById(R.id.repeat_spinner)).getSelectedItemPosition());
        ((TextView) a.findViewById(R.id.title_input)).setText("دیدار");
        a.findViewById(R.id.save_button).performClick();
        List<EventRecord> records = eventsOn(monday);
        assertEquals(1, records.size());
        assertEquals("دیدار", records.get(0).getEvent().getTitle());

        Activity d = view(records.get(0));
        d.findViewById(R.id.bt_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(0, eventCount());
    }

    /** The device's geocoder: one address for any point. */
    @Implements(Geocoder.class)
    public static class GeocoderHost {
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
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f; // the camera's target
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 200 && a.findViewById(R.id.btnOK).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10); // the address is looked up on a thread of its own
            idle();
        }
        a.findViewById(R.id.btnOK).performClick();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Double.parseDouble(a.getString(R.string.default_latitude)), result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(Double.parseDouble(a.getString(R.string.default_longitude)), result.getDoubleExtra("lng", 0), 1e-9);
        assertEquals("ایران, تهران, تهران, میدان آزادی", result.getStringExtra("address"));
    }
}
