/*
 * Builds and posts the app's notifications on three channels: "Notify" for the ongoing
 * low-importance event notification, "Reminder" for event alarms and "Azan" for prayer-time
 * alerts. Every post goes through postNotification, which calls getNotificationManager, so on
 * Android 8 and later the channel is created or refreshed before each notify. Reminders load the
 * event record from CalendarRepository, format its time with GeneralUtil.formatEventTime and open
 * EventViewActivity; the other two open MainActivity. Builder priority, sound and vibration take
 * effect only below Android 8, where channels do not exist.
 */
package net.melsafen.jcalendar.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;

import java.util.List;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.activity.EventViewActivity;
import net.melsafen.jcalendar.activity.MainActivity;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.EventInfo;
import net.melsafen.jcalendar.data.event.EventRecord;

public class NotifyUtil {
    /**
     * channelId must be "Notify", "Reminder" or "Azan"; any other id throws. The name shown
     * to the user is the id itself.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(Context context, String channelId) {
        NotificationChannel notificationChannel = null;
        switch (channelId) {
            case "Notify":
                notificationChannel = new NotificationChannel(channelId, channelId,
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                break;
            case "Reminder":
            case "Azan":
                notificationChannel = new NotificationChannel(channelId, channelId,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                break;
        }

        // Every channel created here shows full content on the lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return notificationChannel;
    }

    /**
     * Creating a channel that already exists keeps the importance and sound the user chose and
     * only updates its name, so calling this before each post is harmless.
     */
    public static NotificationManager getNotificationManager(String channelId) {
        NotificationManager notificationManager = (NotificationManager) JCalendarApplication.inst
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createChannel(JCalendarApplication.inst, channelId);
            notificationManager.createNotificationChannel(channel);
        }

        return notificationManager;
    }

    /**
     * All callers share request code 0 and so get the same PendingIntent; REORDER_TO_FRONT brings
     * an existing MainActivity forward instead of stacking a new one.
     */
    private static PendingIntent mainActivityIntent() {
        Intent resultIntent = new Intent(JCalendarApplication.inst, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(JCalendarApplication.inst, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The event's id is the request code, so each event's notification keeps its own "event"
     * extra; FLAG_UPDATE_CURRENT refreshes it for a later reminder of the same event.
     */
    private static PendingIntent eventViewIntent(EventRecord er) {
        Intent resultIntent = new Intent(JCalendarApplication.inst, EventViewActivity.class);
        resultIntent.putExtra("event", er);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(JCalendarApplication.inst, er.getEventId().intValue(), resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Posting again with the same notifyId replaces the notification already shown under that id.
     */
    public static void postNotification(int notifyId, NotificationCompat.Builder builder, String channelId) {

        getNotificationManager(channelId).notify(notifyId, builder.build());
    }

    public static void showAzanNotification(String title, int notifyId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(JCalendarApplication.inst, "Azan");
        builder.setSmallIcon(R.drawable.noti_azan);
        builder.setLargeIcon(BitmapFactory.decodeResource(JCalendarApplication.inst.getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(TextFormatter.formatRtl(title));
        builder.setContentText(JCalendarApplication.inst.getString(R.string.app_name));
        // Not ongoing and cancelled on tap; setOnlyAlertOnce keeps a repost under the same
        // notifyId from sounding again while it is still shown.
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(mainActivityIntent());
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // The pattern waits 400 ms, vibrates for 200 ms, then waits 400 ms.
        if (isLollipopOrLater())
            builder.setVibrate(new long[]{400, 200, 400});

        postNotification(notifyId, builder, "Azan");
    }

    public static void showEventNotification(String title, EventRecord er, int notifyId, int smallIcon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(JCalendarApplication.inst, "Notify");
        builder.setSmallIcon(smallIcon);
        builder.setLargeIcon(BitmapFactory.decodeResource(JCalendarApplication.inst.getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(TextFormatter.formatRtl(title));
        // Ongoing and not auto-cancelled, so it stays in the shade until that notifyId is
        // cancelled or replaced; with er null only the title is set.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(mainActivityIntent());
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (er != null) {
            Spannable eventTitle = new SpannableString(TextFormatter.format(TextFormatter.normalize(er.getEvent().getDisplayTitle())));
            // Flagged events are colored with entry 6 of the theme palette.
            if (er.getFlag()) {
                eventTitle.setSpan(new ForegroundColorSpan(ThemeManager.getThemePalette()[6]), 0,
                        eventTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.setContentText(eventTitle);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.addLine(eventTitle);
            builder.setStyle(inboxStyle);

        }

        postNotification(notifyId, builder, "Notify");
    }

    public static void showReminderNotification(EventInfo ei, long alarmTime, long eventBegin, int notifyId) {

        // Loads the record at eventBegin for this event. At least one record must come back, or
        // get(0) throws.
        List<EventRecord> events = CalendarRepository.getInstance(JCalendarApplication.inst).getEventRecords(eventBegin, eventBegin, ei.getId());
        EventRecord er = events.get(0);

        // showDate is true, so the reminder text includes the date as well as the time.
        String when = GeneralUtil.formatEventTime(JCalendarApplication.inst, er, true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(JCalendarApplication.inst, "Reminder");
        builder.setSmallIcon(R.drawable.noti_reminder);
        builder.setLargeIcon(BitmapFactory.decodeResource(JCalendarApplication.inst.getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(TextFormatter.formatRtl(ei.getDisplayTitle()));
        builder.setContentText(when);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(when);
        builder.setStyle(inboxStyle);

        builder.setCategory(Notification.CATEGORY_SERVICE);
        // The alarm time, not the posting time, is the timestamp shown.
        builder.setWhen(alarmTime);
        builder.setAutoCancel(true);
        builder.setShowWhen(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(eventViewIntent(er));
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (isLollipopOrLater())
            builder.setVibrate(new long[]{400, 200, 400});

        postNotification(notifyId, builder, "Reminder");
    }

    private static boolean isLollipopOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

}
