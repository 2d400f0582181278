/*
 * Schedules a weather update when Wi-Fi connects, at most once every half hour. The time of the
 * last trigger is kept in preferences, and only connections that actually trigger an update write
 * it.
 */
package net.melsafen.jcalendar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import net.melsafen.log.LoggerFactory;
import net.melsafen.jcalendar.weather.WeatherUpdateService;

public class WifiReceiver extends BroadcastReceiver {
    static final net.melsafen.log.LoggerFactory.Logger logger = LoggerFactory
            .getInstance().getLogger(WifiReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            if (intent.getAction().equals(
                    WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

                boolean connected = intent.getBooleanExtra(
                        WifiManager.EXTRA_SUPPLICANT_CONNECTED
                        , false);

                long lastChange = net.melsafen.jcalendar.util.PrefsUtil.getLongPref(ctx,
                        "KEY_LAST_WIFI_CHANGE", 0);
                long now = System.currentTimeMillis();
                // Math.abs makes a stored time in the future count by its distance too, and the
                // default of 0 lets the first connection pass. Example: last trigger at 10:00 and
                // a connection at 10:20 give a diff of 1,200,000, so nothing is scheduled.
                long diff = Math.abs(lastChange - now);

                // do not call updater service if last call had been
                // within the last 30 minutes
                if (connected && diff > 1800000) {
                    net.melsafen.jcalendar.util.PrefsUtil.putLongPref(ctx,
                            "KEY_LAST_WIFI_CHANGE", System.currentTimeMillis());
                    WeatherUpdateService.scheduleWeatherUpdate(ctx);
                }
            }
        } catch (Exception x) {
            // Any failure is printed, and the broadcast is otherwise ignored.
            x.printStackTrace();
        }
    }
}
