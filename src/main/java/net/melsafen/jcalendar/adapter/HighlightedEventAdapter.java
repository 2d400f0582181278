/*
 * Row adapter that lets EventAdapter fill each row and then restyles it: the title, the time text
 * and the category stripe turn white, and the reminder and attachment icons switch to white
 * drawables. When the constructor flag is set, every row also gets the holiday indicator
 * background.
 */
package net.melsafen.jcalendar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.data.event.EventRecord;

public class HighlightedEventAdapter extends EventAdapter {

    /**
     * Fixed at construction and applied to every row this adapter builds, not decided per item.
     */
    private boolean hasHoliday;

    public HighlightedEventAdapter(Context context, int layoutRes, List<EventRecord> events, boolean hasHoliday) {
        super(context, layoutRes, events);
        this.hasHoliday = hasHoliday;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Must run first, because the colours and icons it sets are overwritten below.
        convertView = super.getView(position, convertView, parent);
        final TextView list_text = (TextView) convertView.findViewById(R.id.list_text);
        list_text.setTextColor(Color.parseColor("#ffffff"));

        ((TextView) convertView.findViewById(R.id.time)).setTextColor(Color.parseColor("#ffffff"));

        // Replaces the holiday, category or palette colour the parent chose.
        convertView.findViewById(R.id.category_bound).setBackgroundColor(Color.parseColor("#ffffff"));
        final ImageView time_indicator = (ImageView) convertView.findViewById(R.id.time_indicator);
        final ImageView attachment = (ImageView) convertView.findViewById(R.id.attachment_indicator);

        // Only the images change; the parent's visibility settings for these icons stay in force.
        time_indicator.setImageResource(R.drawable.ic_alarm_white);
        attachment.setImageResource(R.drawable.ic_attachment_white);

        // Only the rows of a holiday get the holiday image.
        if (hasHoliday)
            convertView.findViewById(R.id.holiday_indicator).setBackgroundResource(R.drawable.holiday_indicator_bg);

        return convertView;
    }
}
