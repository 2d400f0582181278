/*
 * Turns a calendar alert broadcast into a reminder notification. It needs READ_CALENDAR and the
 * "prefs_notify_alarm_events_key" preference, which defaults to true. It takes the alarm time from
 * the last path segment of the intent data and queries CalendarAlerts for a row with that
 * alarmTime. It then loads the event through CalendarRepository and computes the event start from
 * the row's reminder minutes. A null URI, no matching row or an unknown event each end the call
 * without a notification.
 */
package net.melsafen.jcalendar.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.CalendarAlerts;

import net.melsafen.log.LoggerFactory;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventInfo;
import net.melsafen.jcalendar.util.NotifyUtil;
import net.melsafen.jcalendar.util.PermissionUtil;
import net.melsafen.jcalendar.util.PrefsUtil;

public class ReminderReciever extends BroadcastReceiver {

    // logger used
    static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("ReminderReciever");

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("alert broadcast recieved");

        if (!PermissionUtil.hasPermission(Manifest.permission.READ_CALENDAR))
            return;

        // The default of true means reminders are shown unless the preference was explicitly set
        // to false.
        if (PrefsUtil.getBooleanPref(JCalendarApplication.inst, "prefs_notify_alarm_events_key", true)) {
            Uri uri = intent.getData();
            if (uri == null)
                return;
            String alarmTimeStr = uri.getLastPathSegment();
            // The path segment is passed as the selection argument, so the alarm time in the URI
            // must match the stored alarmTime exactly.
            Cursor cursor = context.getContentResolver().query(CalendarAlerts.CONTENT_URI_BY_INSTANCE, new String[]{CalendarAlerts.EVENT_ID, CalendarAlerts.MINUTES}, "alarmTime=?", new String[]{alarmTimeStr}, null
            );
            try {
                // Only the first row is used when several alerts share the same alarm time.
                if (!cursor.moveToFirst())
                    return;

                int eventId = cursor.getInt(cursor.getColumnIndex(CalendarAlerts.EVENT_ID));
                EventInfo eventInfo = CalendarRepository.getInstance(JCalendarApplication.inst).getEvent(eventId);
                if (eventInfo == null)
                    return;

                int minutes = cursor.getInt(cursor.getColumnIndex(CalendarAlerts.MINUTES));
                long alarmTime = Long.parseLong(alarmTimeStr);
                // For example, 10 minutes gives eventBegin = alarmTime + 600 000.
                long eventBegin = alarmTime + TimeUnit.MINUTES.toMillis(minutes);
                NotifyUtil.showReminderNotification(eventInfo, alarmTime, eventBegin, nextRequestCode());
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns a value from 1 to 999: nextInt(999) yields 0 to 998, and 1 is added. Each call
     * creates a new Random, and two reminders can draw the same code.
     */
    private int nextRequestCode() {
        Random rn = new Random();
        int range = 999;
        return rn.nextInt(range) + 1;
    }
}
