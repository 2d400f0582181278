// Stand-in for Google Play services (not available on this host): only the members the app calls.
// The fused provider hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the enabled providers, or null (also without permission). */
    public Location getLastLocation(GoogleApiClient client) {
        Location best = null;
        try {
            for (String provider : manager(client).getProviders(true)) {
                Location l = manager(client).getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime()))
                    best = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /** GPS for high accuracy, else the network provider; stops after numUpdates fixes. */
    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = manager(client);
        // Every priority except high accuracy uses the network provider alone, where the fused
        // provider blends all sources.
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener platform = new android.location.LocationListener() {
            int count;

            @Override
            public void onLocationChanged(Location location) {
                if (++count >= request.numUpdates)
                    manager.removeUpdates(this);
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Only interval reaches the platform; fastestInterval is ignored, though the fused
            // provider honours it as a rate limit.
            manager.requestLocationUpdates(provider, request.interval, 0, platform, Looper.getMainLooper());
            client.getLocationListeners().add(platform);
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no such provider: no updates, as with the real service
        }
    }
}
