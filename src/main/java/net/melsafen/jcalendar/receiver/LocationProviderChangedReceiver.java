/*
 * Reacts to the providers-changed broadcast. It returns silently unless fine location permission
 * is granted, then starts LocationUpdateService only if the GPS or network provider is on. Every
 * exception is caught and dropped, so a failing check or service start never escapes onReceive.
 */
package net.melsafen.jcalendar.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import net.melsafen.jcalendar.weather.LocationUpdateService;

/**
 * Starts the location update service when a location provider is enabled.
 */
public class LocationProviderChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String action = intent.getAction();

            // String.matches compares the whole action against the pattern, and the
            // providers-changed action passes it. Other actions do nothing.
            if (action.matches("android.location.PROVIDERS_CHANGED")) {
                // location providers changed

                // fine location permission is required
                int result = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                // Without fine location permission, no provider check or service start happens.
                if (result != PackageManager.PERMISSION_GRANTED)
                    return;

                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // Either provider on is enough. If both are off, nothing starts.
                if (isGPS || isNetwork) {
                    LocationUpdateService.start(context);
                }
            }
        } catch (Exception e) {
            // errors are ignored
        }
    }

}
