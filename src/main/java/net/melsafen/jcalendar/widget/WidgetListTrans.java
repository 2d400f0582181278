/*
 * Draws the event list widget. updateWidget first refills the static events list with today's
 * events from the chosen calendars. It then sets the header, points the list at the row service,
 * and asks the host to reload the rows, which the factory reads from that same list. The opaque
 * variant overrides only the layout and the service class, and shares the static list with this
 * one. When the list is empty, a no-event text takes its place.
 */
package net.melsafen.jcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.PermissionUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;

public class WidgetListTrans extends AbstractWidget {

	/**
	 * Shared by every list widget instance and by ListViewsFactory. loadEvents replaces it by
	 * assignment rather than changing it in place.
	 */
	public static List<EventRecord> events = new ArrayList<>();

	@Override
	public void updateWidget() {
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
		final ComponentName widgetComponent = new ComponentName(getContext(), getClass().getName());
		final int[] appWidgetIds = widgetManager.getAppWidgetIds(widgetComponent);

		// Must run before notifyAppWidgetViewDataChanged below, so the reloaded rows see today's
		// events.
		loadEvents();

		Intent viewsIntent = new Intent(getContext(), getServiceClass());
		// Intent equality compares data but not extras, so storing the intent's own URI form as
		// its data makes the adapter intent differ by its full content.
		viewsIntent.setData(Uri.parse(viewsIntent.toUri(Intent.URI_INTENT_SCHEME)));

		RemoteViews views = new RemoteViews(getContext().getPackageName(), getLayoutId());

		PersianCalendar currentTime = new PersianCalendar();
		currentTime.setTimeInMillis(System.currentTimeMillis());
		views.setTextViewText(R.id.textLabel,
				TextFormatter.format(String.valueOf(currentTime.get(Calendar.DAY_OF_MONTH))) + " "
						+ CalendarNames.monthNames[currentTime.get(Calendar.MONTH)]);

		views.setRemoteAdapter(R.id.layout_list, viewsIntent);
		views.setOnClickPendingIntent(R.id.clickLayout, createPendingIntent());

		// Row clicks combine each row's fill-in intent with this template.
		views.setPendingIntentTemplate(R.id.layout_list, createPendingIntent());

		if (events.size() == 0) {
			views.setViewVisibility(R.id.layout_list, View.GONE);
			views.setViewVisibility(R.id.textNoEvent, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.layout_list, View.VISIBLE);
			views.setViewVisibility(R.id.textNoEvent, View.GONE);
		}

		widgetManager.updateAppWidget(widgetComponent, views);
		// Tells the host to refetch rows for every instance of this class; this is what makes the
		// factory read the new list.
		widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.layout_list);
	}

	public boolean hasCalendarPermission() {
		if (PermissionUtil.hasPermission("android.permission.READ_CALENDAR"))
			return true;
		return false;
	}

	public int getLayoutId() {
		return R.layout.widget_list_trans;
	}

	public Class getServiceClass() {
		return WidgetListServiceTrans.class;
	}

	/**
	 * The chosen calendars default to the repository's default set, and the occasions calendar is
	 * always dropped. Each remaining id must parse as a long, or Long.parseLong throws. Events for
	 * the whole current month are fetched, then narrowed by eventsOnDay to those falling on today.
	 * Synchronized on this instance only.
	 */
	public synchronized void loadEvents() {
		Set<String> defaultCalendars = CalendarRepository.getInstance(getContext()).getDefaultCalendarIds();
		Set<String> chosenCalendars = PrefsUtil.getStringSetPref(getContext(), "KEY_CHOOSEN_CALENDARS",
				defaultCalendars);
		// Copied so removing the occasions calendar does not touch the set returned by PrefsUtil.
		Set<String> filteredCalendars = new HashSet<>(chosenCalendars);
		filteredCalendars.remove(CalendarRepository.OCCASIONS_CALENDAR_ID);
		Iterator<String> iterator = filteredCalendars.iterator();
		List<Long> calendarIds = new ArrayList<>();
		while (iterator != null && iterator.hasNext()) {
			calendarIds.add(Long.parseLong(iterator.next()));
		}

		List<EventRecord> eventList = CalendarRepository.getInstance(getContext()).getEvents(
				GeneralUtil.startOfMonth(System.currentTimeMillis()), GeneralUtil.endOfMonth(System.currentTimeMillis()),
				calendarIds.toArray(new Long[calendarIds.size()]), hasCalendarPermission());
		events = GeneralUtil.eventsOnDay(eventList, GeneralUtil.startOfDay(System.currentTimeMillis()));
	}
}
