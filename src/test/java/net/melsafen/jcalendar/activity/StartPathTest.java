/*
 * Follows the app from the splash screen into the month, week and day views. It checks that the
 * date travels between them and that bundled holidays, repository events and prayer times appear
 * on the right cells and pages. Every view activity is opened through open(), which passes the
 * date as the "date" extra and drains the main looper so pagers have filled their pages. The page
 * on show is the fragment whose index is 999, which shownMonth and shownDay look up. Events are
 * written through CalendarRepository after TestHost installs a calendar provider.
 */
package net.melsafen.jcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventInfo;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.fragment.CalendarFragment;
import net.melsafen.jcalendar.fragment.DayFragment;
import net.melsafen.jcalendar.fragment.WeekFragment;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.jcalendar.view.CalendarCell;
import net.melsafen.jcalendar.weather.PrayerTimeProvider;
import net.melsafen.ui.NumberPicker;
import net.melsafen.ui.ThemeManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * day(9) is 9 April 2022 at noon local time, which is 20 Farvardin 1401. Noon sits away from
     * both midnights, so a shift of a few hours still lands on the same day.
     */
    private static final long FARVARDIN_20_1401 = day(9);

    private static long day(int april2022) {
        // Month 3 is April because GregorianCalendar months start at 0. The argument is the day of
        // April, so day(2) is 13 Farvardin and day(10) is 21 Farvardin.
        return new GregorianCalendar(2022, 3, april2022, 12, 0).getTimeInMillis();
    }

    private <T extends Activity> T open(Class<T> type, long date) {
        T activity = Robolectric.buildActivity(type, new Intent(app, type).putExtra("date", date)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CalendarFragment shownMonth(DashboardActivity dashboard) {
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments())
            if (f instanceof CalendarFragment && ((CalendarFragment) f).getPageIndex() == 999)
                return (CalendarFragment) f;
        return null;
    }

    /**
     * Cells of neighbouring months, which have a non-zero monthOffset, are skipped. Null is
     * returned when the date has no cell in the shown month.
     */
    private static CalendarCell cell(CalendarFragment month, long date) {
        ViewGroup grid = month.getView().findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            CalendarCell cell = (CalendarCell) grid.getChildAt(i);
            if (cell.getCellData().monthOffset == 0 && GeneralUtil.isSameDay(cell.getDate(), date))
                return cell;
        }
        return null;
    }

    /**
     * Clicks every switcher child whose text equals the view's label, then takes the next started
     * activity off Robolectric's queue, so successive calls each see their own intent. Every
     * switch must carry the original date, whichever view it starts from.
     */
    private void switchTo(Activity activity, int view, Class<?> expected) {
        ViewGroup switcher = activity.findViewById(R.id.viewSwitcher);
        for (int i = 0; i < switcher.getChildCount(); i++)
            if (((TextView) switcher.getChildAt(i)).getText().equals(activity.getString(view)))
                switcher.getChildAt(i).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(GeneralUtil.isSameDay(next.getLongExtra("date", 0), FARVARDIN_20_1401));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void splashCreatesOccasionsDatabaseAndOpensDashboardOnToday() {
        Activity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();

        // The splash must have created the occasions database file "OCA.DB" before handing over.
        assertTrue(app.getDatabasePath("OCA.DB").exists());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The dashboard is started on the current day.
        assertTrue(GeneralUtil.isSameDay(next.getLongExtra("date", 0), System.currentTimeMillis()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitExtraOnlyClosesSplash() {
        // The extra is set to false, yet the splash must still finish and start no activity.
        Intent intent = new Intent(app, MySplashActivity.class).putExtra("exit", false);
        assertTrue(Robolectric.buildActivity(MySplashActivity.class, intent).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dashboardShowsPersianMonthAndMarksBundledHoliday() {
        DashboardActivity dashboard = open(DashboardActivity.class, FARVARDIN_20_1401);

        assertEquals("فروردین ۱۴۰۱", text(dashboard, R.id.monthTitle));
        // Entry 2 of the theme palette is the colour a holiday cell's background is expected to
        // have.
        int holiday = ThemeManager.getThemePalette()[2];
        // 13 Farvardin is an official holiday, 14 Farvardin (a Sunday) an ordinary day
        assertEquals(holiday, ((ColorDrawable) cell(shownMonth(dashboard), day(2)).getBackground()).getColor());
        assertNotEquals(holiday, ((ColorDrawable) cell(shownMonth(dashboard), day(3)).getBackground()).getColor());
    }

    @Test
    public void monthPickedOnTitleRebuildsPager() {
        DashboardActivity dashboard = open(DashboardActivity.class, FARVARDIN_20_1401);
        dashboard.findViewById(R.id.monthTitle).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(ThemeManagerFactory.getTheme().getResourceId(12))).setCurrent(4);
        picker.findViewById(ThemeManagerFactory.getTheme().getResourceId(10)).performClick();
        // Draining again lets the pager be rebuilt before the title and page header are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("تیر ۱۴۰۱", text(dashboard, R.id.monthTitle));
        TextView header = shownMonth(dashboard).getView().findViewById(R.id.date_view);
        // The rebuilt page's header shows the first day of the picked month, read in Persian
        // digits.
        assertTrue(header.getText().toString().endsWith("۱ تیر"));
    }

    private void addEvent() {
        EventInfo event = new EventInfo();
        // installCalendarProvider returns a long id, which is narrowed to int for EventInfo.
        event.setCalendarId((int) TestHost.installCalendarProvider());
        event.setTitle("جلسه کاری");
        event.setAllDay(false);
        // The event runs for one hour ending at noon of 20 Farvardin, and is timed rather than
        // all-day.
        event.setDtstart(FARVARDIN_20_1401 - 3600000L);
        event.setDtend(FARVARDIN_20_1401);
        CalendarRepository.getInstance(app).saveEvent(event);
    }

    private static View shownDay(DayActivity day) {
        for (Fragment f : day.getSupportFragmentManager().getFragments())
            if (f instanceof DayFragment && ((DayFragment) f).getIndex() == 999)
                return f.getView();
        return null;
    }

    @Test
    public void eventAddedThroughRepositoryShowsOnItsDay() {
        addEvent();
        CalendarFragment month = shownMonth(open(DashboardActivity.class, FARVARDIN_20_1401));
        ListView list = month.getView().findViewById(R.id.events_list);
        // The month page's list holds the events of the selected day, which starts as the opened
        // date.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("جلسه کاری", ((EventRecord) list.getAdapter().getItem(0)).getEvent().getTitle());

        // Selecting 21 Farvardin refreshes the same ListView, which then holds no events.
        month.onCellClicked(cell(month, day(10)));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void viewSwitcherOpensWeekAndDayOnSameDate() {
        DashboardActivity dashboard = open(DashboardActivity.class, FARVARDIN_20_1401);
        // The dashboard stays open, so the week and day switches are both taken from it in turn.
        switchTo(dashboard, R.string.week_view, WeekActivity.class);
        switchTo(dashboard, R.string.day_view, DayActivity.class);

        WeekActivity week = open(WeekActivity.class, FARVARDIN_20_1401);
        assertEquals("فروردین ۱۴۰۱", text(week, R.id.monthTitle));
        switchTo(week, R.string.day_view, DayActivity.class);
        switchTo(week, R.string.monthly_view, DashboardActivity.class);

        DayActivity day = open(DayActivity.class, FARVARDIN_20_1401);
        assertEquals("۲۰", ((TextView) shownDay(day).findViewById(R.id.date_number)).getText().toString());
        switchTo(day, R.string.monthly_view, DashboardActivity.class);
    }

    @Test
    public void weekOpenedLateInTheDayListsAllOfSaturdayAndEachDayOnce() {
        addEvent(); // Saturday 20 Farvardin, 11:00
        // 41400000 ms is eleven and a half hours, so the week opens at 23:30 on the same Saturday.
        // The event from earlier that day must still be listed, and the Sunday column must show 21
        // rather than a shifted date.
        WeekActivity week = open(WeekActivity.class, FARVARDIN_20_1401 + 41400000L); // 23:30
        View page = null;
        for (Fragment f : week.getSupportFragmentManager().getFragments())
            if (f instanceof WeekFragment && ((WeekFragment) f).getIndex() == 999)
                page = f.getView();
        assertEquals(1, ((ListView) page.findViewById(R.id.weekly_sat_event_list)).getAdapter().getCount());
        assertTrue(((TextView) page.findViewById(R.id.weekly_sun_date_text)).getText().toString().contains("۲۱"));
    }

    @Test
    public void dayPageShowsEventsAndPrayerTimesHidesTheAdAndAddsAnEvent() {
        addEvent();
        // a location saved as LocationUpdateService saves it, the azan setting on, location allowed
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LAT", "35.7");
        PrefsUtil.putStringPref(app, "KEY_LOCATION_LON", "51.4");
        PrefsUtil.putBooleanPref(app, "KEY_AZAN_NOTIF", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location permission is granted alongside the stored coordinates and azan setting
        // before the day page is built.
        View page = shownDay(open(DayActivity.class, FARVARDIN_20_1401));

        ListView list = page.findViewById(R.id.content);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("جلسه کاری", ((EventRecord) list.getAdapter().getItem(0)).getEvent().getTitle());
        assertEquals(View.VISIBLE, page.findViewById(R.id.day_nextAzan).getVisibility());
        String fajr = PrayerTimeProvider.getPrayerTimes(app, FARVARDIN_20_1401).get(0);
        // The expected fajr time comes from PrayerTimeProvider itself and is formatted the same
        // way. The test therefore checks the wiring to the view, not the astronomy.
        assertEquals(TextFormatter.format(fajr), ((TextView) page.findViewById(R.id.azan_beforeDawn)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.ad_container).getVisibility());

        // The add button must open EventAddActivity on the page's date.
        page.findViewById(R.id.add_fab).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(EventAddActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(GeneralUtil.isSameDay(add.getLongExtra("date", 0), FARVARDIN_20_1401));
    }
}
