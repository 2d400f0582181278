/*
 * Built from an attendee row of an Android Entity, reading its id, event, name, email,
 * relationship, type and status columns. The identity and namespace columns are read only on Jelly
 * Bean and later.
 */
package net.melsafen.jcalendar.data.event;

import android.content.Entity;

import java.io.Serializable;

public class AttendeeInfo implements Serializable {

	public AttendeeInfo(Entity e) {

		e.getEntityValues().getAsLong("_id");
		e.getEntityValues().getAsLong("event_id");
		e.getEntityValues().getAsString("attendeeName");
		e.getEntityValues().getAsString("attendeeEmail");
		e.getEntityValues().getAsInteger("attendeeRelationship");
		e.getEntityValues().getAsInteger("attendeeType");
		e.getEntityValues().getAsInteger("attendeeStatus");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			e.getEntityValues().getAsString("attendeeIdentity");
			e.getEntityValues().getAsString("attendeeIdNamespace");
		}

	}

}
