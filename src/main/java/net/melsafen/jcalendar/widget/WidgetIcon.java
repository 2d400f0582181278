/*
 * Small icon widget showing today's Persian day number and month name, with a tap opening the main
 * screen.
 */
package net.melsafen.jcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import java.util.Calendar;

import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.R;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;

public class WidgetIcon extends AbstractWidget {

	@Override
	public void updateWidget() {
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
		// Unlike the day and list widgets, the component is fixed to WidgetIcon rather than taken
		// from getClass().
		final ComponentName widgetComponent = new ComponentName(getContext(), WidgetIcon.class.getName());

		RemoteViews remoteViews = new RemoteViews(getContext().getPackageName(), R.layout.widget_icon);
		Calendar today = new PersianCalendar();
		today.setTimeInMillis(System.currentTimeMillis());

		remoteViews.setTextViewText(R.id.textLabel, TextFormatter.format(String.valueOf(today.get(Calendar.DAY_OF_MONTH))));
		remoteViews.setTextViewText(R.id.textView2, CalendarNames.monthNames[today.get(Calendar.MONTH)]);

		remoteViews.setOnClickPendingIntent(R.id.clickLayout, createPendingIntent());
		widgetManager.updateAppWidget(widgetComponent, remoteViews);
	}

}
