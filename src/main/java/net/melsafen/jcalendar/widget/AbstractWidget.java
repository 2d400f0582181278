/*
 * Base for the calendar home-screen widgets. Subclasses draw themselves in updateWidget, and this
 * class decides when that runs: on the platform update callback, on date, time and zone
 * broadcasts, on two custom actions, and from a Timer while disabled is false. onEnabled clears
 * disabled and starts the timer, and onDisabled cancels it. A static helper posts or cancels the
 * status-bar date notification.
 */
package net.melsafen.jcalendar.widget;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.activity.MainActivity;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.util.AlarmHelper;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.NotifyUtil;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;

public abstract class AbstractWidget extends AppWidgetProvider {

	Timer timer;
	/**
	 * restartTimer schedules nothing while this is true. onEnabled and onUpdate clear it, and
	 * onDisabled sets it again.
	 */
	public boolean disabled = true;

	/**
	 * Uses notification id 50 for both the cancel and the show. The shown text is today's Persian
	 * weekday, day, month name and year. With occasions enabled, the first event between today's
	 * start and end is attached, or null if there is none.
	 */
	public static void refreshNotification() {

		NotificationManager notificationManager = (NotificationManager) JCalendarApplication.inst.getSystemService(Context.NOTIFICATION_SERVICE);

		Calendar currentTime = new PersianCalendar();
		currentTime.setTime(new Date());

		// MONTH is zero-based, so the first month passes 1 to the drawable lookup.
		int month = currentTime.get(Calendar.MONTH) + 1;
		int day = currentTime.get(Calendar.DAY_OF_MONTH);

		int resId = JCalendarApplication.inst.getDrawableResId(month, day);

		Intent intent = new Intent(JCalendarApplication.inst, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(JCalendarApplication.inst, 0, intent, 0);

		StringBuffer text = new StringBuffer();
		long timeInMillis = currentTime.getTimeInMillis();

		if (!JCalendarApplication.inst.isShowNotificationInStatusBar()) {
			notificationManager.cancel(50);
		} else if (JCalendarApplication.inst.isShowNotificationInStatusBar()) {
			// The name arrays are indexed directly by DAY_OF_WEEK and by the zero-based MONTH.
			text.append(CalendarNames.weekdayNames[currentTime.get(Calendar.DAY_OF_WEEK)]).append(" ")
					.append(currentTime.get(Calendar.DAY_OF_MONTH)).append(" ")
					.append(CalendarNames.monthNames[currentTime.get(Calendar.MONTH)]).append(" ")
					.append(currentTime.get(Calendar.YEAR));

			EventRecord eventRecord = null;

			if (JCalendarApplication.inst.isShowOfficialOccasionsInStatusBar()) {
				long startOfDayMillis = GeneralUtil.startOfDay(timeInMillis);
				long endOfDayMillis = GeneralUtil.endOfDay(timeInMillis);

				List<EventRecord> eventList = CalendarRepository.getInstance(JCalendarApplication.inst)
						.queryEvents(startOfDayMillis, endOfDayMillis);

				if (eventList.size() > 0)
					eventRecord = eventList.get(0);

			}

			NotifyUtil.showEventNotification(text.toString(), eventRecord, 50, resId);
		}
	}

	public Context getContext() {
		return JCalendarApplication.inst;
	}

	public abstract void updateWidget();

	public PendingIntent createPendingIntent() {
		Intent startActivityIntent = new Intent(getContext(), MainActivity.class);
		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// A random request code, seeded from the clock, keeps separate calls from matching one
		// earlier PendingIntent.
		return PendingIntent.getActivity(getContext(), new Random(System.currentTimeMillis()).nextInt(),
				startActivityIntent, 0);
	}

	public int getUpdateInterval() {
		// Reloads the application settings whenever the interval is read, which happens on each
		// timer restart.
		JCalendarApplication.inst.loadSettings();
		// 28 minutes
		return 28 * 60 * 1000;
	}

	public void restartTimer() {
		// Cancelling first keeps one timer per instance. With zero delay, the new timer redraws at
		// once and then every interval.
		if (timer != null)
			timer.cancel();
		if (!disabled) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new RefreshTask(), 0, getUpdateInterval());
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		if (timer != null)
			timer.cancel();

		disabled = true;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		AlarmHelper.scheduleMidnightAlarm(context);
		// Cleared before restartTimer, because restartTimer does nothing while disabled is true.
		disabled = false;
		restartTimer();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// Clock and zone changes also restart the timer, so the periodic refresh counts from now.
		// The midnight action only redraws.
		if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			updateWidget();
			restartTimer();
		} else if (intent.getAction().equals("melsafen.calendar.MIDNIGHT_UPDATE")) {
			updateWidget();
		}

		if (intent.getAction().equals("melsafen.calendar.UPDATE_WIDGET")) {
			try {
				updateWidget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Does not start the timer; it only clears disabled so a later restartTimer will schedule
		// one.
		updateWidget();

		disabled = false;
	}

	public class RefreshTask extends TimerTask {
		@Override
		public void run() {
			updateWidget();
		}
	}

}
