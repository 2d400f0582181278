/*
 * Builds one list row per EventRecord: a colour stripe chosen by holiday status or category
 * colour, the formatted title, reminder and attachment icons, and then the event's dates and
 * times. Start and end are read into PersianCalendar objects, with all-day ends moved back one
 * day, and compared by year, month and day. A single-day event gets one English-locale date line
 * and a clock range. A multi-day event gets Persian-dated from and to lines with weekday names,
 * plus an English-locale line for each end. Finally, a non-empty GeneralUtil.formatEventTime
 * result overwrites the time view, and an empty one hides it.
 */
package net.melsafen.jcalendar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat;

public class EventAdapter extends ArrayAdapter<EventRecord> {

    /**
     * Layout resource that getView inflates for each row that arrives without a recycled view.
     */
    int layoutRes;

    public EventAdapter(Context context, int layoutRes, List<EventRecord> events) {
        super(context, layoutRes, events);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Created on every call; the English locale keeps the weekday names on the secondary date
        // lines in English whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, yyyy/MM/dd", new Locale("en"));
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", new Locale("en"));

        EventRecord item = getItem(position);

        // A recycled view arrives with the texts and visibilities of its previous row, and only
        // what this method sets below is replaced.
        if (convertView == null) {

            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(this.layoutRes, null, false);
        }


        // Holidays always take palette entry 2. Other events use their category colour, but a
        // null or 0 colour falls back to palette entry 5.
        if (item.isHoliday())
            convertView.findViewById(R.id.category_bound).setBackgroundColor(ThemeManager.getThemePalette()[2]);
        else
            if (item.getCategory() != null && item.getCategory().getColor() != null && item.getCategory().getColor() != 0)
                convertView.findViewById(R.id.category_bound).setBackgroundColor(item.getCategory().getColor());
            else
                convertView.findViewById(R.id.category_bound).setBackgroundColor(ThemeManager.getThemePalette()[5]);

        final TextView list_text = (TextView) convertView.findViewById(R.id.list_text);
        list_text.setText(TextFormatter.format(TextFormatter.normalize(item.getEvent().getTitle())));
        // Holiday titles use palette entry 6, and all other titles a fixed dark grey.
        list_text.setTextColor(item.isHoliday() ? ThemeManager.getThemePalette()[6] : Color.parseColor("#363636"));

        ImageView time_indicator = (ImageView) convertView.findViewById(R.id.time_indicator);
        // GONE rather than INVISIBLE, so a missing reminder icon takes up no space in the row.
        if (item.getEvent().hasReminder())
            time_indicator.setVisibility(View.VISIBLE);
        else
            time_indicator.setVisibility(View.GONE);

        ImageView attachment = (ImageView) convertView.findViewById(R.id.attachment_indicator);
        if (item.getEvent().getAttachment() != null)
            attachment.setVisibility(View.VISIBLE);
        else
            attachment.setVisibility(View.GONE);

        // Both calendars are then set from the record's millisecond values, so the current time
        // they start with is never read.
        Calendar start = new PersianCalendar();
        Calendar end = new PersianCalendar();

        // All-day events end at the start of the following day
        Date display_start = new Date(item.getStart().longValue());
        // One day is 86,400,000 ms. An all-day event running from midnight to the next midnight
        // therefore ends at its own start, takes the single-day branch, and shows its last day
        // rather than the day after.
        Date display_end = new Date(item.getEnd().longValue() - (item.getEvent().isAllDay() ? 86400000L : 0L));

        // Same instants as display_start and display_end, set again so the Persian calendar fields
        // can be read.
        start.setTime(new Date(item.getStart().longValue()));
        end.setTime(new Date(item.getEnd().longValue() - (item.getEvent().isAllDay() ? 86400000L : 0L)));

        final TextView time = (TextView) convertView.findViewById(R.id.time);

        // Equal Persian year, month and day at both ends selects the single-day layout.
        if (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
                && start.get(Calendar.MONTH) == end.get(Calendar.MONTH)
                && start.get(Calendar.DAY_OF_MONTH) == end.get(Calendar.DAY_OF_MONTH)) {
            // The error view is hidden only in this branch, and the multi-day branch leaves it as
            // it was.
            TextView textError = (TextView) convertView.findViewById(R.id.error);
            textError.setVisibility(View.GONE);

            // Hidden because one date line covers both ends.
            convertView.findViewById(R.id.end_time_date).setVisibility(View.GONE);

            final StringBuilder time_date_str = new StringBuilder();

            final StringBuilder time_range_str = new StringBuilder();

            time_date_str.append(dateFormat.format(display_start));
            if (!item.getEvent().isAllDay()) {
                final StringBuilder end_clock_str = new StringBuilder();
                // Example: 09:00 to 14:30 builds "14:30  -  09:00", with the end time first and
                // two spaces on each side of the dash.
                new Formatter(end_clock_str, Locale.US)
                        .format("%02d:%02d", end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
                time_range_str.append(end_clock_str.toString());
                time_range_str.append(" ");
                time_range_str.append(" - ");
                final StringBuilder start_clock_str = new StringBuilder();
                new Formatter(start_clock_str, Locale.US)
                        .format("%02d:%02d", start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
                time_range_str.append(" ");
                time_range_str.append(start_clock_str.toString());

                // Gives a line such as "Mon, yyyy/MM/dd, from 09:00 to 14:30" filled in with the
                // event's values.
                time_date_str.append(", from " + simpleTimeFormat.format(display_start) + " to " + simpleTimeFormat.format(display_end));
                time.setVisibility(View.VISIBLE);
                time.setText(TextFormatter.format(TextFormatter.normalize(time_range_str.toString())));
            } else {
                // All-day events have no clock range, so the time view is hidden and
                // time_range_str stays empty.
                time.setVisibility(View.GONE);
            }

            final TextView end_time = (TextView) convertView.findViewById(R.id.end_time);
            end_time.setVisibility(View.VISIBLE);
            // Made visible even for all-day events, when it shows the empty time_range_str.
            end_time.setText(TextFormatter.formatRtl(time_range_str.toString()));

            final TextView time_date = (TextView) convertView.findViewById(R.id.time_date);
            time_date.setVisibility(View.VISIBLE);
            time_date.setText(time_date_str);
        } else {
            final StringBuilder start_date_str = new StringBuilder();
            final StringBuilder time_date_str = new StringBuilder();

            Formatter fm = new Formatter(start_date_str, Locale.US);

            // MONTH is zero-based, hence the +1, so month index 6 prints as 07; %02d also pads day
            // 9 to 09.
            fm.format("%04d/%02d/%02d", start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH));

            StringBuffer all_string_text = new StringBuffer();
            // The start line reads: localized "from", the weekday name, the numeric Persian date
            // and, for timed events, "at" and the clock.
            all_string_text.append(getContext().getString(R.string.from));
            all_string_text.append(" ");
            // The array is indexed directly by DAY_OF_WEEK, which runs from 1 to 7, so
            // weekdayNames needs entries up to index 7.
            all_string_text.append(PersianDateFormat.CalendarNames.weekdayNames[start.get(Calendar.DAY_OF_WEEK)]);
            all_string_text.append(" ");
            all_string_text.append(start_date_str.toString());

            // English-locale counterpart of the start line, shown in time_date.
            time_date_str.append(dateFormat.format(display_start));
            // All-day events get no clock time on either start line.
            if (!item.getEvent().isAllDay()) {
                final StringBuilder start_clock_str = new StringBuilder();
                Formatter fd = new Formatter(start_clock_str, Locale.US);
                fd.format("%02d:%02d", start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
                all_string_text.append(" ");
                all_string_text.append(getContext().getString(R.string.at));
                all_string_text.append(" ");
                all_string_text.append(start_clock_str.toString());

                time_date_str.append(", " + simpleTimeFormat.format(display_start));
            }

            // Holds the start line for now; the end line is appended to it further down.
            time.setVisibility(View.VISIBLE);
            time.setText(TextFormatter.formatRtl(all_string_text.toString()));

            final TextView time_date = (TextView) convertView.findViewById(R.id.time_date);
            time_date.setVisibility(View.VISIBLE);
            time_date.setText(time_date_str.toString());

            final StringBuilder end_date_str = new StringBuilder();
            final StringBuilder end_time_date_str = new StringBuilder();

            Formatter fme = new Formatter(end_date_str, Locale.US);

            // Built the same way as the start date, from the end that may have been moved back a
            // day.
            fme.format("%04d/%02d/%02d",
                    end.get(Calendar.YEAR), end.get(Calendar.MONTH) + 1,
                    end.get(Calendar.DAY_OF_MONTH));

            StringBuffer end_all_string_text = new StringBuffer();
            end_all_string_text.append(getContext().getString(R.string.to));
            end_all_string_text.append(" ");
            end_all_string_text.append(PersianDateFormat.CalendarNames.weekdayNames[end.get(Calendar.DAY_OF_WEEK)]);
            end_all_string_text.append(" ");
            end_all_string_text.append(end_date_str.toString());

            // Uses display_end, so for all-day events it also shows the last day of the event.
            end_time_date_str.append(dateFormat.format(display_end));
            if (!item.getEvent().isAllDay()) {
                final StringBuilder end_clock_str = new StringBuilder();
                Formatter fd = new Formatter(end_clock_str, Locale.US);
                fd.format("%02d:%02d", end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
                end_all_string_text.append(" ");
                end_all_string_text.append(getContext().getString(R.string.at));
                end_all_string_text.append(" ");
                end_all_string_text.append(end_clock_str.toString());

                end_time_date_str.append(", " + simpleTimeFormat.format(display_end));
            }

            // The start and end lines share the time view, separated by a newline.
            time.setText(time.getText() + "\n" + TextFormatter.formatRtl(end_all_string_text.toString()));

            final TextView end_time_date = (TextView) convertView.findViewById(R.id.end_time_date);
            end_time_date.setVisibility(View.VISIBLE);
            end_time_date.setText(end_time_date_str);

        }

        // A formatted event time, when there is one, replaces the text built above
        String formattedTime = GeneralUtil.formatEventTime(getContext(), item, false);
        // Calls length() directly, so formatEventTime must not return null; an empty result hides
        // whatever time text either branch set.
        if (formattedTime.length() > 0) {
            ((TextView) convertView.findViewById(R.id.time)).setText(formattedTime);
            ((TextView) convertView.findViewById(R.id.time)).setVisibility(View.VISIBLE);
        } else
            ((TextView) convertView.findViewById(R.id.time)).setVisibility(View.GONE);

        return convertView;
    }

}
