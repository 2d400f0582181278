/*
 * Exercises MainActivity under Robolectric on a 360×640 dp screen. The month, day and week tabs
 * are checked for a seeded event; back navigation through the drawer, the tabs and the exit prompt
 * is checked; so are the calendar chooser with its permission request, the drawer's menu items and
 * header icon, and the data update. Each test first calls start, which sets up the provider,
 * optionally inserts a one-hour event at day, launches the activity on that date and lets its
 * posted work settle. Update tests point the app at a local HttpServer through a preference, then
 * poll until a toast or dialog shows the expected outcome.
 */
package net.melsafen.jcalendar.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.view.*;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.dao.OccasionsDao;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.fragment.*;
import net.melsafen.jcalendar.util.DialogHelper;
import net.melsafen.jcalendar.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Calendar months are zero-based, so time(2024, Calendar.MAY, 8, 10) is 10:00 local time on
     * that date.
     */
    private final long day = time(2024, Calendar.MAY, 8, 10); // Wednesday 19 Ordibehesht 1403
    private MainActivity a;
    private ActivityController<MainActivity> c;

    private static long time(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the same arguments always give the same
        // instant.
        c.clear();
        c.set(y, m, d, h, 0);
        return c.getTimeInMillis();
    }

    private static void idle(int ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that span,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long start(boolean event) {
        // The id returned by installCalendarProvider is the calendar the event is inserted into,
        // and it is returned so tests can look for it in preferences.
        long cal = TestHost.installCalendarProvider();
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, cal);
        cv.put(Events.TITLE, "جلسه");
        cv.put(Events.DTSTART, day);
        cv.put(Events.DTEND, day + 3600000);
        cv.put(Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        if (event)
            app.getContentResolver().insert(Events.CONTENT_URI, cv);
        c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("date", day)).setup();
        a = c.get();
        // One second of looper time lets the launch's posted and delayed work finish before a test
        // looks at views.
        idle(1000);
        return cal;
    }

    private PagedCalendarFragment tab(int index) {
        // A negative index leaves the current tab as it is and only returns its fragment.
        if (index >= 0)
            a.selectTab(index);
        idle(100);
        return (PagedCalendarFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View page(int pagerId) {
        PagedCalendarFragment tab = tab(-1);
        // Returns the root view of the page that the pager inside the current tab is showing.
        return tab.getPage(((ViewPager) tab.getView().findViewById(pagerId)).getCurrentItem()).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int count(View v, int id) {
        return ((ListView) v.findViewById(id)).getAdapter().getCount();
    }

    @Test
    public void monthTab() {
        start(true);
        // ShadowLog keeps the app's log lines, so the screen view logged under TrackHelper can be
        // asserted.
        assertTrue(ShadowLog.getLogsForTag("TrackHelper").stream().anyMatch(l -> l.msg.equals("view: Main")));
        assertTrue(tab(-1) instanceof MonthPagerFragment);
        // The pattern accepts an optional right-to-left mark between the month name and the year
        // in Persian digits.
        assertTrue(text(a.findViewById(R.id.drawer), R.id.monthTitle).matches("اردیبهشت \u200f?۱۴۰۳"));
        assertEquals(1, count(page(R.id.pager), R.id.events_list));
        // a blank leading page has no month to open the picker on
        ViewPager pager = tab(-1).getView().findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        idle(100);
        tab(-1).getView().findViewById(R.id.monthTitle).performClick();
        // No dialog is opened at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dayTab() {
        start(true);
        assertTrue(tab(1) instanceof MonthPageFragment);
        View p = page(R.id.pager);
        assertEquals("۱۹", text(p, R.id.dayText));
        assertTrue(text(p, R.id.yearText).startsWith("اردیبهشت"));
        // The seeded event on the selected day appears as the one row in the day's list.
        assertEquals(1, count(p, R.id.event_list));
    }

    @Test
    public void weekTab() {
        start(true);
        assertTrue(tab(2) instanceof WeekPagerFragment);
        assertTrue(text(a.findViewById(R.id.drawer), R.id.text_title).matches("اردیبهشت \u200f?۱۴۰۳"));
        // The seeded event is on a Wednesday, so only the Wednesday column lists it and the
        // Thursday column is empty.
        assertEquals(1, count(page(R.id.view_weeks), R.id.weekly_wed_event_list));
        assertEquals(0, count(page(R.id.view_weeks), R.id.weekly_thu_event_list));
    }

    // the drawer slides as it is drawn
    private static void settle(DrawerLayout drawer) {
        // 100 frames of 16 ms, about 1.6 s of looper time, each followed by computeScroll to step
        // the slide.
        for (int i = 0; i < 100; i++) {
            idle(16);
            drawer.computeScroll();
        }
    }

    @Test
    public void back() {
        start(false);
        DrawerLayout drawer = a.findViewById(R.id.drawer);
        a.findViewById(R.id.bt_drawer).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Back first closes an open drawer.
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        tab(2);
        // Back from the week tab returns to the month tab instead of leaving.
        a.onBackPressed();
        assertTrue(tab(-1) instanceof MonthPagerFragment);
        a.onBackPressed();
        // The first back on the month tab only shows the ask-again toast; a second back is needed
        // to finish.
        assertEquals(a.getString(R.string.exit_application_ask_again), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void calendarChooser() {
        long cal = start(true);
        a.findViewById(R.id.calendar_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        GridView grid = d.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.frame).performClick();
        // Earlier broadcasts are cleared so that index 0 below is the one sent after OK.
        shadowOf(app).clearBroadcastIntents();
        d.findViewById(android.R.id.button1).performClick();
        idle(100);
        assertFalse(d.isShowing());
        assertFalse(PrefsUtil.getStringSetPref(app, "KEY_CHOOSEN_CALENDARS", null).contains("" + cal));
        assertEquals("melsafen.calendar.UPDATE_WIDGET", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // With its calendar unchosen, the seeded event no longer shows in the month list.
        assertEquals(0, count(page(R.id.pager), R.id.events_list));
    }

    @Test
    public void calendarChooserAsksForReadCalendarFirst() {
        start(false);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        a.findViewById(R.id.calendar_button).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Only the low 16 bits of the request code are compared, so any bits set above them are
        // ignored.
        assertEquals(1246, req.requestCode & 0xffff);
        // While the permission is denied, the chooser dialog must not open.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // 0 is PackageManager.PERMISSION_GRANTED, so this reports the request as granted and the
        // chooser then opens.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.grid_view));
    }

    @Test
    public void drawer() {
        start(false);
        ListView list = a.findViewById(R.id.right_drawer);
        list.performItemClick(null, 2, 0);
        assertEquals(ConverterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 3, 0);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 100, unlike the converter and about
        // screens.
        assertEquals(100, settings.requestCode);
        list.performItemClick(null, 4, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private int headerIcon() {
        ImageView icon = a.findViewById(R.id.weather_card_icon);
        // The resource id the header icon's drawable was created from, so it can be compared with
        // R.drawable values.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void drawerHeaderIconFromPrayerTimesElseTheHour() {
        // a zone where it is about 15:00, and a place whose noon is about 12:00 there: by the
        // prayer times it is past midday (sunset icon), by the hour alone it is day (sunrise icon)
        TimeZone zone = TimeZone.getDefault();
        // The number of hours to add to the current UTC hour to reach 15:00, taken modulo 24; for
        // example, at 20:00 UTC it gives (-5 % 24 + 24) % 24 = 19.
        int offset = ((15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        // Values above 12 are moved into -11..12, so 19 becomes -5 and the zone is GMT-5, where
        // 20:00 UTC is 15:00.
        offset = offset > 12 ? offset - 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        try {
            start(false);
            assertEquals(R.drawable.ic_sunrise, headerIcon());
            PrefsUtil.putStringPref(app, "KEY_LOCATION_LAT", "30");
            // The sun moves 15 degrees of longitude per hour, so 15 * offset puts local solar noon
            // near 12:00 in the chosen zone.
            PrefsUtil.putStringPref(app, "KEY_LOCATION_LON", String.valueOf(15 * offset));
            // The header is checked again after a pause and resume, which follow the new location
            // preferences.
            c.pause().resume();
            assertEquals(R.drawable.ic_sunset, headerIcon());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // picks the drawer's update item and waits for its outcome
    private void update(Callable<Boolean> done) throws Exception {
        start(false);
        ((ListView) a.findViewById(R.id.right_drawer)).performItemClick(null, 1, 0);
        // Up to 500 rounds, each of 10 ms looper time and 10 ms real sleep, since the update runs
        // off the main thread.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        // Fails if the outcome never appeared within the polling rounds.
        assertTrue(done.call());
    }

    // serves the update from this machine
    private String serve(int status, byte[] body, Callable<Boolean> done) throws Exception {
        String[] path = new String[1];
        // Port 0 makes the system choose a free port on loopback; the chosen port is read back
        // into the update URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            path[0] = x.getRequestURI().getPath();
            // A length of -1 sends no body, so only a 200 status carries the given bytes and body
            // may be null otherwise.
            x.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200)
                x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        PrefsUtil.putStringPref(app, "KEY_UPDATE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            update(done);
        } finally {
            // The server is stopped even if update fails, so its port and thread are released.
            server.stop(0);
        }
        // The path the app asked for, or null if no request arrived.
        return path[0];
    }

    private Callable<Boolean> dialogSays(int viewId, int stringId) {
        return () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Checks the latest dialog for a view with viewId whose text equals the string, so a
            // test can wait on either its title or its message.
            View m = d == null ? null : d.findViewById(viewId);
            return m != null && a.getString(stringId).equals(((TextView) m).getText().toString());
        };
    }

    @Test
    public void updateInstallsTheServedData() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The body is written with DataOutputStream: an int, two longs spanning 2030, then two
        // records, each a long day, a UTF title and a byte flag.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(99);
        out.writeLong(time(2030, 0, 1, 0));
        out.writeLong(time(2030, 11, 31, 0));
        out.writeLong(time(2030, 4, 5, 0));
        out.writeUTF("مناسبت تازه");
        out.writeByte(1);
        out.writeLong(time(2030, 4, 6, 0));
        out.writeUTF("روز یادبود");
        out.writeByte(0);
        String path = serve(200, bytes.toByteArray(), () -> a != null && a.getString(R.string.update_complete).equals(ShadowToast.getTextOfLatestToast()));
        // The requested path must have the form /update.<digits>.<digits>.bin.
        assertTrue(path, path.matches("/update\\.\\d+\\.\\d+\\.bin"));
        assertEquals("مناسبت تازه", new OccasionsDao().getOccasionsBetween(time(2030, 4, 5, 0), time(2030, 4, 6, 0)).get(0).getTitle());
        List<EventRecord> occasions = CalendarRepository.getInstance(app).queryEvents(time(2030, 4, 5, 0), time(2030, 4, 7, 0));
        assertEquals("روز یادبود", occasions.get(1).getEvent().getTitle());
        // The flags read back are true and false, matching bytes 1 and 0 in the served records, in
        // day order.
        assertEquals(List.of(true, false), List.of(occasions.get(0).getFlag(), occasions.get(1).getFlag()));
    }

    @Test
    public void progressDialogReplacesTheOpenOneAndCancelsOnce() {
        start(false);
        DialogHelper.showProgressDialog(a, "نصب", "صبر کنید", false, null);
        idle(10);
        Dialog first = ShadowDialog.getLatestDialog();
        int[] cancels = {0};
        DialogHelper.showProgressDialog(a, "دریافت", "صبر کنید", true, d -> cancels[0]++);
        idle(10);
        // Showing a second progress dialog dismisses the one already open.
        assertFalse(first.isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        idle(10);
        // The negative button runs the cancel listener exactly once.
        assertEquals(1, cancels[0]);
    }

    @Test
    public void updateNotFound() throws Exception {
        serve(404, null, dialogSays(R.id.message, R.string.update_not_availabel));
    }

    @Test
    public void updateWithoutServerShowsTheError() throws Exception {
        // Points the update at port 1 on loopback, where the test expects no server, so the
        // request fails and the dialog title shows dpal_error.
        PrefsUtil.putStringPref(app, "KEY_UPDATE_URL", "http://127.0.0.1:1/");
        update(dialogSays(R.id.alertTitle, R.string.dpal_error));
    }
}
