/*
 * Draws the full day widget: today's Persian day number, month name and weekday, plus four prayer
 * times on legacy devices, with a tap opening the main screen. The component is built from the
 * runtime class. So WidgetDayFullOpaque, which only swaps the layout, updates its own instances
 * through this same code. Every broadcast received triggers one more redraw after the base
 * handling.
 */
package net.melsafen.jcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.List;

import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.weather.PrayerTimeProvider;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;

public class WidgetDayFullTransparent extends AbstractWidget {
	@Override
	public void updateWidget() {
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
		// Using getClass() rather than a fixed class makes each subclass target its own widget
		// instances.
		final ComponentName widgetComponent = new ComponentName(getContext(), getClass().getName());

		RemoteViews remoteViews = new RemoteViews(JCalendarApplication.inst.getPackageName(), getLayoutId());

		Calendar today = new PersianCalendar();
		today.setTimeInMillis(System.currentTimeMillis());

		remoteViews.setTextViewText(R.id.textLabel, TextFormatter.format(String.valueOf(today.get(Calendar.DAY_OF_MONTH))));
		remoteViews.setTextViewText(R.id.textView2, CalendarNames.monthNames[today.get(Calendar.MONTH)]);
		remoteViews.setTextViewText(R.id.weekday, CalendarNames.weekdayNames[today.get(Calendar.DAY_OF_WEEK)]);

		List<String> times = null;
		// Prayer times are fetched only when isLegacyDevice is true. Otherwise times stays null
		// and the middle section is hidden.
		if (PrefsUtil.isLegacyDevice())
			times = PrayerTimeProvider.getPrayerTimes(getContext(), System.currentTimeMillis());

		int middleVisibility = times != null ? View.VISIBLE : View.GONE;
		// The list must hold at least eight entries, since indexes 0, 2, 5 and 7 are read.
		if (times != null) {
			remoteViews.setTextViewText(R.id.fajr, TextFormatter.format(times.get(0)));
			remoteViews.setTextViewText(R.id.dhuhr, TextFormatter.format(times.get(2)));
			remoteViews.setTextViewText(R.id.maghrib, TextFormatter.format(times.get(5)));
			remoteViews.setTextViewText(R.id.midnight, TextFormatter.format(times.get(7)));
		}
		remoteViews.setViewVisibility(R.id.layout_middle, middleVisibility);

		remoteViews.setOnClickPendingIntent(R.id.clickLayout, createPendingIntent());

		widgetManager.updateAppWidget(widgetComponent, remoteViews);
	}

	protected int getLayoutId() {
		return R.layout.widget_day_trans;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Redraws after the base handling for every action, so a date change or an update request
		// draws twice.
		updateWidget();
	}

}
