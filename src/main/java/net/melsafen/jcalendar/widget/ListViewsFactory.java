/*
 * Supplies the rows of the event list widget, one per entry of the shared WidgetListTrans.events
 * list, which WidgetListTrans.loadEvents replaces before asking the host to reload. The lifecycle
 * callbacks are empty, so every read goes straight to that static list. getViewAt formats an event
 * either as a single-day entry or as separate start and end lines. Local text uses the Persian
 * calendar, and the second date line uses an English-locale SimpleDateFormat. Subclasses change
 * only the row layout, through getLayoutId.
 */
package net.melsafen.jcalendar.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.splash.SplashActivity;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;

public class ListViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context = null;

	public ListViewsFactory(Context context, Intent intent) {
		this.context = context;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return WidgetListTrans.events.size();
	}

	/**
	 * Item ids are the records' own ids, which hasStableIds declares stable.
	 */
	@Override
	public long getItemId(int position) {
		return WidgetListTrans.events.get(position).getId();
	}
	
	@Override
	public RemoteViews getLoadingView() {
		return new RemoteViews(context.getPackageName(), R.layout.list_item);
	}
	
	/**
	 * Overridden by OpaqueListViewsFactory; getViewAt inflates each row from this id.
	 */
	public int getLayoutId()
	{
		return R.layout.list_item;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId());
		// Any exception while filling the row is swallowed, leaving whatever was set so far. The
		// click fill-in intent is still attached after the try.
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, yyyy/MM/dd", new Locale("en"));
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", new Locale("en"));

			EventRecord eventRecord = WidgetListTrans.events.get(position);

			rv.setTextViewText(R.id.textLabel, TextFormatter.format(eventRecord.getEvent().getTitle()));

			if (eventRecord.getFlag())
				rv.setTextColor(R.id.textLabel, Color.RED);
			else
				rv.setTextColor(R.id.textLabel, Color.BLACK);

			if (eventRecord.getEvent().isRecurring()) {
				rv.setViewVisibility(R.id.image_recurring, View.VISIBLE);
			} else
				rv.setViewVisibility(R.id.image_recurring, View.GONE);

			// A non-null location only shows the location marker; no location text is placed in
			// the row.
			if (eventRecord.getEvent().getLocation() != null) {
				rv.setViewVisibility(R.id.location, View.VISIBLE);
			} else
				rv.setViewVisibility(R.id.location, View.GONE);

			Calendar startCal = new PersianCalendar();
			Calendar endCal = new PersianCalendar();
			Date start = new Date(eventRecord.getBegin());
			// For all-day events the end moves back 24 hours. So an all-day event whose begin and
			// end are exactly one day apart gets equal start and end dates and takes the
			// single-day branch.
			Date end = new Date(eventRecord.getEnd() - (eventRecord.getEvent().isAllDay() ? 24 * 3600 * 1000 : 0));
			startCal.setTime(new Date(eventRecord.getBegin()));
			endCal.setTime(new Date(eventRecord.getEnd() - (eventRecord.getEvent().isAllDay() ? 24 * 3600 * 1000 : 0)));

			if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)
					&& startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)
					&& startCal.get(Calendar.DAY_OF_MONTH) == endCal.get(Calendar.DAY_OF_MONTH)) {
				rv.setViewVisibility(R.id.layout_line_1, View.GONE);
				rv.setViewVisibility(R.id.date2, View.GONE);

				// During the same day
				StringBuilder gregorianDate = new StringBuilder();

				StringBuilder timeRange = new StringBuilder();
				gregorianDate.append(dateFormat.format(start));

				if (!eventRecord.getEvent().isAllDay()) {
					StringBuilder endClock = new StringBuilder();
					Formatter endClockFormatter = new Formatter(endClock, Locale.US);
					// The range is written end first: a start of 09:00 and an end of 10:30 give
					// "10:30  -  09:00".
					endClockFormatter.format("%02d:%02d", endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE));

					timeRange.append(endClock.toString());
					timeRange.append(" ").append(" - ");

					StringBuilder startClock = new StringBuilder();
					Formatter startClockFormatter = new Formatter(startClock, Locale.US);
					startClockFormatter.format("%02d:%02d", startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));
					timeRange.append(" ").append(startClock.toString());

					// date1 becomes the English-locale date followed by ", from 09:00 to 10:30"
					// for the same example.
					gregorianDate.append(", from " + timeFormat.format(start) + " to " + timeFormat.format(end));
					rv.setViewVisibility(R.id.textView2, View.VISIBLE);
					rv.setTextViewText(R.id.textView2,
							TextFormatter.format(timeRange.toString()));
				} else {
					rv.setViewVisibility(R.id.textView2, View.GONE);
				}

				rv.setViewVisibility(R.id.textView1, View.VISIBLE);
				// For all-day events timeRange stays empty, so textView1 gets formatRtl of an
				// empty string.
				rv.setTextViewText(R.id.textView1, TextFormatter.formatRtl(timeRange.toString()));

				rv.setViewVisibility(R.id.date1, View.VISIBLE);
				rv.setTextViewText(R.id.date1, gregorianDate);
			} else {
				StringBuilder startDate = new StringBuilder();
				StringBuilder startGregorian = new StringBuilder();
				Formatter startDateFormatter = new Formatter(startDate, Locale.US);
				// MONTH is zero-based, hence the +1; the first month prints as 01.
				startDateFormatter.format("%04d/%02d/%02d", startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1,
						startCal.get(Calendar.DAY_OF_MONTH));
				StringBuffer startDescription = new StringBuffer();
				startDescription.append(context.getString(R.string.start_of_event));
				startDescription.append(" ");
				startGregorian.append(dateFormat.format(start));

				// Weekday names are indexed by DAY_OF_WEEK directly, as in the notification text.
				startDescription.append(CalendarNames.weekdayNames[startCal.get(Calendar.DAY_OF_WEEK)]);
				startDescription.append(" ").append(startDate.toString());

				if (!eventRecord.getEvent().isAllDay()) {
					StringBuilder startClock = new StringBuilder();
					Formatter clockFormatter = new Formatter(startClock, Locale.US);
					clockFormatter.format("%02d:%02d", startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));

					startDescription.append(" ").append(context.getString(R.string.time)).append(" ").append(startClock.toString());
					startGregorian.append(", " + timeFormat.format(start));
				}

				rv.setViewVisibility(R.id.textView2, View.VISIBLE);
				String startOfEventDescription = TextFormatter.formatRtl(startDescription.toString());

				rv.setTextViewText(R.id.textView2, startOfEventDescription);

				rv.setViewVisibility(R.id.date1, View.VISIBLE);
				rv.setTextViewText(R.id.date1, TextFormatter.formatRtl(startGregorian.toString()));

				StringBuilder endDate = new StringBuilder();
				StringBuilder endGregorian = new StringBuilder();
				Formatter endDateFormatter = new Formatter(endDate, Locale.US);
				endDateFormatter.format("%04d/%02d/%02d", endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH) + 1,
						endCal.get(Calendar.DAY_OF_MONTH));
				StringBuffer endDescription = new StringBuffer();
				endDescription.append(context.getString(R.string.end_of_event));
				endDescription.append(" ");
				endGregorian.append(dateFormat.format(end));

				endDescription.append(CalendarNames.weekdayNames[endCal.get(Calendar.DAY_OF_WEEK)]);
				endDescription.append(" ").append(endDate.toString());

				if (!eventRecord.getEvent().isAllDay()) {
					StringBuilder endClock = new StringBuilder();
					Formatter clockFormatter = new Formatter(endClock, Locale.US);
					clockFormatter.format("%02d:%02d", endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE));

					endDescription.append(" ").append(context.getString(R.string.time)).append(" ").append(endClock.toString());
					endGregorian.append(", " + timeFormat.format(end));
				}

				// textView2 now holds the start description and the end description on two lines.
				rv.setViewVisibility(R.id.textView2, View.VISIBLE);
				rv.setTextViewText(R.id.textView2,
						startOfEventDescription + "\n" + TextFormatter.formatRtl(endDescription.toString()));
				rv.setViewVisibility(R.id.date2, View.VISIBLE);
				rv.setTextViewText(R.id.date2, TextFormatter.formatRtl(endGregorian.toString()));

			}

			// Runs after both branches, so textView2 ends up showing formattedTime when it is
			// non-empty and hidden otherwise, whatever the branches set.
			String formattedTime = GeneralUtil.formatEventTime(context, eventRecord, false);
			if (formattedTime.length() > 0) {
				rv.setViewVisibility(R.id.textView2, View.VISIBLE);
				rv.setTextViewText(R.id.textView2, formattedTime);
			} else {
				rv.setViewVisibility(R.id.textView2, View.GONE);
			}
		} catch (Exception e) {
		}

		Intent i = new Intent(context, SplashActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// This fill-in intent targets SplashActivity, and the platform combines it with the
		// template that WidgetListTrans sets on the list.
		rv.setOnClickFillInIntent(R.id.text_name, i);

		return rv;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
