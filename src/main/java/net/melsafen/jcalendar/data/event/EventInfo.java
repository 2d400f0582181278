/*
 * Holds an Android calendar event as the app uses it, built either field by field through setters
 * or from an Entity. In that Entity, the main values are the event row and the sub-values are its
 * reminder, attendee and extended-property rows. The Entity constructor copies the needed columns,
 * splits coordinates out of a POI-tagged location, and turns each child row into a ReminderInfo,
 * AttendeeInfo or ExtendedProperty. Getters then expose the values, with a few aliases and
 * null-safe checks for display code.
 */
package net.melsafen.jcalendar.data.event;

import android.content.Entity;
import android.provider.CalendarContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.melsafen.jcalendar.util.PoiUtil;

public class EventInfo implements Serializable {

	private Long id;

	private Boolean allDay;

	private Boolean hasAlarm;

	/**
	 * These start as empty lists, so the Entity constructor can add to them. getReminders returns
	 * an empty list rather than null unless setReminders has replaced it.
	 */
	private List<ReminderInfo> reminders = new ArrayList<ReminderInfo>();
	private List<AttendeeInfo> attendees = new ArrayList<AttendeeInfo>();
	private List<ExtendedProperty> extendedProperties = new ArrayList<ExtendedProperty>();
	private Integer calendarId;
	private String title;
	private String description;
	private String location;
	private Double latitude;
	private Double longitude;
	private Long dtstart;
	private Long dtend;
	private String duration;
	private String timezone;
	private String rrule;

	/**
	 * Filled only on Jelly Bean and later; it stays null on older platforms.
	 */
	private String customAppPackage;

	private String accountType;

	public EventInfo() {
	}

	public EventInfo(Entity e) {

		id = e.getEntityValues().getAsLong("_id");
		accountType = e.getEntityValues().getAsString("account_type");
		calendarId = e.getEntityValues().getAsInteger("calendar_id");
		title = e.getEntityValues().getAsString("title");
		description = e.getEntityValues().getAsString("description");
		location = e.getEntityValues().getAsString("eventLocation");

		// When the location carries the POI: marker, PoiUtil.parsePoints yields latitude at index
		// 0 and longitude at index 1, and stripPoints replaces the location text. Without the
		// marker, both coordinates stay null.
		if (location != null && location.contains("POI:")) {
			Double[] poi = PoiUtil.parsePoints(location);
			latitude = poi[0];
			longitude = poi[1];
			location = PoiUtil.stripPoints(location);
		}
		e.getEntityValues().getAsInteger("eventStatus");
		e.getEntityValues().getAsInteger("selfAttendeeStatus");
		dtstart = e.getEntityValues().getAsLong("dtstart");
		dtend = e.getEntityValues().getAsLong("dtend");
		duration = e.getEntityValues().getAsString("duration");
		timezone = e.getEntityValues().getAsString("eventTimezone");
		e.getEntityValues().getAsString("eventEndTimezone");
		// The Integer is unboxed for the comparison, so the allDay column must be present; any
		// value other than 1 gives false. The same holds for hasAlarm below.
		allDay = e.getEntityValues().getAsInteger("allDay") == 1;
		e.getEntityValues().getAsInteger("accessLevel");
		e.getEntityValues().getAsInteger("availability");
		e.getEntityValues().getAsInteger("eventColor");
		hasAlarm = e.getEntityValues().getAsInteger("hasAlarm") == 1;
		e.getEntityValues().getAsString("hasExtendedProperties");
		rrule = e.getEntityValues().getAsString("rrule");
		e.getEntityValues().getAsString("rdate");
		e.getEntityValues().getAsString("exrule");
		e.getEntityValues().getAsString("exdate");
		e.getEntityValues().getAsString("original_sync_id");
		e.getEntityValues().getAsString("original_id");
		e.getEntityValues().getAsLong("originalInstanceTime");
		e.getEntityValues().getAsInteger("originalAllDay");
		e.getEntityValues().getAsLong("lastDate");
		e.getEntityValues().getAsInteger("hasAttendeeData");
		e.getEntityValues().getAsInteger("guestsCanInviteOthers");
		e.getEntityValues().getAsInteger("guestsCanModify");
		e.getEntityValues().getAsInteger("guestsCanSeeGuests");
		e.getEntityValues().getAsString("organizer");
		e.getEntityValues().getAsString("_sync_id");
		e.getEntityValues().getAsLong("dirty");
		e.getEntityValues().getAsLong("lastSynced");
		e.getEntityValues().getAsInteger("deleted");

		// Columns added in later platform versions are read only when the running SDK level
		// defines them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			e.getEntityValues().getAsString("eventColor_index");
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			customAppPackage = e.getEntityValues().getAsString("customAppPackage");
			e.getEntityValues().getAsString("customAppUri");
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			e.getEntityValues().getAsString("uid2445");
			e.getEntityValues().getAsString("isOrganizer");
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			e.getEntityValues().getAsString("mutators");
		}

		// Each child row is routed by comparing its URI to the CalendarContract content URIs, and
		// rows with any other URI are skipped. The order of each list follows the order of the
		// sub-values.
		if (e.getSubValues() != null) {
			for (int i = 0; i < e.getSubValues().size(); i++) {
				Entity.NamedContentValues ncv = e.getSubValues().get(i);
				if (CalendarContract.Reminders.CONTENT_URI.equals(ncv.uri)) {
					reminders.add(new ReminderInfo(new Entity(ncv.values)));
				}
				if (CalendarContract.Attendees.CONTENT_URI.equals(ncv.uri)) {
					attendees.add(new AttendeeInfo(new Entity(ncv.values)));
				}
				if (CalendarContract.ExtendedProperties.CONTENT_URI.equals(ncv.uri)) {
					extendedProperties.add(new ExtendedProperty(new Entity(ncv.values)));
				}
			}
		}

	}

	public Boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(Boolean allDay) {
		this.allDay = allDay;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setCalendarId(Integer calendarId) {
		this.calendarId = calendarId;
	}

	public void setReminders(List<ReminderInfo> reminders) {
		this.reminders = reminders;
	}

	public void setDtend(Long dtend) {
		this.dtend = dtend;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getCalendarId() {
		return calendarId;
	}

	public void setHasAlarm(Boolean hasAlarm) {
		this.hasAlarm = hasAlarm;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setDtstart(Long dtstart) {
		this.dtstart = dtstart;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getCustomAppPackage() {
		return customAppPackage;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getDtend() {
		return dtend;
	}

	public void setRrule(String rrule) {
		this.rrule = rrule;
	}

	public Long getDtstart() {
		return dtstart;
	}

	public String getDuration() {
		return duration;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * May return null when the object was built with the no-argument constructor and setHasAlarm
	 * was never called.
	 */
	public Boolean hasAlarm() {
		return hasAlarm;
	}

	public Long getId() {
		return id;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public List<ReminderInfo> getReminders() {
		return reminders;
	}

	public String getTimezone() {
		return timezone;
	}
	
	/**
	 * Falls back to a fixed placeholder when the title is null, empty or whitespace only. For
	 * example, a title of three spaces yields the placeholder, while getTitle still returns the
	 * spaces.
	 */
	public String getDisplayTitle() {
		if(title == null || title.trim().isEmpty())
			return "(بدون عنوان)";
		
		return title;
	}

	public String getRrule() {
		return rrule;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the location after the Entity constructor has stripped any POI coordinates.
	 */
	public String getPlace() {
		return location;
	}

	public String getRecurrenceRule() {
		return rrule;
	}

	/**
	 * Any non-null rule counts, including an empty string.
	 */
	public boolean isRecurring() {
		return rrule != null;
	}

	/**
	 * The account type of the event's calendar, when the row carried it.
	 */
	public String getAccountType() {
		return accountType;
	}

	/**
	 * Null-safe form of hasAlarm: a null flag gives false instead of a null Boolean.
	 */
	public boolean hasReminder() {
		return Boolean.TRUE.equals(hasAlarm);
	}

	/**
	 * The package of the app the event links to, if any.
	 */
	public String getAttachment() {
		return customAppPackage;
	}

}
