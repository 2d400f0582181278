/*
 * Schedules and delivers three daily prayer-time notifications through AlarmManager broadcasts.
 * rescheduleAll reads today's prayer times, converts entries 0, 2 and 5 to epoch milliseconds and
 * arms one alarm per entry of azanActions, using request codes codeBase, codeBase + 1 and codeBase
 * + 2. When the preference or the legacy-device check fails, it cancels those alarms instead.
 * onReceive re-runs rescheduleAll on midnight, settings, location, date, time and timezone
 * broadcasts. When one of the three azan alarms fires, it shows a notification only if the firing
 * is within 90 seconds of the time stored in the "date" extra. Action string plus request code is
 * the key shared by scheduling, cancelling and receiving.
 */
package net.melsafen.jcalendar.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melsafen.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.NotifyUtil;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.weather.LocationUpdateService;
import net.melsafen.jcalendar.weather.PrayerTimeProvider;

public class AzanReceiver extends BroadcastReceiver {

    // logger used
    static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("AzanReceiver");

    /**
     * Index i pairs with request code codeBase + i and with azanTimes index i, so the order sobh,
     * zohr, maghreb must match the prayList indices 0, 2 and 5. The same literals are repeated in
     * onReceive, and both places must change together.
     */
    static String[] azanActions = new String[] {
            "net.melsafen.jcalendar.widget.WidgetDayFullTransparent.ACTION_NOTIFY_AZAN_SOBH",
            "net.melsafen.jcalendar.widget.WidgetDayFullTransparent.ACTION_NOTIFY_AZAN_ZOHR",
            "net.melsafen.jcalendar.widget.WidgetDayFullTransparent.ACTION_NOTIFY_AZAN_MAGHREB",
    };
    /**
     * Gives request codes 800012455, 800012456 and 800012457. Cancelling only finds an alarm armed
     * under the same code and action.
     */
    private final static int codeBase = 800012455;

    public static void rescheduleAll() {

        // Both conditions are required. Otherwise every alarm is cancelled, so switching the
        // preference off takes effect on the next reschedule.
        if (PrefsUtil.isAzanNotificationEnabled() && PrefsUtil.isLegacyDevice()) {
            // today's prayer times
            List<String> prayList = PrayerTimeProvider.getPrayerTimes(JCalendarApplication.inst, System.currentTimeMillis());
            // A null list schedules nothing and also leaves any alarms already armed in place.
            if (prayList != null) {
                // A list shorter than six entries or an unparsable time throws before any alarm is
                // set. A failure inside the loop leaves alarms armed by earlier iterations in
                // place. Either way the error is only logged.
                try {
                    // reschedule
                    List<Long> azanTimes = new ArrayList<>();
                    //bomdad
                    azanTimes.add(GeneralUtil.timeToMillis(prayList.get(0)));
                    //zohr
                    azanTimes.add(GeneralUtil.timeToMillis(prayList.get(2)));
                    //maghrib
                    azanTimes.add(GeneralUtil.timeToMillis(prayList.get(5)));

                    for (int i = 0; i < 3; ++i)
                        AzanReceiver.scheduleAlarm(azanActions[i], codeBase + i,
                                azanTimes.get(i));
                } catch (Exception e) {
                    logger.error("unable to refresh Pray Timers", e);
                }
            }
        } else {
            // Uses the same action and code pairs as scheduling, so each cancelAlarm call finds
            // the matching PendingIntent.
            for (int i = 0; i < 3; ++i)
                AzanReceiver.cancelAlarm(azanActions[i], codeBase + i);
        }

    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
     * just to be cancelled. Intent matching ignores extras, so this intent without "date" still
     * matches one built by buildPendingIntent.
     */
    public static void cancelAlarm(String action, int pendingIntentId) {
        Intent intent = new Intent(action);
        intent.setPackage(JCalendarApplication.inst.getPackageName());

        PendingIntent pendingIntentExisting = PendingIntent.getBroadcast(JCalendarApplication.inst, pendingIntentId,
                intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntentExisting != null) {
            // FLAG_CANCEL_CURRENT voids the existing PendingIntent and returns a fresh one. The
            // fresh one still matches the alarm's intent, which lets AlarmManager.cancel remove
            // that alarm.
            PendingIntent pendingIntentNew = PendingIntent.getBroadcast(JCalendarApplication.inst, pendingIntentId,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager manager = (AlarmManager) JCalendarApplication.inst.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(pendingIntentNew);
        }
    }

    /**
     * Only future times are armed, and a past time cancels its alarm. For example, at 13:00 with
     * zohr at 12:15 and maghreb at 18:00, zohr is cancelled and maghreb is armed. Past prayers are
     * armed again only when a later rescheduling broadcast such as midnight runs rescheduleAll.
     */
    private static void scheduleAlarm(String action, int requestCode, long azanTime) {
        Calendar cCurrent = Calendar.getInstance();
        cCurrent.setTimeInMillis(System.currentTimeMillis());

        // A time equal to now is still scheduled.
        if (azanTime >= cCurrent.getTimeInMillis()) {
            // schedule
            PendingIntent pendingIntent = buildPendingIntent(action, requestCode, azanTime);

            AlarmManager am = (AlarmManager) JCalendarApplication.inst.getSystemService(Context.ALARM_SERVICE);

            // A wall-clock time that wakes the device. From M on, the alarm also fires in idle
            // mode.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, azanTime, pendingIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // From KitKat on, plain set() may be delivered late in a batch, so setExact is
                // used to keep delivery inside the 90 second window onReceive accepts.
                am.setExact(AlarmManager.RTC_WAKEUP, azanTime, pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, azanTime, pendingIntent);
            }
        } else {
            // cancel
            cancelAlarm(action, requestCode);
        }
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the PendingIntent for this action and code and replaces its
     * extras. A new set call for a matching intent replaces the earlier alarm instead of adding a
     * second one.
     */
    private static PendingIntent buildPendingIntent(String action, int requestCode, long azanTime) {
        Intent intent = new Intent(action);
        // onReceive reads this value back to measure how late or early the alarm fired.
        intent.putExtra("date", azanTime);
        intent.setPackage(JCalendarApplication.inst.getPackageName());
        return PendingIntent.getBroadcast(JCalendarApplication.inst, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each of these broadcasts recomputes all three alarms from fresh prayer times. The azan
        // actions themselves are not in this list, so a delivered azan does not trigger
        // rescheduling.
        if (intent.getAction().equals("melsafen.calendar.MIDNIGHT_UPDATE")
                || intent.getAction().equals("MonthActivity.RELOAD_SETTINGS")
                || intent.getAction().equals(LocationUpdateService.ACTION_LOCATION_UPDATED)
                || intent.getAction().equals(Intent.ACTION_DATE_CHANGED)
                || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            rescheduleAll();
        }

        // These literals must equal the entries of azanActions.
        if (intent.getAction().equals("net.melsafen.jcalendar.widget.WidgetDayFullTransparent.ACTION_NOTIFY_AZAN_SOBH")
                || intent.getAction().equals("net.melsafen.jcalendar.widget.WidgetDayFullTransparent.ACTION_NOTIFY_AZAN_ZOHR")
                || intent.getAction().equals("net.melsafen.jcalendar.widget.WidgetDayFullTransparent.ACTION_NOTIFY_AZAN_MAGHREB")) {
            // found an AZAN to notify!
            long dateInAction = intent.getExtras().getLong("date");
            long now = System.currentTimeMillis();

            // The absolute value rejects deliveries both too early and too late.
            long diff = Math.abs(now - dateInAction);
            // 1.5 minute
            // max drift
            long range = 1000 * 60 + (1000 * 30);
            if (diff >= range) {
                logger.debug("not in range");
                return;
            }

            String azan = null;
            if (intent.getAction().equals("net.melsafen.jcalendar.widget.WidgetDayFullTransparent.ACTION_NOTIFY_AZAN_SOBH")) {
                azan = JCalendarApplication.inst.getString(R.string.azan_sobh);
            } else if (intent.getAction().equals("net.melsafen.jcalendar.widget.WidgetDayFullTransparent.ACTION_NOTIFY_AZAN_ZOHR")) {
                azan = JCalendarApplication.inst.getString(R.string.azan_zohr);
            } else if (intent.getAction().equals("net.melsafen.jcalendar.widget.WidgetDayFullTransparent.ACTION_NOTIFY_AZAN_MAGHREB")) {
                azan = JCalendarApplication.inst.getString(R.string.azan_maghrib);
            }

            // All three prayers pass the same constant second argument. Only the text in azan
            // differs.
            NotifyUtil.showAzanNotification(azan, 850011249);
        }
    }
}
