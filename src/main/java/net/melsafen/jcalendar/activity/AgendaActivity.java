/*
 * Shows a scrolling agenda of days that have events inside a ParallaxScrollView, starting from the
 * day in the launch intent. addDays appends 20 days of rows at the bottom and records in nextDate
 * where the next batch begins. loadAgenda inserts the 15 days before currentDate at the top and
 * moves currentDate back to the new first day, so the two fields bound the days already shown. The
 * scroll view's bottom and top callbacks drive these two methods, and every scroll event refreshes
 * the month headers.
 */
package net.melsafen.jcalendar.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.melsafen.time.PersianDateFormat.CalendarNames;
import net.melsafen.jcalendar.R;
import net.melsafen.time.PersianCalendar;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.amaroidsdk.TrackHelper;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.view.AgendaDayView;
import net.melsafen.jcalendar.view.MonthDividerView;
import net.melsafen.jcalendar.view.MonthHeaderView;
import net.melsafen.jcalendar.view.ParallaxScrollView;

public class AgendaActivity extends BaseActivity implements ParallaxScrollView.ScrollViewListener {

    private ParallaxScrollView scrollView;

    private ViewGroup placeholder;

    private long currentDate;

    private long nextDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agenda_activity);

        setupHeader();

        placeholder = (ViewGroup) findViewById(R.id.linPlaceholder);
        scrollView = (ParallaxScrollView) findViewById(R.id.scroll);
        scrollView.setScrollViewListener(this);

        // The launching intent must carry extras; a missing "date" key reads as 0.
        currentDate = getIntent().getExtras().getLong("date");

        // Normalising to the start of the day makes currentDate a day boundary, which loadAgenda
        // steps back from in whole days.
        currentDate = GeneralUtil.startOfDay(currentDate);

        // First batch: rows for the 20 days from the start day, appended below anything already in
        // the placeholder.
        addDays(currentDate);

        TrackHelper.trackViewSubject(this, this);
    }

    @Override
    public void onScrolled(ParallaxScrollView scrollView, int x, int y, int oldX, int oldY) {

        // Looks the placeholder up again through the scroll view, by the same linPlaceholder id
        // the field was loaded from.
        ViewGroup placeholder = (ViewGroup) this.scrollView.findViewById(R.id.linPlaceholder);

        // Every MonthHeaderView in the list is refreshed on each scroll event, not only the
        // visible ones, so the cost grows with the number of months loaded.
        for (int t=0; t<placeholder.getChildCount(); t++) {
            View child = placeholder.getChildAt(t);
            if (child instanceof MonthHeaderView) {
                MonthHeaderView monthView = (MonthHeaderView) child;
                monthView.refresh();
            }
        }
    }

    @Override
    protected void refreshFragments() {
    }

    @Override
    public void onBottom(ParallaxScrollView scrollView) {
        // The next window starts the day after the last day scanned.
        addDays(nextDate);

    }

    @Override
    public void onTop(ParallaxScrollView scrollView) {
        // Reaching the top prepends earlier days rather than appending.
        loadAgenda(false);
    }

    /**
     * Wall-clock time of the last accepted loadAgenda call; -1 lets the first call pass.
     */
    long lastLoadTime = -1;

    /**
     * Set while loadAgenda builds rows, so a re-entrant call returns without adding any.
     */
    boolean loading = false;

    private void loadAgenda(boolean append) {
        // Throttle: a call within 5000 ms of the last accepted one is dropped, so a second top
        // bounce 3 seconds after the first adds nothing.
        if (System.currentTimeMillis() - lastLoadTime < 5000)
            return;
        lastLoadTime = System.currentTimeMillis();

        if (loading)
            return;

        loading = true;

        // Scans the 15 days before the first day scanned so far, which becomes the new first day.
        PersianCalendar cl = new PersianCalendar();
        cl.setTimeInMillis(currentDate);
        cl.add(Calendar.DATE, -15);

        long startTime = cl.getTimeInMillis();
        // currentDate moves back before any rows are built, so the next call scans the 15 days
        // before these; with currentDate on day D, this call covers D-15 through D-1 and leaves
        // currentDate at D-15.
        currentDate = startTime;

        PersianCalendar dc = new PersianCalendar();

        // Captured before insertion so the view can be scrolled back to it afterwards.
        final View firstRow = placeholder.getChildAt(0);
        int lastMonth = -1;
        // Insertion index for prepending: each month label and day row goes in at this index and
        // bumps it, so the new rows keep their date order above the old first row.
        int at = 0;
        // Scans 15 consecutive days, stepping with Calendar.DATE as addDays does; days with no
        // events add no rows.
        cl.setTimeInMillis(startTime);
        for (int t=0; t<15; t++) {
            long dayStart = cl.getTimeInMillis();
            cl.add(Calendar.DATE, 1);

            // Queries events from dayStart to the next day's start, then keeps those
            // GeneralUtil.eventsOnDay matches to dayStart.
            List<EventRecord> list = GeneralUtil.eventsOnDay(CalendarRepository.getInstance(this).getEvents(dayStart, cl.getTimeInMillis()), dayStart);

            if (list.size() == 0) continue;

            dc.setTimeInMillis(dayStart);
            // A month label is added whenever the month differs from the last labelled one, so
            // each month gets one label per call, the new year's Farvardin too.
            if (dc.get(Calendar.MONTH) != lastMonth){
                lastMonth = dc.get(Calendar.MONTH);

                TextView monthLabel = (TextView) getLayoutInflater().inflate(R.layout.row_agenda_month_started, placeholder, false);

                monthLabel.setText(CalendarNames.monthNames[dc.get(Calendar.MONTH)]+
                        " "+ TextFormatter.format(String.valueOf( dc.get(Calendar.YEAR) )));

                // Index -1 appends at the end; otherwise the label goes in at the running prepend
                // position.
                placeholder.addView(monthLabel, append ? -1 : at++);
            }

            String date = TextFormatter.format(String.valueOf( dc.get(Calendar.DATE) ));
            AgendaDayView dayView = new AgendaDayView(this);
            dayView.setData(dayStart, list, date, CalendarNames.monthNames[dc.get(Calendar.MONTH)]);

            if (append)
                placeholder.addView(dayView);
            else {
                placeholder.addView(dayView, at++);
                // Only prepended rows get this background colour; appended rows keep the default.
                dayView.setBackgroundColor(Color.parseColor("#90ff0000"));
            }

        }

        // firstRow was the first row before the insertion. Posting to the main looper defers the
        // scroll until this call returns, and it then brings that row back to the top.
        if (!append)
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, firstRow.getTop());
                }
            }, 0);

        loading = false;
    }

    private void addDays(long startDate) {
        int daysCount = 20; //for 20 days

        Calendar startSearch = Calendar.getInstance();
        // startSearch, a plain Calendar, sets the day boundaries; c holds the same instant as a
        // PersianCalendar, and day and month labels are read from c.
        PersianCalendar c = new PersianCalendar();
        startSearch.setTimeInMillis(startDate);
        for (int d=0; d<daysCount; d++) {
            // c is reset each pass to the day being scanned, before startSearch advances to the
            // next day.
            c.setTimeInMillis( startSearch.getTimeInMillis());

            long start = startSearch.getTimeInMillis();
            startSearch.add(Calendar.DATE, 1);
            long end = startSearch.getTimeInMillis();

            List<EventRecord> list = GeneralUtil.eventsOnDay(CalendarRepository.getInstance(this).getEvents(start, end), start);

            // The first day of a Persian month gets a header and divider even with no events;
            // starting on the 25th of a 30-day month, the 7th day scanned (d = 6) gets them.
            if (c.get(Calendar.DATE) == 1) {
                MonthHeaderView monthView = new MonthHeaderView(this);
                monthView.setDate(start);

                placeholder.addView(monthView);

                MonthDividerView dividerView = new MonthDividerView(this);
                dividerView.setDate(start);
                placeholder.addView(dividerView);
            }

            // An empty day adds no day row, but only after the month header check has run.
            if (list.size() == 0) continue;

            String date = TextFormatter.format(String.valueOf( c.get(Calendar.DATE) ));

            AgendaDayView dayView = new AgendaDayView(this);
            dayView.setData(start, list, date, CalendarNames.monthNames[c.get(Calendar.MONTH)]);

            placeholder.addView(dayView);

        }
        // nextDate ends 20 days after startDate, the first day not yet scanned, which onBottom
        // passes back in.
        nextDate = startSearch.getTimeInMillis();
    }

    @Override
    protected void onViewSelected(String selectedView) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
