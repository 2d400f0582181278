/*
 * Opens AgendaActivity on a chosen day, with events in the calendar set up by TestHost, and checks
 * the rows in linPlaceholder: month headers, dividers and one AgendaDayView per day that has
 * events. events must run before open, because open reads the day it stores. Scrolling to the
 * bottom appends later days, and prepend reaches the top again to load earlier ones; after each
 * move, scroll advances the main looper 100 ms so the loads run. Tests that switch the default
 * zone restore it in finally.
 */
package net.melsafen.jcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.view.AgendaDayView;
import net.melsafen.jcalendar.view.MonthDividerView;
import net.melsafen.jcalendar.view.MonthHeaderView;
import net.melsafen.time.PersianDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {
    private static final long DAY = 86400000L;

    /**
     * cal is the calendar id and day the local midnight of the chosen day; events sets both, and
     * open and the assertions read them.
     */
    private long cal, day;

    /** Adds an event on every other day of the 20 from the day, and one on each extra day. */
    private void events(int year, int month, int date, long... extra) {
        cal = TestHost.installCalendarProvider();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, date);
        day = c.getTimeInMillis();
        // Ten events, each from 10:00 to 11:00 on days 0, 2, and so on up to 18; offsets are in
        // milliseconds from local midnight.
        for (int i = 0; i < 20; i += 2) TestHost.addEvent(cal, "جلسه " + i, day + i * DAY + 10 * 3600000, day + i * DAY + 11 * 3600000, false);
        // Extra events run from 09:00 to 10:00 on the given day offsets, which may be negative to
        // place them before the day.
        for (long e : extra) TestHost.addEvent(cal, "سفر", day + e * DAY + 9 * 3600000, day + e * DAY + 10 * 3600000, false);
    }

    /** Opens the agenda on the day. */
    private AgendaActivity open() {
        // The date extra is 10:00 on the day, which falls within its first event.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgendaActivity.class).putExtra("date", day + 10 * 3600000);
        AgendaActivity a = Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void scroll(AgendaActivity a, int y) {
        a.findViewById(R.id.scroll).scrollTo(0, y);
        // Advancing the looper 100 ms lets the loading work triggered by the scroll run before the
        // next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void listsTheDaysEventsUnderTheirMonthAndAppendsAtTheBottom() {
        events(2025, Calendar.MARCH, 21, 45); // 1 Farvardin 1404
        AgendaActivity a = open();
        ViewGroup rows = a.findViewById(R.id.linPlaceholder);
        assertEquals(PersianDateFormat.CalendarNames.monthNames[0] + " " + TextFormatter.format("1404"),
                ((MonthHeaderView) rows.getChildAt(0)).getContentDescription());
        assertTrue(rows.getChildAt(1) instanceof MonthDividerView);
        AgendaDayView first = (AgendaDayView) rows.getChildAt(2);
        assertEquals(day, first.getDate());
        assertTrue(first.getContentDescription().toString().contains("جلسه 0"));
        assertTrue(rows.getChildAt(2 + 1).getContentDescription().toString().contains("جلسه 2"));
        // Row count before any scrolling, so the rows appended later are counted from here.
        int shown = rows.getChildCount();

        // The next 20 days hold only the start of Ordibehesht, the 20 after them an event.
        scroll(a, rows.getHeight());
        scroll(a, rows.getHeight());
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals(day + 45 * DAY, ((AgendaDayView) last).getDate());
        assertTrue(last.getContentDescription().toString().contains("سفر"));
        // Exactly three rows are added: the first starts with the second month's name, and the
        // last is the day 45 days out, so the empty days in between add no rows.
        assertEquals(shown + 3, rows.getChildCount());
        assertTrue(rows.getChildAt(shown).getContentDescription().toString().startsWith(PersianDateFormat.CalendarNames.monthNames[1]));
    }

    private static void prepend(AgendaActivity a) {
        a.lastLoadTime = -1; // past the 5 s between loads
        // Scrolling down and then back to 0 makes a fresh arrival at the top, which is what loads
        // the earlier days.
        scroll(a, 100);
        scroll(a, 0);
    }

    @Test
    public void reachingTheTopTwicePrependsTheDaysBeforeOnceEach() {
        events(2026, Calendar.DECEMBER, 15, -3, -20); // 24 Azar 1405; 21 and 4 Azar
        AgendaActivity a = open();
        ViewGroup rows = a.findViewById(R.id.linPlaceholder);
        prepend(a);
        prepend(a);
        String azar = PersianDateFormat.CalendarNames.monthNames[8] + " " + TextFormatter.format("1405");
        // After two prepends each earlier event day appears once: header, day -20, header, day -3,
        // and then the opened day at row 4.
        assertEquals(azar, ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals(day - 20 * DAY, ((AgendaDayView) rows.getChildAt(1)).getDate());
        assertEquals(azar, ((TextView) rows.getChildAt(2)).getText().toString());
        assertEquals(day - 3 * DAY, ((AgendaDayView) rows.getChildAt(3)).getDate());
        assertEquals(day, ((AgendaDayView) rows.getChildAt(4)).getDate());
    }

    @Test
    public void prependedDaysAcrossTheNewYearGetTheNewYearsLabel() {
        events(2026, Calendar.MARCH, 23, -5, -1); // 3 Farvardin 1405; 27 Esfand and 2 Farvardin
        AgendaActivity a = open();
        prepend(a);
        ViewGroup rows = a.findViewById(R.id.linPlaceholder);
        // Day -5 belongs to the old year and day -1 to the new one, so a header with the new
        // year's label must sit between them at row 2.
        assertEquals(day - 5 * DAY, ((AgendaDayView) rows.getChildAt(1)).getDate());
        assertEquals(PersianDateFormat.CalendarNames.monthNames[0] + " " + TextFormatter.format("1405"),
                ((TextView) rows.getChildAt(2)).getText().toString());
        assertEquals(day - DAY, ((AgendaDayView) rows.getChildAt(3)).getDate());
    }

    @Test
    public void prependedDaysAfterTheClockGoesBackKeepTheirEvents() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            events(2026, Calendar.NOVEMBER, 5, -9); // 27 October, two days after the change
            AgendaActivity a = open();
            prepend(a);
            ViewGroup rows = a.findViewById(R.id.linPlaceholder);
            List<Long> listed = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++)
                if (rows.getChildAt(i) instanceof AgendaDayView)
                    listed.add(((AgendaDayView) rows.getChildAt(i)).getDate());
            // The opened day and the day nine earlier both lie after the clock change, so
            // subtracting 9 days of milliseconds lands exactly on that earlier local midnight.
            // Loading across the change must still list it first.
            assertEquals(day - 9 * DAY, (long) listed.get(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void allDayEventIsListedOnItsDayOnly() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            events(2026, Calendar.DECEMBER, 15); // 24 Azar 1405
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(2026, Calendar.DECEMBER, 17); // 26 Azar, stored in UTC as the provider keeps all-day events
            // Stored from UTC midnight to the next UTC midnight in a zone ahead of UTC, so the
            // event spills past local midnight; it must still be listed on its own local day and
            // not on the day after.
            TestHost.addEvent(cal, "تولد", utc.getTimeInMillis(), utc.getTimeInMillis() + DAY, true);
            ViewGroup rows = open().findViewById(R.id.linPlaceholder);
            List<Long> listed = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++)
                if (rows.getChildAt(i) instanceof AgendaDayView && rows.getChildAt(i).getContentDescription().toString().contains("تولد"))
                    listed.add(((AgendaDayView) rows.getChildAt(i)).getDate());
            // Exactly one listing, two days after the opened day.
            assertEquals(List.of(day + 2 * DAY), listed);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
