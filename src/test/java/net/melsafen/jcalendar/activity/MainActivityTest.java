package net.melsafen.jcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.data.dao.OccasionsDao;
import net.melsafen.jcalendar.fragment.MonthPageFragment;
import net.melsafen.jcalendar.fragment.MonthPagerFragment;
import net.melsafen.jcalendar.fragment.PagedCalendarFragment;
import net.melsafen.jcalendar.fragment.WeekPagerFragment;
import net.melsafen.jcalendar.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Wednesday 19 Ordibehesht 1403, 10:00
    private final long day = time(2024, Calendar.MAY, 8, 10);

    private static long time(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d, h, 0);
        return c.getTimeInMillis();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long calendarWithEvent() {
        long cal = TestHost.installCalendarProvider();
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.CALENDAR_ID, cal);
        cv.put(CalendarContract.Events.TITLE, "جلسه");
        cv.put(CalendarContract.Events.DTSTART, day);
        cv.put(CalendarContract.Events.DTEND, day + 3600000);
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cv);
        return cal;
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("date", day)).setup().get();
        idle(1000);
        return a;
    }

    private static PagedCalendarFragment tab(MainActivity a) {
        return (PagedCalendarFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View page(MainActivity a, int pagerId) {
        PagedCalendarFragment tab = tab(a);
        return tab.getPage(((ViewPager) tab.getView().findViewById(pagerId)).getCurrentItem()).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int count(View v, int id) {
        return ((ListView) v.findViewById(id)).getAdapter().getCount();
    }

    @Test
    public void monthTabShowsTheMonthAndTheDaysEvents() {
        calendarWithEvent();
        MainActivity a = start();
        assertTrue(tab(a) instanceof MonthPagerFragment);
        assertTrue(text(a.getWindow().getDecorView(), R.id.monthTitle).matches("اردیبهشت \u200f?۱۴۰۳"));
        assertEquals(1, count(page(a, R.id.pager), R.id.events_list));
    }

    @Test
    public void dayTabShowsTheSelectedDayWithItsEvents() {
        calendarWithEvent();
        MainActivity a = start();
        a.selectTab(1);
        idle(100);
        assertTrue(tab(a) instanceof MonthPageFragment);
        View p = page(a, R.id.pager);
        assertEquals("۱۹", text(p, R.id.dayText));
        assertTrue(text(p, R.id.yearText).startsWith("اردیبهشت"));
        assertEquals(1, count(p, R.id.event_list));
        assertEquals(View.GONE, p.findViewById(R.id.noEventTextView).getVisibility());
    }

    @Test
    public void weekTabShowsTheWeekWithEachDaysEvents() {
        calendarWithEvent();
        MainActivity a = start();
        a.selectTab(2);
        idle(100);
        assertTrue(tab(a) instanceof WeekPagerFragment);
        assertTrue(text(a.getWindow().getDecorView(), R.id.text_title).matches("اردیبهشت \u200f?۱۴۰۳"));
        View p = page(a, R.id.view_weeks);
        assertEquals(1, count(p, R.id.weekly_wed_event_list));
        assertEquals(0, count(p, R.id.weekly_thu_event_list));
    }

    @Test
    public void backClosesDrawerThenGoesToMonthThenAsksBeforeExit() {
        TestHost.installCalendarProvider();
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer);
        a.findViewById(R.id.bt_drawer).performClick();
        idle(1000);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        a.onBackPressed();
        idle(1000);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        a.selectTab(2);
        idle(100);
        a.onBackPressed();
        idle(100);
        assertTrue(tab(a) instanceof MonthPagerFragment);
        a.onBackPressed();
        assertEquals(a.getString(R.string.exit_application_ask_again), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void calendarChooserStoresTheChoiceAndRefreshesThePages() {
        long cal = calendarWithEvent();
        MainActivity a = start();
        a.findViewById(R.id.calendar_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        GridView grid = d.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.frame).performClick();
        d.findViewById(android.R.id.button1).performClick();
        idle(100);
        assertFalse(d.isShowing());
        assertFalse(PrefsUtil.getStringSetPref(app, "KEY_CHOOSEN_CALENDARS", null).contains("" + cal));
        assertEquals("melsafen.calendar.UPDATE_WIDGET", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertEquals(0, count(page(a, R.id.pager), R.id.events_list));
    }

    @Test
    public void calendarChooserAsksForReadCalendarFirst() {
        TestHost.installCalendarProvider();
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        MainActivity a = start();
        a.findViewById(R.id.calendar_button).performClick();
        idle(100);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(1246, req.requestCode & 0xffff);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.grid_view));
    }

    @Test
    public void drawerOpensConverterSettingsAndAbout() {
        TestHost.installCalendarProvider();
        MainActivity a = start();
        ListView list = a.findViewById(R.id.right_drawer);
        list.performItemClick(null, 2, 0);
        assertEquals(ConverterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 3, 0);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(100, settings.requestCode);
        list.performItemClick(null, 4, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private HttpServer serve(final int status, final byte[] body, final String[] path) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path[0] = exchange.getRequestURI().getPath();
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        PrefsUtil.putStringPref(app, "KEY_UPDATE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void updateInstallsTheServedData() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(99);
        out.writeLong(time(2030, Calendar.JANUARY, 1, 0));
        out.writeLong(time(2030, Calendar.DECEMBER, 31, 0));
        out.writeLong(time(2030, Calendar.MAY, 5, 0));
        out.writeUTF("مناسبت به‌روز");
        out.writeByte(1);
        String[] path = new String[1];
        HttpServer server = serve(200, bytes.toByteArray(), path);
        try {
            TestHost.installCalendarProvider();
            final MainActivity a = start();
            ((ListView) a.findViewById(R.id.right_drawer)).performItemClick(null, 1, 0);
            waitFor(() -> a.getString(R.string.update_complete).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop(0);
        }
        assertTrue(path[0], path[0].matches("/update\\.\\d+\\.\\d+\\.bin"));
        assertEquals("مناسبت به‌روز", new OccasionsDao().getOccasionsBetween(time(2030, Calendar.MAY, 5, 0), time(2030, Calendar.MAY, 6, 0)).get(0).getTitle());
    }

    @Test
    public void updateNotFoundSaysNoUpdate() throws Exception {
        HttpServer server = serve(404, null, new String[1]);
        try {
            TestHost.installCalendarProvider();
            final MainActivity a = start();
            ((ListView) a.findViewById(R.id.right_drawer)).performItemClick(null, 1, 0);
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                    && a.getString(R.string.update_not_availabel).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message)));
        } finally {
            server.stop(0);
        }
    }
}
