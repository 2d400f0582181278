/*
 * Schedules an alarm that wakes the device and sends a broadcast, limited to this app's own
 * package, just after the next midnight. scheduleMidnightAlarm computes the target wall-clock
 * time. setAlarm then builds the broadcast PendingIntent and hands it to AlarmManager with the
 * most exact call the running API level offers.
 */
package net.melsafen.jcalendar.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;

import net.melsafen.log.LoggerFactory.Logger;
import net.melsafen.log.LoggerFactory;

public class AlarmHelper {

    static Logger log = LoggerFactory.getInstance().getLogger("AlarmManagerHelper");

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives a matching PendingIntent on every call, so a
     * new schedule replaces the pending alarm instead of adding a second one.
     */
    private static PendingIntent createMidnightIntent(Context context) {
        Intent intent = new Intent("melsafen.calendar.MIDNIGHT_UPDATE");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // One second past the coming midnight
    private static Long computeMidnightMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        log.debug("now : : " + calendar.getTime());

        // Example: called at 22:15, these fields give 00:00:01 today, and adding one day moves
        // that to 00:00:01 tomorrow. DAY_OF_YEAR rolls over into the next month or year as needed.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        log.debug("setMidnightAlarm : " + calendar.getTime());
        return calendar.getTimeInMillis();
    }

    /**
     * A null pendingIntent falls back to the midnight broadcast.
     */
    private static void setAlarm(Context context, Long millis, PendingIntent pendingIntent) {
        if(pendingIntent == null)
            pendingIntent = createMidnightIntent(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // On API 23 and up, setExactAndAllowWhileIdle lets the alarm fire during Doze. On API 19
        // to 22, setExact is needed because plain set may be deferred there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);

    }

    public static void scheduleMidnightAlarm(Context context) {
        setAlarm(context, computeMidnightMillis(), null);
    }
}
