/*
 * Holds the parts of a calendar row that the app uses: display name, color, timezone, visibility,
 * access level and id. It is built either from an Android Entity row or from four given values.
 * isWritable derives editability from the access level.
 */
package net.melsafen.jcalendar.data.event;

import android.content.Entity;

import java.io.Serializable;

public class CalendarInfo implements Serializable {

	private String name;
	private String displayName;
	private Integer color;
	private Integer visible;
	private String timezone;
	private Integer accessLevel;
	private Long id;

	/**
	 * Only id, name, displayName, color, accessLevel, visible and timezone are kept. ContentValues
	 * getters return null for absent or unconvertible columns, so any of these fields may end up
	 * null. The colour-index and mutators columns are read only on platforms that define them.
	 */
	public CalendarInfo(Entity e) {

		id = e.getEntityValues().getAsLong("_id");

		e.getEntityValues().getAsString("account_name");
		e.getEntityValues().getAsString("account_type");
		e.getEntityValues().getAsString("_sync_id");
		e.getEntityValues().getAsLong("dirty");
		name = e.getEntityValues().getAsString("name");
		displayName = e.getEntityValues().getAsString("calendar_displayName");
		color = e.getEntityValues().getAsInteger("calendar_color");
		accessLevel = e.getEntityValues().getAsInteger("calendar_access_level");
		visible = e.getEntityValues().getAsInteger("visible");
		e.getEntityValues().getAsInteger("sync_events");
		e.getEntityValues().getAsString("calendar_location");
		timezone = e.getEntityValues().getAsString("calendar_timezone");
		e.getEntityValues().getAsString("ownerAccount");
		e.getEntityValues().getAsInteger("canOrganizerRespond");
		e.getEntityValues().getAsInteger("canModifyTimeZone");
		e.getEntityValues().getAsInteger("maxReminders");
		e.getEntityValues().getAsInteger("canPartiallyUpdate");
		e.getEntityValues().getAsString("allowedReminders");
		e.getEntityValues().getAsInteger("deleted");
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			e.getEntityValues().getAsString("calendar_color_index");
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			e.getEntityValues().getAsString("mutators");
		}

	}

	/**
	 * Leaves name, visible and accessLevel null, so isWritable returns false for instances built
	 * this way.
	 */
	public CalendarInfo(Long id, String displayName, String timezone, Integer color) {
		this.displayName = displayName;
		this.timezone = timezone;
		this.color = color;
		this.id = id;
	}

	public Integer getColor() {
		return color;
	}

	public void setVisible(Integer visible) {
		this.visible = visible;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTimezone() {
		return timezone;
	}

	public Integer getVisible() {
		return visible;
	}

	public Boolean isWritable() {
		// CAL_ACCESS_CONTRIBUTOR and above count as writable. A missing level counts as
		// read-only.
		return accessLevel != null && accessLevel.intValue() >= android.provider.CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
	}

	/**
	 * Gives the same answer as isWritable and is never null.
	 */
	public Boolean getEditable() {
		return isWritable();
	}
}
