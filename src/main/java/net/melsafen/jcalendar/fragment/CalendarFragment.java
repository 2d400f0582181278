/*
 * Shows one month page: a grid of day cells padded with days from the adjacent months, plus a list
 * of events for the selected day under a header naming it. onViewCreated finds the views and calls
 * loadArguments, which truncates the page date to midnight, builds the day keys and reaches
 * showDate. showDate reloads the month's events from the chosen calendars and binds or updates the
 * grid; refreshEventList then filters the day's events and calls updateHeader. selectedMillis,
 * events and days are shared by these steps and by the grid adapter, which reads events at bind
 * time, while cell clicks arrive through onCellClicked.
 */
package net.melsafen.jcalendar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.melsafen.log.LoggerFactory;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.activity.DashboardActivity;
import net.melsafen.jcalendar.activity.EventAddActivity;
import net.melsafen.jcalendar.activity.EventViewActivity;
import net.melsafen.jcalendar.activity.MainActivity;
import net.melsafen.jcalendar.adapter.CalendarEventKey;
import net.melsafen.jcalendar.adapter.EventAdapter;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.LeapCycleTable;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.jcalendar.view.CalendarCell;
import net.melsafen.jcalendar.view.MonthDaysGridRecyclerView;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat;

public class CalendarFragment extends BaseFragment {

    private static LoggerFactory.Logger LOG = LoggerFactory.getInstance().getLogger("CalendarFragment");

    /**
     * Selected day in epoch milliseconds; set by loadArguments, showDate and onCellClicked, and
     * read by the event list, the header and openAddEvent.
     */
    public Long selectedMillis;

    /**
     * First instant of the shown month, set only by buildMonthDays; loadEvents takes its query
     * range from it, so buildMonthDays must run before the first loadEvents.
     */
    private long monthStartMillis;
    private int daysInMonth;

    public CalendarRepository calendarDatabase;

    private MonthDaysGridRecyclerView monthGrid;
    private ListView eventList;

    public CalendarCell selectedCell = null;
    /**
     * Grid keys in reading order, each tagged -1, 0 or 1 for the previous, shown or next month.
     */
    private List<CalendarEventKey> days;
    private int pageIndex;

    public ArrayList<EventRecord> events = new ArrayList<>();

    /**
     * Page date taken from the arguments; 0 means none was given, and loadArguments replaces it
     * with the current time.
     */
    private long paramMillis = 0;

    /**
     * Replaces events with the records from the start to the end of the shown month, drawn from
     * the calendar ids saved under KEY_CHOOSEN_CALENDARS, or the repository's default ids when
     * none are saved. Ids are stored as strings and parsed with Long.parseLong, so a non-numeric
     * entry throws NumberFormatException. The read permission state is passed to the query as
     * well.
     */
    private void loadEvents() {
        Set<String> calendarIDs = PrefsUtil.getStringSetPref(getActivity(),
                "KEY_CHOOSEN_CALENDARS", CalendarRepository.getInstance(
                        getActivity()).getDefaultCalendarIds());

        Iterator<String> iterator = calendarIDs.iterator();
        ArrayList<Long> longCalendarIds = new ArrayList<>();

        while (iterator != null && iterator.hasNext()) {
            longCalendarIds.add(Long.parseLong(iterator.next()));
        }

        events = this.calendarDatabase.getEvents(GeneralUtil.startOfMonth(monthStartMillis), GeneralUtil.endOfMonth(monthStartMillis), longCalendarIds.toArray(new Long[longCalendarIds.size()]), hasReadCalendarPermission());

        // Debug output for the first event only; it does not change what is shown.
        if (events.size() > 0) {
            Log.d("eventTest", "read title: " + events.get(0).getEvent().getTitle());
            Log.d("eventTest", "read DtStart: " + events.get(0).getBegin());
            Log.d("eventTest", "read DtEnd: " + events.get(0).getEnd());
            Log.d("eventTest", "===========");
        }
    }

    /**
     * Filters the month's events down to the selected day with GeneralUtil.eventsOnDay and shows
     * them through an EventAdapter. Each row opens EventViewActivity with request code 0, so
     * onActivityResult refreshes the page afterwards. When the events window setting is off, the
     * list and the empty-state text are hidden, and the header gets null so only the Friday rule
     * can color it.
     */
    private void refreshEventList() {
        PersianCalendar currentDate = new PersianCalendar();
        currentDate.setTimeInMillis(selectedMillis);

        if (JCalendarApplication.inst.settings.showEventWindow) {
            List<EventRecord> eventData = GeneralUtil.eventsOnDay(events,
                    selectedMillis);
            {
                // The fragment can be detached by the time this runs; without an activity no
                // adapter can be built, so nothing is updated.
                if (getActivity() == null)
                    return;

                eventList.setVisibility(View.VISIBLE);
                ArrayAdapter<EventRecord> adapter = new EventAdapter(getActivity(),
                        R.layout.list_event_item, eventData);
                eventList.setAdapter(adapter);

                eventList
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                EventRecord record = (EventRecord) parent
                                        .getItemAtPosition(position);

                                Intent intent = new Intent(getActivity(),
                                        EventViewActivity.class);
                                intent.putExtra("event", record);
                                startActivityForResult(intent, 0);
                            }
                        });

                updateHeader(currentDate, eventData);

                // The no_event text appears only when the selected day has no events.
                if (adapter.getCount() == 0)
                    getView().findViewById(R.id.no_event).setVisibility(
                            View.VISIBLE);
                else
                    getView().findViewById(R.id.no_event).setVisibility(
                            View.GONE);

            }
        } else {
            eventList.setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.no_event).setVisibility(View.GONE);

            updateHeader(currentDate, null);
        }
    }

    /**
     * Opens EventAddActivity with the selected day set to the current hour and minute: a selected
     * day at 00:00 opened at 14:37 passes that day at 14:37 as the date extra. Request code 0
     * makes onActivityResult refresh the page when the activity returns.
     */
    private void openAddEvent() {
        Intent intent = new Intent(getActivity(), EventAddActivity.class);

        Calendar curDate = new PersianCalendar();
        curDate.setTime(new Date());

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(selectedMillis);
        date.set(Calendar.HOUR_OF_DAY, curDate.get(Calendar.HOUR_OF_DAY));
        date.set(Calendar.MINUTE, curDate.get(Calendar.MINUTE));

        intent.putExtra("date", date.getTimeInMillis());
        startActivityForResult(intent, 0);
    }

    /**
     * Builds the month's grid keys and records monthStartMillis and daysInMonth. The month length
     * comes from LeapCycleTable's per-year table, indexed by the 0-based month. DAY_OF_WEEK % 7
     * maps Saturday to 0, Sunday to 1 and Friday to 6, so weeks start on Saturday; a month that
     * begins on a Monday gets two leading keys, Saturday and Sunday, from the previous month.
     */
    private List<CalendarEventKey> buildMonthDays(Long millis) {
        this.monthStartMillis = GeneralUtil.startOfMonth(millis);
        LeapCycleTable calendar = new LeapCycleTable();
        calendar.setTimeInMillis(monthStartMillis);

        daysInMonth = calendar.getYearData(calendar.get(Calendar.YEAR))[calendar
                .get(Calendar.MONTH)];

        int startDay = calendar.get(Calendar.DAY_OF_WEEK) % 7;

        List<CalendarEventKey> days = new ArrayList<>();
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        startCal.setTimeInMillis(monthStartMillis);
        endCal.setTimeInMillis(monthStartMillis);

        // Steps back startDay days, so the leading keys run forward up to the day before the month
        // starts.
        endCal.add(Calendar.DAY_OF_YEAR, -startDay);

        for (int i = 0; i < startDay; i++) {
            days.add(new CalendarEventKey(endCal.getTimeInMillis(), -1));
            endCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        for (int i = 0; i < daysInMonth; i++) {
            days.add(new CalendarEventKey(startCal.getTimeInMillis(), 0));
            startCal.add(Calendar.DAY_OF_YEAR, 1);
            // If adding a day lands on 23:00, one more day is added before the hour is reset to 0,
            // so the next key falls on the following midnight rather than repeating the same date.
            if (startCal.get(Calendar.HOUR_OF_DAY) == 23) {
                startCal.add(Calendar.DAY_OF_YEAR, 1);
            }
            startCal.set(Calendar.HOUR_OF_DAY, 0);
        }

        // Trailing keys carry offset 1 and continue from the day after the month's last day.
        for (int i = 0; i < days.size() % 7; i++) {
            days.add(new CalendarEventKey(startCal.getTimeInMillis(), 1));
            startCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        return days;
    }

    /**
     * Creates the page for pager position page, shifted by MONTH_PAGE_COUNT - page - 1 -
     * HALF_PAGE_COUNT months. With the default 2000 pages this is 999 - page: page 999 shows the
     * month of millis, page 998 the next month and page 1000 the previous one. The date and the
     * index go into the arguments that loadArguments reads.
     */
    public static CalendarFragment newInstance(long millis, int page) {
        PersianCalendar calendar = new PersianCalendar();

        calendar.setTimeInMillis(millis);
        calendar.add(PersianCalendar.MONTH,
                MONTH_PAGE_COUNT - page - 1 - HALF_PAGE_COUNT);

        LOG.debug("month init is " + calendar.getTime().getTime() + " index:" + page);

        CalendarFragment curFragment = new CalendarFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("PARAM_DATE", calendar.getTime().getTime());
        bundle.putInt("PARAM_INDEX", page);
        curFragment.setArguments(bundle);

        return curFragment;
    }

    /**
     * Moves the selection by months and shows the result. Any negative addition goes back exactly
     * one month by rebuilding the date as a yyyy/MM/dd string with the same day of month, wrapping
     * month 1 to month 12 of the prior year, so 1402/1/15 becomes 1401/12/15. Zero or positive
     * values use PersianCalendar.add instead. If parsing fails, the date stays at selectedMillis.
     */
    private void navigateMonth(int addition, boolean notify) {

        PersianCalendar calendar = new PersianCalendar();

        if (addition < 0) {
            Date date = new Date(selectedMillis);

            SimpleDateFormat sdf = new PersianDateFormat("yyyy/MM/dd");

            PersianCalendar cal = new PersianCalendar();
            cal.setTimeInMillis(selectedMillis);
            // PersianCalendar.MONTH is 0-based, so 1 is added to get the month number written into
            // the string.
            int month = cal.get(PersianCalendar.MONTH) + 1;
            int year = cal.get(PersianCalendar.YEAR);
            if (month - 1 < 1) {
                month = 12;
                year--;
            } else {
                month--;
            }

            String today = year + "/" + month + "/"
                    + cal.get(PersianCalendar.DAY_OF_MONTH);
            try {
                date = sdf.parse(today);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            calendar.setTimeInMillis(date.getTime());
        } else {
            calendar.setTimeInMillis(selectedMillis);
            calendar.add(PersianCalendar.MONTH, addition);
        }

        showDate(calendar.getTimeInMillis());
    }

    /**
     * The first call installs a MonthAdapter over days. Later calls keep that adapter and hand the
     * reloaded events to each visible CalendarCell. The loop stops if the fragment loses its
     * activity partway through.
     */
    private void showDate(long millis) {
        selectedMillis = millis;
        loadEvents();

        if (monthGrid.getAdapter() == null) {
            monthGrid.setAdapter(new MonthAdapter(days));
        } else {
            for (int i = 0; i < monthGrid.getChildCount(); i++) {
                if (getActivity() == null) {
                    return;
                }
                View view = monthGrid.getChildAt(i);
                if (view instanceof CalendarCell) {
                    ((CalendarCell) view).setEvents(events);
                }
            }
        }

        refreshEventList();
    }

    /**
     * Writes "weekday day month" into the header and makes a tap on it open the day view. The text
     * uses palette color 7, or color 6 when the day is a Friday or any of its events has its flag
     * set; the first match returns. Any exception, such as a bad array index, is printed, and the
     * header stays partly updated.
     */
    private void updateHeader(PersianCalendar currentDate, List<EventRecord> eventData) {
        try {
            // weekdayNames is indexed by DAY_OF_WEEK, which runs from 1 to 7. monthNames is
            // indexed by the 0-based month.
            String week = PersianDateFormat.CalendarNames.weekdayNames[currentDate
                    .get(Calendar.DAY_OF_WEEK)];
            int day = currentDate.get(Calendar.DAY_OF_MONTH);
            String month = PersianDateFormat.CalendarNames.monthNames[currentDate
                    .get(Calendar.MONTH)];

            TextView dateView = getView().findViewById(R.id.date_view);
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDayView();
                }
            });

            dateView.setText(TextFormatter.format(week + " " + day + " "
                    + month));
            dateView.setTextColor(ThemeManager.getThemePalette()[7]);

            if (currentDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                dateView.setTextColor(ThemeManager.getThemePalette()[6]);

                return;
            } else {
                if (eventData != null) {
                    for (EventRecord eventRecord : eventData) {
                        if (currentDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY || eventRecord.getFlag()) {
                            dateView.setTextColor(ThemeManager.getThemePalette()[6]);

                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDateChanged(Long millis) {
    }

    /**
     * Reloads the month's events, rebinds every grid cell through notifyDataSetChanged, then
     * rebuilds the day list. It needs monthGrid, so it only works after onViewCreated;
     * onActivityResult and PagedCalendarFragment.refreshAdjacentPages call it.
     */
    @Override
    public void onRefresh() {
        loadEvents();
        monthGrid.getAdapter().notifyDataSetChanged();

        refreshEventList();
    }

    public long getPageIndex() {
        return pageIndex;
    }

    public long getParamMillis() {
        return paramMillis;
    }

    public Long getSelectedMillis() {
        return selectedMillis;
    }

    private class DayViewHolder extends RecyclerView.ViewHolder {
        CalendarCell cell;

        public DayViewHolder(View itemView) {
            super(itemView);
            cell = itemView.findViewById(R.id.day_cell);
        }
    }

    /**
     * Within each row of seven, positions are mirrored against days with index = row * 7 + (6 -
     * position % 7). So position 0 shows days[6], position 6 shows days[0] and position 7 shows
     * days[13], placing the first day of each week in the rightmost column. The flag passed to
     * bind is true only for the leftmost column.
     */
    private class MonthAdapter extends RecyclerView.Adapter<DayViewHolder> {
        private List<CalendarEventKey> days;

        MonthAdapter(List<CalendarEventKey> days) {
            this.days = days;
        }

        @Override
        public void onBindViewHolder(DayViewHolder holder, int position) {
            int row = position / 7;
            int index = row * 7 + (6 - position % 7);
            CalendarEventKey key = days.get(index);
            holder.cell.bind(key, position % 7 == 0, events,
                    CalendarFragment.this, monthGrid.getColumnWidth());
            // A minimum height equal to the column width keeps the cells at least square.
            holder.cell.setMinimumHeight(monthGrid.getColumnWidth());
        }

        @Override
        public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.month_day_item, parent, false);
            return new DayViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return days.size();
        }
    }

    /**
     * A MainActivity host switches to tab 1 and a DashboardActivity opens its own day view; any
     * other host does nothing.
     */
    public void openDayView() {
        if ((getActivity() != null && getActivity() instanceof MainActivity))
            ((MainActivity) getActivity()).selectTab(1);
        else if (getActivity() instanceof DashboardActivity)
            ((DashboardActivity) getActivity()).openDayView();
    }

    /**
     * Fetches and initializes the repository, takes the page date (the current time if absent),
     * truncates it to local midnight, builds the day keys and shows that date. Through showDate it
     * uses monthGrid and eventList, so those must be found first, as onViewCreated does.
     */
    public void loadArguments() {
        calendarDatabase = CalendarRepository.getInstance(
                getActivity());
        calendarDatabase.init(getActivity());

        if (getArguments() != null) {
            paramMillis = getArguments().getLong("PARAM_DATE");
        }

        if (paramMillis == 0) {
            paramMillis = System.currentTimeMillis();
        }

        pageIndex = getArguments().getInt("PARAM_INDEX");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(paramMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        paramMillis = calendar.getTimeInMillis();
        selectedMillis = paramMillis;

        days = buildMonthDays(selectedMillis);

        // An addition of 0 takes the PersianCalendar.add branch, so this only shows
        // selectedMillis.
        navigateMonth(0, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    /**
     * Both activities started here use request code 0, and the page is refreshed whatever the
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onRefresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        eventList = view.findViewById(R.id.events_list);
        if (JCalendarApplication.inst.settings.showEventWindow)
            eventList.setVisibility(View.VISIBLE);
        else
            eventList.setVisibility(View.INVISIBLE);

        monthGrid = view.findViewById(R.id.grid_view);

        // Runs only after both views are found, since showDate and refreshEventList use them.
        loadArguments();

        View addButton = getView().findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddEvent();
            }
        });

        // In landscape the panel widths are computed once and cached in static
        // JCalendarApplication fields, where a right width of 0 means not yet measured. The view
        // stays invisible until the runnable sees a nonzero width, reposting itself until layout
        // has run. The right panel takes the smaller of (int)(height / 6.5) * 7 and 70% of the
        // width: a 650 by 1200 container gives min(700, 840) = 700. The month view gets the rest
        // of its parent's width inside the padding. Later pages reuse the cached sizes in the else
        // branch.
        if (isLandscape() && JCalendarApplication.cachedLandscapeRightPanelSize == 0) {
            getView().setVisibility(View.INVISIBLE);
            final Runnable resizeTask = new Runnable() {

                @Override
                public void run() {
                    // The fragment's view may be gone by the time the posted task runs.
                    if (getView() == null) {
                        return;
                    }
                    if (getView().getWidth() == 0) {
                        getView().post(this);
                        return;
                    }
                    getView().setVisibility(View.VISIBLE);
                    if (isLandscape()) {
                        ViewGroup parentView = getView().findViewById(R.id.main_fragment_container);
                        ViewGroup rightPanel = getView().findViewById(R.id.right_panel);

                        JCalendarApplication.cachedLandscapeRightPanelSize =
                                Math.min((int) (parentView.getHeight() / 6.5) * 7,
                                        (int) (parentView.getWidth() * 0.7f));

                        rightPanel.getLayoutParams().width = JCalendarApplication.cachedLandscapeRightPanelSize;

                        View monthView = getView().findViewById(R.id.month_view);

                        ViewGroup pv = (ViewGroup) monthView.getParent();
                        JCalendarApplication.cachedLandscapeLeftPanelSize =
                                pv.getWidth() - pv.getPaddingLeft() - pv.getPaddingRight() - JCalendarApplication.cachedLandscapeRightPanelSize;
                        monthView.getLayoutParams().width = JCalendarApplication.cachedLandscapeLeftPanelSize;
                        monthView.requestLayout();
                    }
                }
            };
            getView().post(resizeTask);
        } else if (isLandscape()) {
            ViewGroup rightPanel = getView().findViewById(R.id.right_panel);
            rightPanel.getLayoutParams().width = JCalendarApplication.cachedLandscapeRightPanelSize;

            View monthView = getView().findViewById(R.id.month_view);
            monthView.getLayoutParams().width = JCalendarApplication.cachedLandscapeLeftPanelSize;
            monthView.requestLayout();
        }
    }

    /**
     * Only cells of the shown month (monthOffset 0) can be selected; leading and trailing cells
     * return false. selectedMillis is set before both cells are repainted.
     */
    public boolean onCellClicked(CalendarCell cell) {
        if (cell.cellData != null && cell.cellData.monthOffset == 0) {
            selectedMillis = cell.getDate();
            onDateChanged(selectedMillis);
            if (selectedCell != null) {
                selectedCell.updateAppearance();
            }
            selectedCell = cell;
            selectedCell.updateAppearance();

            // The day list and header follow the new day; the month's events are not reloaded.
            refreshEventList();
            return true;
        }
        return false;
    }
}
