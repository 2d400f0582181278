package net.melsafen.jcalendar.adapter;

import android.graphics.Rect;

/**
 * Two keys are equal when timestamp and monthOffset match. The bounds field plays no part in equality.
 */
public class CalendarEventKey {

    private Rect bounds;

    public long timestamp;
    public int monthOffset;

    public CalendarEventKey(long timestamp, int monthOffset) {
        this.timestamp = timestamp;
        this.monthOffset = monthOffset;
    }

    public Rect getBounds() {
        return bounds;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CalendarEventKey) {
            CalendarEventKey other = (CalendarEventKey) o;
            return (other.timestamp == this.timestamp && other.monthOffset == this.monthOffset);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(timestamp).hashCode() + monthOffset;
    }
}
