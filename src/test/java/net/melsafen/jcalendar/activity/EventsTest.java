package net.melsafen.jcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
    private long appCalendar;
    private long day;

    @Before
    public void setUp() {
        TestHost.installCalendarProvider();
        CalendarRepository.getInstance(RuntimeEnvironment.getApplication()).init(RuntimeEnvironment.getApplication());
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{"_id"}, "account_type = ?", new String[]{"JCALENDAR"}, null);
        cursor.moveToFirst();
        appCalendar = cursor.getLong(0); // the app's own calendar, the one whose events can be edited
        cursor.close();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.MAY, 6, 9, 0); // a Monday
        day = c.getTimeInMillis();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity addForm(String title, int reminder, int repeat) {
        Activity a = Robolectric.buildActivity(EventAddActivity.class, new Intent().putExtra("date", day)).setup().get();
        idle();
        ((TextView) a.findViewById(R.id.title_input)).setText(title);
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

    private Cursor events() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                null, null, null, null);
    }

    private int eventCount() {
        Cursor c = events();
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void addedEventIsInTheProviderWithItsReminderAndShowsOnItsWeekdays() {
        Activity a = addForm("جلسه", 3, 3); // 10 minutes before, weekly
        long start = ((CustomTimeStampInput) a.findViewById(R.id.start_time_input)).getDate().getTime();
        a.findViewById(R.id.save_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Cursor c = events();
        assertTrue(c.moveToFirst());
        assertEquals("جلسه", c.getString(c.getColumnIndex("title")));
        assertEquals(start, c.getLong(c.getColumnIndex("dtstart")));
        assertTrue(c.getString(c.getColumnIndex("rrule")).contains("FREQ=WEEKLY"));
        assertTrue(c.getString(c.getColumnIndex("rrule")).contains("BYDAY=MO"));
        assertEquals("P3600S", c.getString(c.getColumnIndex("duration")));
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        assertEquals(10, (int) CalendarRepository.getInstance(a).getReminders(id).get(0).getMinutes());
        assertEquals(1, eventsOn(day + 7 * DAY - 9 * 3600000L).size());
        assertEquals(0, eventsOn(day + 8 * DAY - 9 * 3600000L).size());
    }

    @Test
    public void startAfterEndSavesNothing() {
        Activity a = addForm("جلسه", 0, 0);
        ((CustomTimeStampInput) a.findViewById(R.id.start_time_input)).setDate(new Date(day + 5 * 3600000L));
        a.findViewById(R.id.save_button).performClick();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.start_after_end), ShadowToast.getTextOfLatestToast());
        assertEquals(0, eventCount());
    }

    private Activity view() {
        addForm("جلسه", 3, 0).findViewById(R.id.save_button).performClick();
        EventRecord record = eventsOn(day - 9 * 3600000L).get(0);
        Activity a = Robolectric.buildActivity(EventViewActivity.class, new Intent().putExtra("event", record)).setup().get();
        idle();
        return a;
    }

    @Test
    public void viewShowsTheEventAndShareCarriesItsText() {
        Activity a = view();
        assertEquals("جلسه", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals("تهران", ((TextView) a.findViewById(R.id.place)).getText().toString());
        assertEquals("شرح", ((TextView) a.findViewById(R.id.description)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.reminder)).getText().toString().contains("۱۰"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.alarm).getVisibility());
        a.findViewById(R.id.event_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("جلسه\n") && text.contains("\nشرح") && text.endsWith("تهران"));
    }

    @Test
    public void editReplacesTheEventAndDeleteRemovesIt() {
        Activity v = view();
        v.findViewById(R.id.bt_edit).performClick();
        Intent edit = shadowOf(v).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(EventAddActivity.class, edit).setup().get();
        idle();
        TextView title = a.findViewById(R.id.title_input);
        assertEquals("جلسه", title.getText().toString());
        assertEquals(3, ((Spinner) a.findViewById(R.id.alarm_spinner)).getSelectedItemPosition());
        title.setText("دیدار");
        a.findViewById(R.id.save_button).performClick();
        List<EventRecord> records = eventsOn(day - 9 * 3600000L);
        assertEquals(1, records.size());
        assertEquals("دیدار", records.get(0).getEvent().getTitle());

        Activity d = Robolectric.buildActivity(EventViewActivity.class, new Intent().putExtra("event", records.get(0)))
                .setup().get();
        idle();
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
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 200 && a.findViewById(R.id.btnOK).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        a.findViewById(R.id.btnOK).performClick();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Double.parseDouble(a.getString(R.string.default_latitude)), result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(Double.parseDouble(a.getString(R.string.default_longitude)), result.getDoubleExtra("lng", 0), 1e-9);
        assertEquals("ایران, تهران, تهران, میدان آزادی", result.getStringExtra("address"));
    }
}
