/*
 * Saves events through CalendarRepository into the calendar provider that TestHost installs, then
 * reads them back by day. It checks fields, reminders, weekly and daily repeats, deletion, and the
 * occasions calendar 1177. setUp installs the provider first, then picks one editable calendar, so
 * every saved event and every day query uses it. Day bounds are local midnights, and eventsOn asks
 * for one whole day as an inclusive range.
 */
package net.melsafen.jcalendar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.data.event.CalendarInfo;
import net.melsafen.jcalendar.data.event.EventInfo;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.data.event.ReminderInfo;
import net.melsafen.jcalendar.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarRepositoryTest {

    private static final long DAY = 86400000L;
    private CalendarRepository repository;
    private Long appCalendar;
    private long day;

    @Before
    public void setUp() {
        TestHost.installCalendarProvider();
        repository = CalendarRepository.getInstance(RuntimeEnvironment.getApplication());
        // The last editable calendar other than 1177 wins. If none exists, appCalendar stays null
        // and save() throws on intValue().
        for (CalendarInfo calendar : repository.getCalendars()) {
            if (calendar.getEditable() && calendar.getId() != 1177) appCalendar = calendar.getId();
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear() leaves the time at local midnight, so day is the start of 6 May 2030 and every
        // event offset is in hours from it.
        c.set(2030, Calendar.MAY, 6); // a Monday
        day = c.getTimeInMillis();
    }

    private EventInfo save(String rrule, int reminderMinutes) {
        EventInfo event = new EventInfo();
        event.setTitle("جلسه");
        event.setLocation("تهران");
        event.setLatitude(35.6997381);
        event.setLongitude(51.3380550);
        event.setCalendarId(appCalendar.intValue());
        event.setAllDay(false);
        event.setDtstart(day + 10 * 3600000L);
        event.setDtend(day + 11 * 3600000L);
        if (rrule != null) {
            event.setRrule(rrule);
            // Android's calendar provider takes a DURATION rather than an end for a recurring
            // event; one hour matches the 10:00 to 11:00 span.
            event.setDuration("P3600S");
        }
        ReminderInfo reminder = new ReminderInfo();
        reminder.setMinutes(reminderMinutes);
        reminder.setMethod(1);
        event.setReminders(Collections.singletonList(reminder));
        repository.saveEvent(event);
        return event;
    }

    private List<EventRecord> eventsOn(long dayStart) {
        // The end is DAY - 1 so a one-day query stops just before the next midnight.
        return repository.getEvents(dayStart, dayStart + DAY - 1, new Long[]{appCalendar}, true);
    }

    @Test
    public void savedEventComesBackOnItsDayWithItsReminder() {
        save(null, 15);
        List<EventRecord> events = eventsOn(day);
        assertEquals(1, events.size());
        EventRecord record = events.get(0);
        assertEquals("جلسه", record.getEvent().getTitle());
        assertEquals("تهران", record.getEvent().getPlace());
        assertEquals(35.6997381, record.getEvent().getLatitude(), 1e-6);
        // Events saved by the repository come back with account type "JCALENDAR".
        assertEquals("JCALENDAR", record.getEvent().getAccountType());
        assertTrue(record.getEvent().hasReminder() && record.getCalendar().getEditable() && !record.isHoliday());
        assertEquals(15, (int) repository.getReminders(record.getEventId()).get(0).getMinutes());
        assertEquals(15, (int) repository.getEvent(record.getEventId()).getReminders().get(0).getMinutes());
        // An event from 10:00 to 11:00 must not appear in the next day's query.
        assertTrue(eventsOn(day + DAY).isEmpty());
    }

    @Test
    public void weeklyRepeatComesBackNextWeek() {
        RecurrenceRule rule = new RecurrenceRule();
        // freq 5 renders as WEEKLY, as the toString check below confirms. A byDayNum of 0 gives a
        // plain MO with no week ordinal.
        rule.freq = 5;
        rule.byDay = new int[]{RecurrenceRule.calendarDayToDay(Calendar.MONDAY)};
        rule.byDayNum = new int[]{0};
        rule.byDayCount = 1;
        // Setting Saturday as week start adds WKST=SA to the rule string.
        rule.weekStart = RecurrenceRule.calendarDayToDay(Calendar.SATURDAY);
        assertEquals("FREQ=WEEKLY;WKST=SA;BYDAY=MO", rule.toString());
        save(rule.toString(), 10);
        assertEquals(1, eventsOn(day).size());
        assertTrue(eventsOn(day + DAY).isEmpty());
        List<EventRecord> nextWeek = eventsOn(day + 7 * DAY);
        assertEquals(1, nextWeek.size());
        // The occurrence a week later ends at 11:00 on 13 May, so each instance keeps the one-hour
        // duration.
        assertEquals(day + 7 * DAY + 11 * 3600000L, (long) nextWeek.get(0).getEnd());
        assertTrue(nextWeek.get(0).getEvent().isRecurring());
    }

    @Test
    public void deletedEventIsGone() {
        EventInfo event = save("FREQ=DAILY;WKST=SA", 0);
        // The daily rule already yields an instance on the next day. The empty checks after
        // deletion therefore show the whole series is gone, not only the first row.
        assertEquals(1, eventsOn(day + DAY).size());
        repository.deleteEvent(event);
        assertTrue(eventsOn(day).isEmpty());
        assertTrue(eventsOn(day + DAY).isEmpty());
        assertNull(repository.getEvent(event.getId()));
    }

    @Test
    public void occasionsComeBackFlagged() {
        // Opening and closing a DatabaseHelper creates the bundled occasions database that the
        // query for calendar 1177 reads.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Tehran"));
        c.clear();
        c.set(2017, Calendar.FEBRUARY, 10); // 22 Bahman 1395
        List<EventRecord> events = repository.getEvents(c.getTimeInMillis(), c.getTimeInMillis() + DAY,
                new Long[]{1177L, appCalendar}, false);
        assertEquals(1, events.size());
        assertTrue(events.get(0).getFlag() && events.get(0).isHoliday());
        assertEquals("پیروزی انقلاب اسلامی", events.get(0).getEvent().getTitle());
        // Default calendar ids are held as strings, so the check is for "1177" rather than a
        // number.
        assertTrue(repository.getDefaultCalendarIds().contains("1177"));
    }
}
