/*
 * Keeps an ongoing foreground notification with today's weekday, day, month and year in the
 * Persian calendar, and a tap on it opens the splash activity. Each start checks the status-bar
 * preference. When it is on, the service posts the notification and asks to be restarted if
 * killed; when it is off, the service drops foreground state and stops itself. A static flag stops
 * reposting until a start carries the force extra or the service is destroyed. A background thread
 * that only sleeps runs alongside the service until onDestroy interrupts it.
 */
package net.melsafen.jcalendar.services;

import net.melsafen.jcalendar.util.TextFormatter;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.NotifyUtil;
import net.melsafen.jcalendar.activity.MySplashActivity;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat.CalendarNames;

@Deprecated
public class NotificationService extends Service {

    static final net.melsafen.log.LoggerFactory.Logger logger = net.melsafen.log.LoggerFactory
            .getInstance().getLogger("NotificationService");

    /**
     * Static, so it outlives a single service instance; only onDestroy and a forced start reset
     * it.
     */
    private static boolean notificationShown = false;

    private Thread keepAliveThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The preference is read on every start, so turning it off takes effect at the next
            // start command.
            if (JCalendarApplication.inst.isShowNotificationInStatusBar()) {
                // A force extra clears the flag, so showNotification builds and posts a fresh
                // notification instead of skipping.
                if ((intent != null) && intent.hasExtra("force")) {
                    notificationShown = false;
                }

                showNotification();
                // This thread only sleeps until onDestroy interrupts it, and clears the field when
                // it stops. A start creates one only when this service has none.
                if (keepAliveThread == null) {
                    keepAliveThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (true)
                                    Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                keepAliveThread = null;
                            }
                        }
                    });
                    keepAliveThread.start();
                }
                // START_STICKY lets the system recreate the service after killing it. Such a
                // restart may deliver a null intent, which the check above allows for.
                return START_STICKY;
            } else {
                logger.info("stopping foreground and destroying service");
                stopNotificationService();
                // START_NOT_STICKY keeps the system from restarting a service that just stopped
                // itself.
                return START_NOT_STICKY;
            }
        } catch (Throwable e) {
            logger.error("onStartCommand", e);
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.info("created service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the static flag lets the next instance post its notification without the force
        // extra.
        notificationShown = false;
        if (keepAliveThread != null)
            keepAliveThread.interrupt();

        logger.info("destroying service");
    }

    public void stopNotificationService() {
        try {
            // Passing true also removes the notification. A failure here is logged, and the
            // service is still stopped.
            stopForeground(true);
        } catch (Throwable e) {
            logger.error("onStartCommand", e);
        }
        stopService(new Intent(getAppContext(), NotificationService.class));
    }

    public void showNotification() {
        // The preference is checked again because this public method can be called without going
        // through onStartCommand.
        if (!JCalendarApplication.inst.isShowNotificationInStatusBar())
            stopNotificationService();
        else if (notificationShown) {
            logger.info("Already showing notification.");
        } else {
            PersianCalendar fc = new PersianCalendar();

            fc.setTime(new Date());
            // Calendar.MONTH is zero-based. The icon lookup takes 1..12, while monthNames below is
            // indexed by the raw value.
            int month = fc.get(Calendar.MONTH) + 1;
            int day = fc.get(Calendar.DAY_OF_MONTH);

            Intent myIntent = new Intent(JCalendarApplication.inst,
                    MySplashActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A tap opens MySplashActivity, which is brought to the front if it is already in the
            // task.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    JCalendarApplication.inst, 0, myIntent, 0);

            // Example: DAY_OF_WEEK 3, DAY_OF_MONTH 14 and MONTH 0 give weekdayNames[3], 14 and
            // monthNames[0], followed by the year, joined by spaces. TextFormatter.format is
            // applied to the whole string when the title is set.
            StringBuffer sbDate = new StringBuffer();
            // weekdayNames is indexed directly by DAY_OF_WEEK (1..7), so the array needs an entry at
            // index 7.
            sbDate.append(CalendarNames.weekdayNames[fc.get(Calendar.DAY_OF_WEEK)])
                    .append(" ")
                    .append(String.valueOf(fc.get(Calendar.DAY_OF_MONTH)))
                    .append(" ")
                    .append(CalendarNames.monthNames[fc.get(Calendar.MONTH)])
                    .append(" ")
                    .append(String.valueOf(fc.get(Calendar.YEAR)));

            // The small icon depends on the date and is looked up with the 1-based month and the
            // day of the month.
            int iconId = JCalendarApplication.inst
                    .getDrawableResId(month, day);

            // startForeground needs the notification's channel to exist on API 26+.
            NotifyUtil.getNotificationManager("Notify");
            Notification notification = new NotificationCompat.Builder(
                    JCalendarApplication.inst, "Notify")
                    .setSmallIcon(iconId)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(
                                    JCalendarApplication.inst.getResources(),
                                    R.drawable.app_icon))
                    .setContentTitle(
                            TextFormatter.format(sbDate.toString()))
                    .setContentText(
                            JCalendarApplication.inst
                                    .getString(R.string.app_name))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false).setShowWhen(false)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent).build();

            // Uses the fixed id 8001, so a forced repost replaces the existing notification rather
            // than adding a second one.
            startForeground(8001, notification);

            // Set only after startForeground returns, so if building or posting throws, the flag
            // stays false and the next start tries again.
            notificationShown = true;
        }
    }

    /**
     * Returns the application instance, which stopNotificationService uses to build its stop
     * intent.
     */
    public Context getAppContext() {
        return JCalendarApplication.inst;
    }

}
