/*
 * Keeps stored weather and location current. scheduleWeatherUpdate sets a repeating alarm that
 * starts this service, or cancels that alarm when weather is off. Each start runs on a background
 * thread: it fills in a missing city name, then saves the last known location and asks
 * WeatherStore to update. If the saved fix timestamp is more than 30 minutes old, it also listens
 * for network location updates. onLocationChanged caches the fix in lastLocation, records the
 * timestamp, saves and broadcasts the fix, then stops the service.
 */
package net.melsafen.jcalendar.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import net.melsafen.log.LoggerFactory;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.util.PrefsUtil;

public class WeatherUpdateService extends Service implements LocationListener {

	public static String locationUpdatedAction = "net.melsafen.jcalendar.widget.WeatherUpdateService.BR_LOCATION_UPDATED";

	private WeatherStore weatherStore;
	/**
	 * This is set only by onLocationChanged. Once it is set, getLastLocation returns it for the
	 * rest of this instance's life instead of asking the providers.
	 */
	private Location lastLocation;
	private LocationManager locationManager;

	public static void scheduleWeatherUpdate(Context context) {
		try {
			// Math.abs keeps the age positive even for a future timestamp. With no stored
			// timestamp the default is 0, so the age equals the current epoch time and the saved
			// coordinates are cleared.
			long locationUpdateAge = Math.abs(PrefsUtil.getLongPref(context, "KEY_LOCATION_TIMESTAMP", 0L)
					- System.currentTimeMillis());
			if (locationUpdateAge > DateUtils.DAY_IN_MILLIS) {
				PrefsUtil.putStringPref(context, "KEY_LOCATION_LAT", null);
				PrefsUtil.putStringPref(context, "KEY_LOCATION_LON", null);
			}

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The same request code and intent yield the same PendingIntent. That lets cancel
			// remove the alarm, and FLAG_UPDATE_CURRENT lets rescheduling replace it.
			PendingIntent pendingIntent = PendingIntent.getService(context, 80058011, new Intent(
					JCalendarApplication.inst, WeatherUpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			// ELAPSED_REALTIME does not wake the device. The first run comes about 3 s from now,
			// then roughly every 45 minutes.
			if (!PrefsUtil.isWeatherEnabled())
				alarmManager.cancel(pendingIntent);
			else
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
						+ 3000L, 45 * DateUtils.MINUTE_IN_MILLIS, pendingIntent);

		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("WeatherUpdateService");

	public WeatherUpdateService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {

		// When weather is disabled, the stored weather file is deleted and the service ends
		// without touching location.
		if (!PrefsUtil.isWeatherEnabled()) {
			WeatherStore.getWeatherFile().delete();
			stopSelf();
		} else {
			// The lookups and store updates run on their own thread, off the main thread where
			// onStartCommand is called.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						WeatherInfo weatherInfo = weatherStore.getWeatherInfo(false);
						if (weatherInfo != null) {
							if (weatherInfo.getCityName() == null) {
								// With no known location this line throws, and the catch below
								// skips the city fill. The location steps after it still run.
								Location location = getLastLocation();
								String cityName = weatherStore.getCityName(location.getLatitude(), location.getLongitude());
								weatherInfo.setCityName(cityName);
								if (cityName != null)
									PrefsUtil.putStringPref(getBaseContext(), "KEY_LAST_CITY_FROM_GOOGLE", cityName);
								WeatherStore.saveWeatherJson(new Gson().toJson(weatherInfo));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// KEY_LOCATION_TIMESTAMP is written only by onLocationChanged. Until the first
					// listener fix, every run counts as stale.
					long locationUpdateAge = Math.abs(System.currentTimeMillis()
							- PrefsUtil.getLongPref(getBaseContext(), "KEY_LOCATION_TIMESTAMP", 0L));

					// With a fix older than 30 minutes, the service stays running for listener
					// callbacks, and onLocationChanged stops it; with no listener it stops here.
					if (locationUpdateAge > 30 * DateUtils.MINUTE_IN_MILLIS) {
						boolean listening = startLocationUpdates();
						Location lastLocation = getLastLocation();
						if (lastLocation != null) {
							saveLocation(lastLocation);
							sendBroadcast(new Intent(locationUpdatedAction));
						}
						// stopSelf(startId) stops the service only if no newer start request has
						// arrived since.
						if (!listening)
							stopSelf(startId);
					} else {
						Location lastLocation = getLastLocation();
						if (lastLocation != null)
							saveLocation(lastLocation);
						stopSelf(startId);
					}
				}
			}).start();
		}

		// The service is not recreated after being killed, because the alarm starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onStartCommand, so weatherStore is ready for the worker thread.
		weatherStore = new WeatherStore();
	}

	private boolean startLocationUpdates() {
		// Any earlier registration is removed first, so repeated starts leave only one active.
		stopLocationUpdates();
		locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String provider = locationManager.getBestProvider(criteria, true);
		try {
			if (!isProviderEnabled(getBaseContext(), LocationManager.NETWORK_PROVIDER))
				return false;
			// Updates arrive on the main looper at most every 30 minutes, for moves of 1000 m or
			// more.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30 * DateUtils.MINUTE_IN_MILLIS, 1000,
					this, Looper.getMainLooper());
			return true;
		} catch (Exception e) {
			// Any failure to register, such as missing location permission, reports false. The
			// caller then stops itself.
			return false;
		}
	}

	@Override
	public void onDestroy() {
		// Removing the listener keeps a destroyed service from receiving callbacks.
		stopLocationUpdates();
		super.onDestroy();
	}

	private void stopLocationUpdates() {
		try {
			if (locationManager != null)
				locationManager.removeUpdates(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void saveLocation(Location location) {
		if (location == null) {
			stopSelf();
			return;
		}

		boolean locationChanged = false;
		String savedLat = PrefsUtil.getStringPref(JCalendarApplication.inst, "KEY_LOCATION_LAT");
		String savedLon = PrefsUtil.getStringPref(JCalendarApplication.inst, "KEY_LOCATION_LON");
		// With no saved coordinates (a first save, or after the day-old clear), locationChanged
		// stays false.
		if (savedLat != null && savedLon != null) {
			double lat = Double.parseDouble(savedLat);
			double lon = Double.parseDouble(savedLon);
			Location savedLocation = new Location("");
			savedLocation.setLongitude(lon);
			savedLocation.setLatitude(lat);

			int distance = WeatherStore.distanceBetween(location, savedLocation);
			if (distance > 4000) {
				locationChanged = true;
			}
		}
		// The saved coordinates are overwritten on every call. For example, two 3000-unit moves
		// are compared separately, and neither passes 4000.
		PrefsUtil.putStringPref(JCalendarApplication.inst, "KEY_LOCATION_LAT", String.valueOf(location.getLatitude()));
		PrefsUtil.putStringPref(JCalendarApplication.inst, "KEY_LOCATION_LON", String.valueOf(location.getLongitude()));
		weatherStore.updateWeather(locationChanged);
	}

	/**
	 * The lookup order is the cached listener fix, then the best enabled provider, then network,
	 * then GPS. The result may be null.
	 */
	public Location getLastLocation() {
		if (lastLocation != null) {
			return lastLocation;
		}

		LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String provider = locationManager.getBestProvider(criteria, true);

		Location location = null;

		if (provider != null) {
			location = locationManager.getLastKnownLocation(provider);
		}

		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		}

		return location;
	}

	public static boolean isProviderEnabled(Context context, String provider) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Service.LOCATION_SERVICE);
		boolean result = false;
		try {
			result = locationManager.isProviderEnabled(provider);
		} catch (Exception e) {
			// keep result = false
		}
		// The result is false if the manager throws.
		return result;
	}

	@Override
	public void onLocationChanged(final Location location) {
		if (location != null) {
			lastLocation = location;
			PrefsUtil.putLongPref(JCalendarApplication.inst, "KEY_LOCATION_TIMESTAMP", Long.valueOf(System.currentTimeMillis()));
			// Saving runs off the main looper, where this callback arrives.
			new Thread(new Runnable() {
				@Override
				public void run() {
					saveLocation(location);
					sendBroadcast(new Intent(locationUpdatedAction));
					// stopSelf() without an id stops the service regardless of pending starts, and
					// onDestroy then removes the listener.
					stopSelf();
				}
			}).start();
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}

	@Override
	public void onProviderEnabled(String s) {
		logger.debug("enabled " + s);
	}

	@Override
	public void onProviderDisabled(String s) {
		logger.debug("disabled " + s);
	}

	/**
	 * The drawable name is "ic_weather_" plus iconStr, with "_widget" added for big icons.
	 * getIdentifier returns 0 when no such drawable exists, which is the same result as a null
	 * iconStr.
	 */
	public static int getWeatherIconRes(Context context, final String iconStr, boolean bigIcon) {
		if (iconStr == null)
			return 0;

		if (bigIcon) {
			return context.getResources().getIdentifier("ic_weather_" + iconStr + "_widget",
					"drawable", context.getPackageName());
		} else {
			return context.getResources().getIdentifier("ic_weather_" + iconStr,
					"drawable", context.getPackageName());
		}
	}
}
