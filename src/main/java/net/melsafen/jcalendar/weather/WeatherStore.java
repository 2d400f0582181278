/*
 * Reads and writes weather.json in the app's files folder with Gson, looks up a city name with the
 * platform Geocoder, and measures distances between fixes. The static and instance methods share
 * that one file; updateWeather reads it, clears the city name and writes it back whole.
 */
package net.melsafen.jcalendar.weather;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.melsafen.jcalendar.JCalendarApplication;

/**
 * Keeps the weather information as a Gson JSON file in the app's files folder. No weather source
 * is named in the app, so updateWeather fetches nothing.
 */
public class WeatherStore {

	public static File getWeatherFile() {
		// Needs JCalendarApplication.inst to be set before the first call.
		return new File(JCalendarApplication.inst.getFilesDir(), "weather.json");
	}

	/**
	 * The stored information, an empty one when nothing is stored yet, or null when the file cannot
	 * be read. There is no weather source to refresh from, so refresh changes nothing.
	 */
	public WeatherInfo getWeatherInfo(boolean refresh) {
		File file = getWeatherFile();
		if (!file.exists())
			return new WeatherInfo();
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, WeatherInfo.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The city at the given point by the platform Geocoder, or null when none is known.
	 */
	public String getCityName(double lat, double lon) {
		try {
			// The Persian locale asks the geocoder for names in Persian; any exception here
			// returns null.
			List<Address> addresses = new Geocoder(JCalendarApplication.inst, new Locale("fa"))
					.getFromLocation(lat, lon, 1);
			if (addresses == null || addresses.isEmpty())
				return null;
			Address address = addresses.get(0);
			// Only the first match is asked for; its locality is preferred and the wider
			// administrative area is the fallback.
			return address.getLocality() != null ? address.getLocality() : address.getAdminArea();
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveWeatherJson(String json) {
		// Replaces the whole file; an IOException is only printed, so callers cannot tell the
		// write failed.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(getWeatherFile()), StandardCharsets.UTF_8)) {
			writer.write(json);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Distance in metres.
	 */
	public static int distanceBetween(Location from, Location to) {
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(),
				results);
		// The float distance is truncated: 1234.9 metres gives 1234.
		return (int) results[0];
	}

	/**
	 * When the location moved, the stored city name is cleared so that the next run looks it up
	 * again.
	 */
	public void updateWeather(boolean locationChanged) {
		if (!locationChanged || !getWeatherFile().exists())
			return;
		// A null result, from an unreadable file, leaves the file untouched.
		WeatherInfo weatherInfo = getWeatherInfo(false);
		if (weatherInfo != null) {
			weatherInfo.setCityName(null);
			saveWeatherJson(new Gson().toJson(weatherInfo));
		}
	}
}
