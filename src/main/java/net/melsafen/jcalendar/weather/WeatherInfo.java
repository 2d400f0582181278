/*
 * Plain bean with one field; Gson fills cityName by field name and leaves it null when absent.
 */
package net.melsafen.jcalendar.weather;

/**
 * What WeatherStore keeps in its JSON file (written with Gson).
 */
public class WeatherInfo {

	private String cityName;

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
