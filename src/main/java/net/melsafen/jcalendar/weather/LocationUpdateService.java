/*
 * Started service that listens to the network and GPS providers until the first fresh fix arrives,
 * then stores it and stops itself. Each start clears earlier listening and saves any last known
 * position at once; onLocationChanged saves the new fix and calls stopSelf, and onDestroy removes
 * the listener. Without fine-location permission or any enabled provider it stops straight away.
 */
package net.melsafen.jcalendar.weather;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import net.melsafen.jcalendar.util.PrefsUtil;

/**
 * Gets a location fix from the platform LocationManager, saves it as KEY_LOCATION_LAT/LON/TIMESTAMP
 * (where the prayer times read it) and tells the app with ACTION_LOCATION_UPDATED.
 */
public class LocationUpdateService extends Service implements LocationListener {

	/**
	 * The same action that WeatherUpdateService sends after it saves a location.
	 */
	public static String ACTION_LOCATION_UPDATED = WeatherUpdateService.locationUpdatedAction;

	private LocationManager locationManager;

	public static void start(Context context) {
		context.startService(new Intent(context, LocationUpdateService.class));
	}

	public static void startUpdates(Context context) {
		start(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked before any LocationManager call, since requesting updates without the permission
		// throws a SecurityException.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			stopSelf();
			return START_NOT_STICKY;
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Drops a listener left from an earlier start, so repeated starts never register this
		// service twice per provider.
		locationManager.removeUpdates(this);
		boolean listening = false;
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			if (!locationManager.isProviderEnabled(provider))
				continue;
			// Network comes first, so when both providers have a last known position the GPS one
			// is saved last and wins.
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null)
				saveLocation(last);
			// Zero minimum time and distance ask for every fix; callbacks run on the main thread.
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			listening = true;
		}
		if (!listening)
			stopSelf();
		return START_NOT_STICKY;
	}

	private void saveLocation(Location location) {
		PrefsUtil.putStringPref(this, "KEY_LOCATION_LAT", String.valueOf(location.getLatitude()));
		PrefsUtil.putStringPref(this, "KEY_LOCATION_LON", String.valueOf(location.getLongitude()));
		// The timestamp is when the fix was saved, not the fix's own time.
		PrefsUtil.putLongPref(this, "KEY_LOCATION_TIMESTAMP", System.currentTimeMillis());
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(new Intent(ACTION_LOCATION_UPDATED).setPackage(getPackageName()));
	}

	@Override
	public void onLocationChanged(Location location) {
		saveLocation(location);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (locationManager != null)
			locationManager.removeUpdates(this);
		super.onDestroy();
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
}
