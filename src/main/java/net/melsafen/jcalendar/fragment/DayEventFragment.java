/*
 * Shows one day's page: a date header, an optional block of prayer times and a list of the
 * calendar events that fall on that day. newInstance stores the day and the pager position as
 * arguments, and onViewCreated reads them back, fills the header, wires the add button, sizes the
 * landscape panels and then calls loadEvents. loadEvents queries the whole month for the chosen
 * calendars and narrows the result to this day. Returning from the view or add screens goes
 * through onActivityResult and onRefresh, which reload the list.
 */
package net.melsafen.jcalendar.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.activity.EventAddActivity;
import net.melsafen.jcalendar.activity.EventViewActivity;
import net.melsafen.jcalendar.adapter.EventAdapter;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.PermissionUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.weather.PrayerTimeProvider;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;

public class DayEventFragment extends BaseFragment {

    /**
     * Pager position, read from the "index" argument in onViewCreated; MonthPageFragment.getPage
     * finds a page by matching this value.
     */
    private int index;
    private ListView eventList;
    /**
     * Day shown, in epoch millis, taken from the "date" argument; it stays 0 until onViewCreated
     * runs, so getDate and loadEvents rely on that call having happened.
     */
    private long date;

    /**
     * Ids of the chosen calendars come from a string-set preference, falling back to the
     * repository's default ids, and each one is parsed with Long.parseLong, so a non-numeric entry
     * throws NumberFormatException. Events are fetched for the whole month around date and then
     * filtered by GeneralUtil.eventsOnDay.
     */
    private void loadEvents() {
        // read events
        Set<String> ids = PrefsUtil.getStringSetPref(getActivity(), "KEY_CHOOSEN_CALENDARS",
                CalendarRepository.getInstance(getActivity()).getDefaultCalendarIds());
        Iterator<String> iter = ids.iterator();
        List<Long> calIds = new ArrayList<Long>();
        while (iter != null && iter.hasNext())
            calIds.add(Long.parseLong(iter.next()));

        CalendarRepository calendarRepository = CalendarRepository.getInstance(getActivity());
        ArrayList<EventRecord> monthEvents = calendarRepository.getEvents(GeneralUtil.startOfMonth(this.date),
                GeneralUtil.endOfMonth(this.date), calIds.toArray(new Long[calIds.size()]),
                hasReadCalendarPermission());

        // With no view (before creation or after it is destroyed) the query still runs, but no
        // widget is touched.
        if (getView() == null)
            return;

        ArrayAdapter<EventRecord> adapter = new EventAdapter(getActivity(), R.layout.event_list_item,
                GeneralUtil.eventsOnDay(monthEvents, Long.valueOf(this.date)));

        eventList.setAdapter(adapter);
        // Clicking an event opens EventViewActivity with the record as the "event" extra; the
        // request code is 0 and the result is ignored, because onActivityResult reloads in every
        // case.
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventRecord e = (EventRecord) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), EventViewActivity.class);
                intent.putExtra("event", e);
                startActivityForResult(intent, 0);
            }
        });

        View emptyTextView;
        // The empty-state text is shown only when the day has no events and is hidden otherwise,
        // so it never stays up after events appear.
        if (adapter.getCount() == 0) {
            emptyTextView = getView().findViewById(R.id.noEventTextView);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView = getView().findViewById(R.id.noEventTextView);
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The new event defaults to this page's day at the current hour and minute; seconds and
     * milliseconds come from date. For example, a page date at midnight and a clock reading 14:35
     * give that day at 14:35:00.000 as the "date" extra.
     */
    private void addEvent() {
        Intent intent = new Intent(getActivity(), EventAddActivity.class);

        PersianCalendar curDate = new PersianCalendar();
        curDate.setTime(new Date());
        Calendar eventDate = Calendar.getInstance();
        eventDate.setTimeInMillis(date);
        eventDate.set(Calendar.HOUR_OF_DAY, curDate.get(Calendar.HOUR_OF_DAY));
        eventDate.set(Calendar.MINUTE, curDate.get(Calendar.MINUTE));

        intent.putExtra("date", eventDate.getTimeInMillis());
        startActivityForResult(intent, 0);
    }

    /**
     * Passing values as arguments rather than through fields lets the platform restore them when
     * it recreates the fragment.
     */
    public static DayEventFragment newInstance(long date, int index) {
        DayEventFragment f = new DayEventFragment();
        Bundle args = new Bundle();
        args.putLong("date", date);
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onRefresh() {
        loadEvents();
    }

    public int getIndex() {
        return index;
    }

    public Long getDate() {
        return date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_day_events, container, false);
    }

    /**
     * Reloads after any returning activity, whatever the request or result code, so added, edited
     * or deleted events show up.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onRefresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        index = getArguments().getInt("index");

        TextView dayText = (TextView) getView().findViewById(R.id.dayText);
        TextView yearText = (TextView) getView().findViewById(R.id.yearText);
        TextView dayOfWeek = (TextView) getView().findViewById(R.id.dayOfWeek);
        eventList = (ListView) getView().findViewById(R.id.event_list);
        View btnAdd = getView().findViewById(R.id.btnAddSingle);

        // Day, month name and year come from a PersianCalendar; month names are indexed by
        // Calendar.MONTH and weekday names by Calendar.DAY_OF_WEEK.
        PersianCalendar c = new PersianCalendar();
        date = getArguments().getLong("date");
        c.setTimeInMillis(date);
        dayText.setText(TextFormatter.format(String.valueOf(c.get(Calendar.DAY_OF_MONTH))));
        yearText.setText(CalendarNames.monthNames[c.get(Calendar.MONTH)] + " "
                + TextFormatter.formatRtl(String.valueOf(c.get(Calendar.YEAR))));
        dayOfWeek.setText(CalendarNames.weekdayNames[c.get(Calendar.DAY_OF_WEEK)]);

        TextView dayOfWeek2 = (TextView) getView().findViewById(R.id.dayOfWeek2);
        // A second line shows the same date through GeneralUtil.formatDate with the pattern "d
        // MMMM yyyy".
        dayOfWeek2.setText(GeneralUtil.formatDate(date, "d MMMM yyyy"));

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEvent();
            }
        });

        List<String> times;
        // Prayer times are computed only when all three checks pass; if any one fails, the
        // "KEY_AZAN_NOTIF" preference is written as false, so the setting is switched off as well
        // as hidden.
        if (PrefsUtil.isLegacyDevice() && PrefsUtil.isAzanNotificationEnabled() && PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            times = PrayerTimeProvider.getPrayerTimes(getActivity(), date);
        } else {
            PrefsUtil.putBooleanPref(getContext(), "KEY_AZAN_NOTIF", false);
            times = null;
        }
        // The list is read at indexes 0 to 7, so it must hold at least eight entries or get
        // throws.
        if (times != null) {
            ((TextView) getView().findViewById(R.id.farjrTime)).setText(TextFormatter.format(times.get(0)));
            ((TextView) getView().findViewById(R.id.tolooTime)).setText(TextFormatter.format(times.get(1)));
            ((TextView) getView().findViewById(R.id.masrTime)).setText(TextFormatter.format(times.get(2)));
            ((TextView) getView().findViewById(R.id.maghribTime)).setText(TextFormatter.format(times.get(3)));
            ((TextView) getView().findViewById(R.id.eshaaTime)).setText(TextFormatter.format(times.get(4)));
            ((TextView) getView().findViewById(R.id.saadatTime)).setText(TextFormatter.format(times.get(5)));
            ((TextView) getView().findViewById(R.id.nahsTime)).setText(TextFormatter.format(times.get(6)));
            ((TextView) getView().findViewById(R.id.soghoodTime)).setText(TextFormatter.format(times.get(7)));

            View parent = getView().findViewById(R.id.aazanTimes);
            parent.setVisibility(View.VISIBLE);
        } else {
            View parent = getView().findViewById(R.id.aazanTimes);
            parent.setVisibility(View.GONE);
        }

        // On the first landscape page, while the cached right-panel size is still 0, the view
        // stays invisible until the panels have been measured, so it does not flash at the wrong
        // widths.
        if (isLandscape() && JCalendarApplication.cachedLandscapeRightPanelSize == 0) {
            getView().setVisibility(View.INVISIBLE);
            // panel sizes are measured once, after the first layout pass
            Runnable layout = new Runnable() {
                @Override
                public void run() {
                    if (getView() == null)
                        return;

                    if (getView().getWidth() == 0) {
                        getView().post(this);
                        return;
                    }
                    getView().setVisibility(View.VISIBLE);
                    // If the orientation is no longer landscape, the view is shown but nothing is
                    // cached, so the next landscape page measures again.
                    if (!isLandscape())
                        return;

                    ViewGroup twoPanel = (ViewGroup) getView().findViewById(R.id.twoPanel);
                    ViewGroup rightPanel = (ViewGroup) getView().findViewById(R.id.rightPanelParent);

                    // Right width is the smaller of (int)(height / 6.5) * 7 and (int)(width *
                    // 0.7). For a 1200 by 650 panel that is min(100 * 7, 840) = 700.
                    JCalendarApplication.cachedLandscapeRightPanelSize = Math.min(
                            (int) (twoPanel.getHeight() / 6.5) * 7, (int) (twoPanel.getWidth() * 0.7f));
                    rightPanel.getLayoutParams().width = JCalendarApplication.cachedLandscapeRightPanelSize;

                    View landscapeEventsStart = getView().findViewById(R.id.landscapeEventsStart);
                    ViewGroup landscapeEventsStartParent = (ViewGroup) landscapeEventsStart.getParent();
                    // Left width is whatever the right panel leaves of the parent's inner width.
                    // With a 1200 parent, 16 padding on each side and a 700 right panel: 1200 - 32
                    // - 700 = 468.
                    JCalendarApplication.cachedLandscapeLeftPanelSize = landscapeEventsStartParent.getWidth() - landscapeEventsStartParent.getPaddingLeft()
                            - landscapeEventsStartParent.getPaddingRight() - JCalendarApplication.cachedLandscapeRightPanelSize;
                    landscapeEventsStart.getLayoutParams().width = JCalendarApplication.cachedLandscapeLeftPanelSize;

                    landscapeEventsStart.requestLayout();
                }
            };
            getView().post(layout);
        } else if (isLandscape()) {
            ((ViewGroup) getView().findViewById(R.id.rightPanelParent)).getLayoutParams().width = JCalendarApplication.cachedLandscapeRightPanelSize;
            View landscapeEventsStart = getView().findViewById(R.id.landscapeEventsStart);
            landscapeEventsStart.getLayoutParams().width = JCalendarApplication.cachedLandscapeLeftPanelSize;
            landscapeEventsStart.requestLayout();
        }

        // Events load last, after eventList has been assigned above.
        loadEvents();
    }
}
