package net.melsafen.jcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventInfo;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.fragment.CalendarFragment;
import net.melsafen.jcalendar.fragment.DayFragment;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.jcalendar.view.CalendarCell;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** 20 Farvardin 1401, a Saturday, at noon. */
    private static final long FARVARDIN_20_1401 = day(2022, Calendar.APRIL, 9);

    private static long day(int year, int month, int day) {
        return new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis();
    }

    private <T extends Activity> T open(Class<T> type, long date) {
        T activity = Robolectric.buildActivity(type, new Intent(app, type).putExtra("date", date)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    private static CalendarCell cell(View root, long date) {
        for (CalendarCell cell : find(root, CalendarCell.class, new ArrayList<CalendarCell>()))
            if (cell.getCellData().index == 0 && GeneralUtil.isSameDay(cell.getDate(), date))
                return cell;
        throw new AssertionError("no cell");
    }

    private static CalendarFragment shownMonth(DashboardActivity dashboard) {
        for (Object f : dashboard.getSupportFragmentManager().getFragments())
            if (f instanceof CalendarFragment && ((CalendarFragment) f).getPageIndex() == 999)
                return (CalendarFragment) f;
        throw new AssertionError("no month page");
    }

    private void switchTo(Activity activity, int view, Class<?> expected, long date) {
        ViewGroup switcher = activity.findViewById(R.id.viewSwitcher);
        for (int i = 0; i < switcher.getChildCount(); i++)
            if (((TextView) switcher.getChildAt(i)).getText().equals(activity.getString(view)))
                switcher.getChildAt(i).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(GeneralUtil.isSameDay(next.getLongExtra("date", 0), date));
    }

    @Test
    public void splashCreatesOccasionsDatabaseAndOpensDashboardOnToday() {
        Activity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();

        assertTrue(app.getDatabasePath("OCA.DB").exists());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(GeneralUtil.isSameDay(next.getLongExtra("date", 0), System.currentTimeMillis()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitExtraOnlyClosesSplash() {
        Intent intent = new Intent(app, MySplashActivity.class).putExtra("exit", false);
        Activity splash = Robolectric.buildActivity(MySplashActivity.class, intent).setup().get();

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dashboardShowsPersianMonthAndMarksBundledHoliday() {
        DashboardActivity dashboard = open(DashboardActivity.class, FARVARDIN_20_1401);

        assertEquals("فروردین ۱۴۰۱", ((TextView) dashboard.findViewById(R.id.monthTitle)).getText().toString());
        View page = shownMonth(dashboard).getView();
        int holiday = ThemeManager.getThemePalette()[2];
        // 13 Farvardin is an official holiday, 14 Farvardin (a Sunday) an ordinary day
        assertEquals(holiday, ((ColorDrawable) cell(page, day(2022, Calendar.APRIL, 2)).getBackground()).getColor());
        assertNotEquals(holiday, ((ColorDrawable) cell(page, day(2022, Calendar.APRIL, 3)).getBackground()).getColor());
    }

    @Test
    public void eventAddedThroughRepositoryShowsOnItsDay() {
        long calendarId = TestHost.installCalendarProvider();
        EventInfo event = new EventInfo();
        event.setCalendarId((int) calendarId);
        event.setTitle("جلسه کاری");
        event.setAllDay(false);
        event.setDtstart(FARVARDIN_20_1401 - 3600000L);
        event.setDtend(FARVARDIN_20_1401);
        CalendarRepository.getInstance(app).saveEvent(event);

        DashboardActivity dashboard = open(DashboardActivity.class, FARVARDIN_20_1401);
        CalendarFragment month = shownMonth(dashboard);
        ListView list = month.getView().findViewById(R.id.events_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("جلسه کاری", ((EventRecord) list.getAdapter().getItem(0)).getEvent().getTitle());

        month.onCellClicked(cell(month.getView(), day(2022, Calendar.APRIL, 10)));
        assertEquals(0, ((ListView) month.getView().findViewById(R.id.events_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, month.getView().findViewById(R.id.no_event).getVisibility());
    }

    @Test
    public void viewSwitcherOpensWeekAndDayOnSameDate() {
        DashboardActivity dashboard = open(DashboardActivity.class, FARVARDIN_20_1401);
        switchTo(dashboard, R.string.week_view, WeekActivity.class, FARVARDIN_20_1401);
        switchTo(dashboard, R.string.day_view, DayActivity.class, FARVARDIN_20_1401);

        WeekActivity week = open(WeekActivity.class, FARVARDIN_20_1401);
        assertEquals("فروردین ۱۴۰۱", ((TextView) week.findViewById(R.id.monthTitle)).getText().toString());
        switchTo(week, R.string.day_view, DayActivity.class, FARVARDIN_20_1401);
        DayActivity day = open(DayActivity.class, FARVARDIN_20_1401);
        for (Fragment f : day.getSupportFragmentManager().getFragments())
            if (f instanceof DayFragment && ((DayFragment) f).getIndex() == 999)
                assertEquals("۲۰", ((TextView) f.getView().findViewById(R.id.date_number)).getText().toString());
        switchTo(day, R.string.monthly_view, DashboardActivity.class, FARVARDIN_20_1401);
    }
}
