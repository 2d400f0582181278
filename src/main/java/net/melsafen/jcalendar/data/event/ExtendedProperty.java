/*
 * Built from an extended-property row of an Android Entity, reading its id, event id, name and
 * value columns.
 */
package net.melsafen.jcalendar.data.event;

import android.content.Entity;

import java.io.Serializable;

public class ExtendedProperty implements Serializable {

	public ExtendedProperty(Entity e) {

		e.getEntityValues().getAsLong("_id");
		e.getEntityValues().getAsLong("event_id");
		e.getEntityValues().getAsString("name");
		e.getEntityValues().getAsString("value");
		
	}

}
