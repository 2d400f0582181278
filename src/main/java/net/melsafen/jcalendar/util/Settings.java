package net.melsafen.jcalendar.util;

/**
 * Plain mutable holder. active starts false, timestamp starts at 0 and label starts as "0".
 */
public class Settings {
	public boolean sound = true;
	public boolean silent = false;
	public boolean visible = true;
	public boolean repeat = false;
	public boolean active;
	public String label = "0";
	public long timestamp;
}
