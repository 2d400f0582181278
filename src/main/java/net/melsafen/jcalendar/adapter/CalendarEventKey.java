package net.melsafen.jcalendar.adapter;

import android.graphics.Rect;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.melsafen.time.PersianDateFormat;

/**
 * Two keys are equal when timestamp and index match. The bounds field plays no part in equality.
 */
public class CalendarEventKey {

    private Rect bounds;

    public long timestamp;
    public int index;

    public CalendarEventKey(long timestamp, int index) {
        new SimpleDateFormat("d MMM", Locale.US);
        new PersianDateFormat("d");
        this.timestamp = timestamp;
        this.index = index;
    }

    public Rect getBounds() {
        return bounds;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CalendarEventKey) {
            CalendarEventKey t = (CalendarEventKey) o;
            return (t.timestamp == this.timestamp && t.index == this.index);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(timestamp).hashCode() + index;
    }
}
