/*
 * Shows one Saturday-to-Friday week as seven columns, each with a date label and a list of events.
 * onViewCreated reads the week date and the selected date from the arguments set by newInstance.
 * populateWeeks then loads the events of the chosen calendars for the seven days starting at that
 * Saturday's midnight. It fills each column and colours it for a holiday, the selected day or
 * today. Tapping an event opens EventViewActivity, and when that returns the week is rebuilt
 * through onRefresh.
 */
package net.melsafen.jcalendar.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.activity.EventViewActivity;
import net.melsafen.jcalendar.adapter.HighlightedEventAdapter;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat;

public class WeekFragment extends PagedCalendarFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Any moment within the week shown; populateWeeks derives that week's Saturday from it.
	 */
	private long date;
	/**
	 * Day highlighted as selected, compared by calendar day only.
	 */
	private long selectedDate;


	/**
	 * In all three arrays index 0 is Saturday and index 6 is Friday, matching the day order of the
	 * loop below.
	 */
	private void populateWeeks() {
		View weekdaysView[] = new View[7];
		weekdaysView[0] = getView().findViewById(R.id.day_0);
		weekdaysView[1] = getView().findViewById(R.id.day_1);
		weekdaysView[2] = getView().findViewById(R.id.day_2);
		weekdaysView[3] = getView().findViewById(R.id.day_3);
		weekdaysView[4] = getView().findViewById(R.id.day_4);
		weekdaysView[5] = getView().findViewById(R.id.day_5);
		weekdaysView[6] = getView().findViewById(R.id.day_6);

		ListView eventsListView[] = new ListView[7];
		eventsListView[0] = (ListView) getView().findViewById(
				R.id.weekly_sat_event_list);
		eventsListView[1] = (ListView) getView().findViewById(
				R.id.weekly_sun_event_list);
		eventsListView[2] = (ListView) getView().findViewById(
				R.id.weekly_mon_event_list);
		eventsListView[3] = (ListView) getView().findViewById(
				R.id.weekly_tue_event_list);
		eventsListView[4] = (ListView) getView().findViewById(
				R.id.weekly_wed_event_list);
		eventsListView[5] = (ListView) getView().findViewById(
				R.id.weekly_thu_event_list);
		eventsListView[6] = (ListView) getView().findViewById(
				R.id.weekly_fri_event_list);

		TextView dayView[] = new TextView[7];
		dayView[0] = (TextView) getView().findViewById(
				R.id.weekly_sat_date_text);
		dayView[1] = (TextView) getView().findViewById(
				R.id.weekly_sun_date_text);
		dayView[2] = (TextView) getView().findViewById(
				R.id.weekly_mon_date_text);
		dayView[3] = (TextView) getView().findViewById(
				R.id.weekly_tue_date_text);
		dayView[4] = (TextView) getView().findViewById(
				R.id.weekly_wed_date_text);
		dayView[5] = (TextView) getView().findViewById(
				R.id.weekly_thu_date_text);
		dayView[6] = (TextView) getView().findViewById(
				R.id.weekly_fri_date_text);


		PersianCalendar pcal = new PersianCalendar();
		pcal.setTimeInMillis(date);

		// Days since the start of the week (Saturday = 0)
		int daysSinceSaturday = (pcal.get(Calendar.DAY_OF_WEEK) % 7);

		// A plain Calendar from the local midnight of `date`, so `start` and each day are midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(GeneralUtil.startOfDay(pcal.getTimeInMillis()));
		// Relies on Calendar's numbering: Saturday is 7, giving 0, and Friday is 6; e.g. a Tuesday
		// (3) steps back 3 days to Saturday.
		cal.add(Calendar.DAY_OF_YEAR, -daysSinceSaturday);

		long start = cal.getTimeInMillis();

		// Chosen calendar IDs are stored as strings, with the repository's defaults used when none
		// are saved; each must parse as a long, or parseLong throws.
		Collection<String> calendarIdList = PrefsUtil.getStringSetPref(getActivity(),
				"KEY_CHOOSEN_CALENDARS",CalendarRepository.getInstance(getActivity()).getDefaultCalendarIds());

		Iterator<String> calendarIdIterator = calendarIdList.iterator();
		List<Long> calendarIdListLong = new ArrayList<Long>();

		while (calendarIdIterator != null && calendarIdIterator.hasNext()) {
			String calendarIdString = calendarIdIterator.next();
			calendarIdListLong.add(Long.parseLong(calendarIdString));
		}

		// The window is exactly 7 × 24 hours from start (604,800,000 ms, which fits in an int);
		// across a daylight saving change it is an hour off from the local week.
		List<EventRecord> events = CalendarRepository.getInstance(getActivity())
				.getEvents(start, start + 1000 * 60 * 60 * 24 * 7,
						calendarIdListLong.toArray(new Long[calendarIdListLong.size()]), hasReadCalendarPermission());

		pcal.setTimeInMillis(start);

		int[] palette = ThemeManager.getThemePalette();

		for (int i = 0; i < 7; i++) {

			List<EventRecord> currentEvents = GeneralUtil.eventsOnDay(
					events, cal.getTimeInMillis());
			// Index 6 is Friday, which is always treated as a holiday.
			boolean hasHoliday = GeneralUtil.hasAnyFlagged(currentEvents)
					|| i == 6;

			Calendar c = new PersianCalendar();
			c.setTimeInMillis(cal.getTimeInMillis());
			dayView[i].setText(TextFormatter.format(GeneralUtil
					.formatDateWithPattern(c.getTimeInMillis(), "EEE d ")
					+ PersianDateFormat.CalendarNames.monthNames[c
							.get(Calendar.MONTH)]));

			eventsListView[i].setAdapter(new HighlightedEventAdapter(getActivity(),
					R.layout.item_event_item, currentEvents, hasHoliday));
			eventsListView[i].setOnItemClickListener(this);

			// Later calls override earlier ones, so today (palette[0]) beats the selected day
			// (palette[1]), which beats a holiday (palette[2]).
			weekdaysView[i].setBackgroundColor(Color.TRANSPARENT);
			if (hasHoliday)
				weekdaysView[i].setBackgroundColor(palette[2]);
			if (GeneralUtil.isSameDay(cal.getTimeInMillis(), selectedDate))
				weekdaysView[i].setBackgroundColor(palette[1]);
			if (GeneralUtil.isSameDay(cal.getTimeInMillis(),
					System.currentTimeMillis()))
				weekdaysView[i].setBackgroundColor(palette[0]);

			cal.add(Calendar.DAY_OF_YEAR, 1);

			// If the clock landed on 23:00 (daylight saving shift), move on one more day
			if (cal.get(Calendar.HOUR_OF_DAY) == 23) {
				// After this extra day, resetting the hour below gives midnight of the intended
				// next day; without it the day just shown would be repeated.
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}

			// Only the hour is reset; minutes and seconds are already zero.
			cal.set(Calendar.HOUR_OF_DAY, 0);
		}

	}

	/**
	 * Values go into the arguments Bundle so they survive the fragment being recreated;
	 * onViewCreated reads them back.
	 */
	public static WeekFragment newInstance(long date, long selectedDate, int index) {
		WeekFragment f = new WeekFragment();

		// Pass the week's dates and page index as arguments.
		Bundle args = new Bundle();
		args.putLong("date", date);
		args.putLong("selectedDate", selectedDate);
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onRefresh() {
		populateWeeks();
	}

	@Override
	public Long getCurrentDate() {
		return null;
	}

	@Override
	public long getActivityMillis() {
		return date;
	}

	/**
	 * Position given by the pager; WeekPagerFragment.getPage finds fragments by matching it.
	 */
	public int getIndex() {
		return getArguments().getInt("index");
	}

	public Long getSelectedDate() {
		return selectedDate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_week, container, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuilds the week after EventViewActivity returns, whatever the result code, so changes
		// to events show up.
		onRefresh();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		date = args.getLong("date");
		selectedDate = args.getLong("selectedDate");

		// Times populateWeeks and logs the elapsed milliseconds.
		Long l = System.currentTimeMillis();
		populateWeeks();
		Log.d("perTest", "" + (System.currentTimeMillis() - l));
	}

	@Override
	public BaseFragment getPage(int position) {
		// A single week has no pages of its own.
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long itemId) {
		EventRecord record = (EventRecord) adapterView.getItemAtPosition(position);

		Intent i = new Intent(getActivity() , EventViewActivity.class);
		i.putExtra("event", record);
		// Request code 0; the result only matters as the trigger for onActivityResult.
		startActivityForResult(i, 0);
	}

}
