/*
 * Shows one calendar day: a header with the Persian day, month, year and weekday, the day's prayer
 * times, the list of events from the chosen calendars, a native ad and a button to add an event.
 * newInstance stores the day and index as fragment arguments, and onViewCreated reads them before
 * filling the header, prayer times and landscape panel widths, then calls loadEvents, which also
 * requests the ad. Activities started for viewing or adding events return through
 * onActivityResult, which reloads the list. Landscape panel widths are kept in static fields on
 * the application class, so they are measured once and reused by later fragments.
 */
package net.melsafen.jcalendar.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.tapsell.plus.AdHolder;
import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.TapsellPlus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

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

public class DayFragment extends BaseFragment {
    private ListView listView;
    /**
     * Milliseconds of the shown day, read from the arguments in onViewCreated; it can be any time
     * within the day, since queries use its start and end of day.
     */
    private long date;
    private int index;
    private FrameLayout adContainer;
    private AdHolder adHolder;

    /**
     * The arguments survive fragment re-creation, which is why the day and index are passed this
     * way rather than set on fields.
     */
    public static DayFragment newInstance(long dateInMillis, int index) {
        DayFragment f = new DayFragment();
        Bundle b = new Bundle();
        b.putLong("date", dateInMillis);
        b.putInt("index", index);
        f.setArguments(b);
        return f;
    }

    private void loadEvents() {
        // The chosen calendar ids are stored as strings and parsed to longs below, so a stored
        // value that is not a number makes Long.parseLong throw.
        Collection<String> calendarIDs = PrefsUtil.getStringSetPref(getActivity(),
                "KEY_CHOOSEN_CALENDARS", CalendarRepository.getInstance(getActivity()).getDefaultCalendarIds());

        Iterator<String> strCalIDs = calendarIDs.iterator();
        List<Long> calIDs = new ArrayList<>();
        while (strCalIDs != null && strCalIDs.hasNext()) {
            calIDs.add(Long.parseLong(strCalIDs.next()));
        }

        // The query covers the whole day from start to end, and eventsOnDay then narrows the
        // result to the shown date before display.
        final ArrayList<EventRecord> data =
                CalendarRepository.getInstance(getActivity())
                        .getEvents(GeneralUtil.startOfDay(date),
                                GeneralUtil.endOfDay(date),
                                calIDs.toArray(new Long[calIDs.size()]), hasReadCalendarPermission());


        // The events are fetched even when the view is gone; only the list, click handling and
        // empty message need the view, while the ad request still runs.
        if (getView() != null) {
            EventAdapter adapter = new EventAdapter(getActivity(),
                    R.layout.li_event_item, GeneralUtil.eventsOnDay(data, date));
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EventRecord event = (EventRecord) parent
                            .getItemAtPosition(position);

                    Intent i = new Intent(getActivity(),
                            EventViewActivity.class);
                    i.putExtra("event", event);
                    // Request code 0 is not checked; any return from the view screen causes a
                    // refresh.
                    startActivityForResult(i, 0);
                }
            });
            // The empty message follows the filtered adapter count, not the raw query size.
            if (adapter.getCount() == 0)
                getView().findViewById(R.id.no_event).setVisibility(
                        View.VISIBLE);
            else
                getView().findViewById(R.id.no_event).setVisibility(
                        View.GONE);
        }

        loadAd();
    }

    private void loadAd() {
        TapsellPlus.requestNativeBanner(getActivity(), "YOUR_TAPSELL_ZONE_ID", new AdRequestCallback() {

            @Override
            public void response() {
                // The response can arrive after the fragment is detached, when getActivity may be
                // null, so both callbacks stop unless it is still added.
                if (!isAdded()) return;
                adContainer.setVisibility(View.VISIBLE);
                TapsellPlus.showAd(getActivity(), adHolder, "YOUR_TAPSELL_ZONE_ID");
            }

            @Override
            public void error(String message) {
                if (!isAdded()) return;
                adContainer.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Opens the add screen preset to the shown day at the current hour and minute; seconds and
     * milliseconds come from date.
     */
    private void startAddEvent() {
        Intent i = new Intent(getActivity(), EventAddActivity.class);

        Calendar now = new PersianCalendar();
        now.setTime(new Date());

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        // Example: if date falls on some day at 00:00 and it is now 14:35, the extra carries that
        // day at 14:35.
        c.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, now.get(Calendar.MINUTE));

        i.putExtra("date", c.getTimeInMillis());
        startActivityForResult(i, 0);
    }

    public void refresh() {
        loadEvents();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the primitive date boxed as a Long.
     */
    public Long getDate() {
        return date;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads whatever the result code is, so a cancelled screen also refreshes the list.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_day, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires the arguments from newInstance; without them getArguments returns null and this
        // throws.
        index = getArguments().getInt("index");
        TextView date_number = (TextView) getView().findViewById(R.id.date_number);
        TextView date_text2 = (TextView) getView().findViewById(R.id.date_text2);
        TextView date_text3 = (TextView) getView().findViewById(R.id.date_text3);
        TextView date_text4 = (TextView) getView().findViewById(R.id.date_text4);

        listView = (ListView) getView().findViewById(R.id.content);
        adContainer = view.findViewById(R.id.ad_container);
        adHolder = TapsellPlus.createAdHolder(getActivity(), adContainer, R.layout.native_ad_template);

        // A PersianCalendar is used so DAY_OF_MONTH, MONTH and YEAR give Persian values, which
        // index the Persian name arrays.
        Calendar c = new PersianCalendar();
        date = getArguments().getLong("date");
        c.setTimeInMillis(date);
        date_number.setText(TextFormatter.format(String.valueOf(c.get(Calendar.DAY_OF_MONTH))));
        date_text2.setText(CalendarNames.monthNames[c
                .get(Calendar.MONTH)]
                + " "
                + TextFormatter
                .format(String.valueOf(c
                        .get(Calendar.YEAR))));
        date_text3.setText(CalendarNames.weekdayNames[c
                .get(Calendar.DAY_OF_WEEK)]);
        date_text4.setText(GeneralUtil.formatDate(date, "d MMMM yyyy"));


        view.findViewById(R.id.add_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddEvent();
            }
        });

        // Prayer times are shown only when the azan notification is on, a location is saved and
        // fine location permission is granted; otherwise the notification preference is switched
        // off so it stays consistent with what can be computed.
        final List<String> prayerTimes;
        if (PrefsUtil.isAzanNotificationEnabled() && PrefsUtil.hasLocation()
                && PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            prayerTimes = PrayerTimeProvider.getPrayerTimes(getActivity(), date);
        else {
            prayerTimes = null;
            PrefsUtil.putBooleanPref(getContext(), "KEY_AZAN_NOTIF", false);
        }

        // The list is read at indices 0 to 7, so it must hold at least eight times in this order.
        if (prayerTimes != null) {
            ((TextView) getView().findViewById(R.id.azan_beforeDawn)).setText(TextFormatter.format(prayerTimes
                    .get(0)));
            ((TextView) getView().findViewById(R.id.azan_dawn)).setText(TextFormatter.format(prayerTimes
                    .get(1)));
            ((TextView) getView().findViewById(R.id.azan_sunrise)).setText(TextFormatter.format(prayerTimes
                    .get(2)));
            ((TextView) getView().findViewById(R.id.azan_halfDay)).setText(TextFormatter.format(prayerTimes
                    .get(3)));
            ((TextView) getView().findViewById(R.id.azan_noon)).setText(TextFormatter.format(prayerTimes
                    .get(4)));
            ((TextView) getView().findViewById(R.id.azan_AsrM)).setText(TextFormatter.format(prayerTimes
                    .get(5)));
            ((TextView) getView().findViewById(R.id.azan_AsrS)).setText(TextFormatter.format(prayerTimes
                                    .get(6)));
            ((TextView) getView().findViewById(R.id.azan_sunset)).setText(TextFormatter.format(prayerTimes
                    .get(7)));

            getView().findViewById(R.id.day_nextAzan).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.day_nextAzan).setVisibility(View.GONE);
        }

        // On the first landscape layout no panel width is cached yet, so the view is hidden until
        // it can be measured; later fragments take the else branch and reuse the cached widths.
        if (isLandscape() && JCalendarApplication.cachedLandscapeRightPanelSize == 0) {
            getView().setVisibility(View.INVISIBLE);
            // Wait until the view has been laid out, then size and cache both landscape panels.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The view may be destroyed before the posted runnable runs.
                    if (getView() == null)
                        return;

                    // A width of 0 means layout has not happened yet, so the runnable posts itself
                    // again and retries on a later pass.
                    if (getView().getWidth() == 0) {
                        getView().post(this);
                        return;
                    }
                    getView().setVisibility(View.VISIBLE);
                    if (isLandscape()) {
                        ViewGroup header = (ViewGroup) getView().findViewById(R.id.day_header);
                        ViewGroup rightPanel = (ViewGroup) getView().findViewById(R.id.day_main);
                        // The right panel takes the smaller of seven times the whole number of
                        // 6.5-pixel header rows and 70 percent of the header width. Example:
                        // header 520 by 1000 gives min(80 * 7, 700) = 560.
                        JCalendarApplication.cachedLandscapeRightPanelSize = Math.min((int) (header.getHeight() / 6.5) * 7, (int) (0.7F * header.getWidth()));
                        rightPanel.getLayoutParams().width = JCalendarApplication.cachedLandscapeRightPanelSize;

                        View content = getView().findViewById(R.id.day_content);
                        ViewGroup p = (ViewGroup) content.getParent();
                        // The left panel gets what remains of the parent's inner width, for
                        // example 1000 minus 560 is 440 with no padding.
                        JCalendarApplication.cachedLandscapeLeftPanelSize =
                                p.getWidth() - p.getPaddingLeft() - p.getPaddingRight() - JCalendarApplication.cachedLandscapeRightPanelSize;
                        content.getLayoutParams().width = JCalendarApplication.cachedLandscapeLeftPanelSize;
                        content.requestLayout();
                    }
                }
            };
            getView().post(r);
        } else if (isLandscape()) {
            ViewGroup rightPanel = (ViewGroup) getView().findViewById(R.id.day_main);
            rightPanel.getLayoutParams().width = JCalendarApplication.cachedLandscapeRightPanelSize;
            View content = getView().findViewById(R.id.day_content);
            content.getLayoutParams().width = JCalendarApplication.cachedLandscapeLeftPanelSize;
            content.requestLayout();
        }

        // Called last so the list and empty message use a view that is already set up.
        loadEvents();
    }
}
