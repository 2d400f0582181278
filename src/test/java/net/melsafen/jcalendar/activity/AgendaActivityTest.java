package net.melsafen.jcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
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
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {
    private static final long DAY = 86400000L;

    private static void addEvent(long cal, String title, long start) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.CALENDAR_ID, cal);
        cv.put(CalendarContract.Events.TITLE, title);
        cv.put(CalendarContract.Events.DTSTART, start);
        cv.put(CalendarContract.Events.DTEND, start + 3600000);
        cv.put(CalendarContract.Events.ALL_DAY, 0);
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cv);
    }

    /** Opens the agenda on the day, with an event on every other day of its first 20 and on extra. */
    private long day;

    private AgendaActivity open(int year, int month, int date, long extra) {
        long cal = TestHost.installCalendarProvider();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, date);
        day = c.getTimeInMillis();
        for (int i = 0; i < 20; i += 2) addEvent(cal, "جلسه " + i, day + i * DAY + 10 * 3600000);
        addEvent(cal, "سفر", day + extra * DAY + 9 * 3600000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgendaActivity.class).putExtra("date", day + 10 * 3600000);
        AgendaActivity a = Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void scroll(AgendaActivity a, int y) {
        a.findViewById(R.id.scroll).scrollTo(0, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void listsTheDaysEventsUnderTheirMonthAndAppendsAtTheBottom() {
        AgendaActivity a = open(2025, Calendar.MARCH, 21, 45); // 1 Farvardin 1404
        ViewGroup rows = a.findViewById(R.id.linPlaceholder);
        assertEquals(PersianDateFormat.CalendarNames.monthNames[0] + " " + TextFormatter.format("1404"),
                ((MonthHeaderView) rows.getChildAt(0)).getContentDescription());
        assertTrue(rows.getChildAt(1) instanceof MonthDividerView);
        AgendaDayView first = (AgendaDayView) rows.getChildAt(2);
        assertEquals(day, first.getDate());
        assertTrue(first.getContentDescription().toString().contains("جلسه 0"));
        assertTrue(rows.getChildAt(2 + 1).getContentDescription().toString().contains("جلسه 2"));
        int shown = rows.getChildCount();

        // The next 20 days hold only the start of Ordibehesht, the 20 after them an event.
        scroll(a, rows.getHeight());
        scroll(a, rows.getHeight());
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals(day + 45 * DAY, ((AgendaDayView) last).getDate());
        assertTrue(last.getContentDescription().toString().contains("سفر"));
        assertEquals(shown + 3, rows.getChildCount());
        assertTrue(rows.getChildAt(shown).getContentDescription().toString().startsWith(PersianDateFormat.CalendarNames.monthNames[1]));
    }

    @Test
    public void reachingTheTopPrependsTheQuarterStartUnderItsMonth() {
        AgendaActivity a = open(2025, Calendar.OCTOBER, 12, -15); // 20 Mehr 1404; 5 Mehr
        ViewGroup rows = a.findViewById(R.id.linPlaceholder);
        scroll(a, 100);
        scroll(a, 0);
        assertEquals(PersianDateFormat.CalendarNames.monthNames[6] + " " + TextFormatter.format("1404"),
                ((TextView) rows.getChildAt(0)).getText().toString());
        assertTrue(rows.getChildAt(1).getContentDescription().toString().startsWith(TextFormatter.format("5") + " "));
        assertTrue(rows.getChildAt(1).getContentDescription().toString().contains("سفر"));
    }
}
