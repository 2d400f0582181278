package net.melsafen.jcalendar.util;

/**
 * Plain mutable holder. notifyAlarmEvents starts false, timestamp starts at 0 and theme starts as
 * "0".
 */
public class Settings {
	public boolean showNotificationInStatusBar = true;
	public boolean showOfficialOccasionsInStatusBar = false;
	public boolean showEventWindow = true;
	public boolean highlightOccasions = false;
	public boolean notifyAlarmEvents;
	public String theme = "0";
	public long timestamp;
}
