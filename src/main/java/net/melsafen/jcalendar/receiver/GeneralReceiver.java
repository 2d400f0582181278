/*
 * Reacts to any broadcast it is registered for, whatever its action, by logging the action and
 * calling refreshAll. refreshAll re-arms the midnight alarm through AlarmHelper and refreshes the
 * widget notification. Because refreshAll is static, other code can run the same refresh without a
 * broadcast. setEnabled switches the receiver's manifest component on or off.
 */
package net.melsafen.jcalendar.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import net.melsafen.log.LoggerFactory;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.util.AlarmHelper;
import net.melsafen.jcalendar.widget.AbstractWidget;

public class GeneralReceiver extends BroadcastReceiver {

    // logger used
    static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("GeneralReceiver");

    /**
     * No action filtering happens here. Which broadcasts arrive depends entirely on registration.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("Action : " + intent.getAction());
        refreshAll();
    }

    public static void refreshAll() {
        // Re-arming the midnight alarm on every broadcast keeps it scheduled after events that can
        // drop or shift alarms.
        AlarmHelper.scheduleMidnightAlarm(JCalendarApplication.inst);
        AbstractWidget.refreshNotification();
    }

    /**
     * Turns this receiver's manifest component on or off, so it gets or stops getting its
     * broadcasts.
     */
    public static void setEnabled(Context context, boolean enabled) {
        // DONT_KILL_APP changes the component state without stopping the running app process.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, GeneralReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}
