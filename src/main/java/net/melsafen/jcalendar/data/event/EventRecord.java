/*
 * Represents one occurrence of a calendar event: its begin and end times, start and end day
 * numbers, event id, and the EventInfo and CalendarInfo it belongs to. It is built either from an
 * Entity whose sub-values carry the event and calendar rows, or through setters. flag marks a
 * holiday and is read through isHoliday.
 */
package net.melsafen.jcalendar.data.event;

import android.content.Entity;
import android.provider.CalendarContract;

import java.io.Serializable;

public class EventRecord implements Serializable {

	private Long begin;
	private Long end;

	private Integer startDay;

	private Integer endDay;

	private Long id;

	private Long eventId;

	private Boolean flag;

	private CalendarInfo calendar;

	private EventInfo event;

	public EventRecord() {
	}

	public EventRecord(Entity e) {

		id = e.getEntityValues().getAsLong("_id");
		begin = e.getEntityValues().getAsLong("begin");
		end = e.getEntityValues().getAsLong("end");
		endDay = e.getEntityValues().getAsInteger("endDay");
		e.getEntityValues().getAsString("endMinute");
		eventId = e.getEntityValues().getAsLong("event_id");
		startDay = e.getEntityValues().getAsInteger("startDay");
		e.getEntityValues().getAsString("startMinute");
		// Starts false here, while the no-argument constructor leaves flag null.
		flag = false;

		// Child rows are matched by URI. If several Events or Calendars rows appear, the last one
		// of each kind wins; when none appears, event or calendar stays null.
		if (e.getSubValues() != null) {
			for (int i = 0; i < e.getSubValues().size(); i++) {
				Entity.NamedContentValues ncv = e.getSubValues().get(i);
				if (CalendarContract.Events.CONTENT_URI.equals(ncv.uri)) {
					event = new EventInfo(new Entity(ncv.values));
				}
				if (CalendarContract.Calendars.CONTENT_URI.equals(ncv.uri)) {
					calendar = new CalendarInfo(new Entity(ncv.values));
				}
			}
		}

	}

	public Long getBegin() {
		return begin;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}

	/**
	 * @param endDay
	 *            the endDay to set
	 */
	public void setEndDay(Integer endDay) {
		this.endDay = endDay;
	}

	/**
	 * @param begin
	 *            the begin to set
	 */
	public void setBegin(Long begin) {
		this.begin = begin;
	}

	/**
	 * @param event
	 *            the event to set
	 */
	public void setEvent(EventInfo event) {
		this.event = event;
	}

	public Long getEnd() {
		return end;
	}

	/**
	 * @param startDay
	 *            the startDay to set
	 */
	public void setStartDay(Integer startDay) {
		this.startDay = startDay;
	}

	/**
	 * @param end
	 *            the end to set
	 */
	public void setEnd(Long end) {
		this.end = end;
	}

	/**
	 * @return the endDay
	 */
	public Integer getEndDay() {
		return endDay;
	}

	/**
	 * @return the event
	 */
	public EventInfo getEvent() {
		return event;
	}

	/**
	 * @return the eventId
	 */
	public Long getEventId() {
		return eventId;
	}

	public Boolean getFlag() {
		return flag;
	}

	public Long getId() {
		return id;
	}

	/**
	 * @return the startDay
	 */
	public Integer getStartDay() {
		return startDay;
	}

	public CalendarInfo getCalendar() {
		return calendar;
	}

	/**
	 * Only an explicit TRUE counts as a holiday, so a null flag gives false.
	 */
	public boolean isHoliday() {
		return Boolean.TRUE.equals(flag);
	}

	/**
	 * Alias of getCalendar; getStart below likewise returns begin.
	 */
	public CalendarInfo getCategory() {
		return calendar;
	}

	public Long getStart() {
		return begin;
	}

}
