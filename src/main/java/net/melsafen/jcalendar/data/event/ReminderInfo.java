/*
 * Carries a reminder's event id, lead time in minutes and method, set through setters or read from
 * an Entity row.
 */
package net.melsafen.jcalendar.data.event;

import android.content.Entity;

import java.io.Serializable;

public class ReminderInfo implements Serializable {

	public ReminderInfo() {
	}

	/**
	 * Any missing column leaves its field null, since ContentValues getters return null for absent
	 * keys.
	 */
	public ReminderInfo(Entity e) {
		e.getEntityValues().getAsLong("_id");
		eventId = e.getEntityValues().getAsLong("event_id");
		minutes = e.getEntityValues().getAsInteger("minutes");
		method = e.getEntityValues().getAsInteger("method");
	}

	private Integer method;
	private Integer minutes;
	private Long eventId;

	public Long getEventId() {
		return eventId;
	}

	public void setMethod(Integer method) {
		this.method = method;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public Integer getMethod() {
		return method;
	}

	public void setMinutes(Integer minutes) {
		this.minutes = minutes;
	}

	public Integer getMinutes() {
		return minutes;
	}

}
