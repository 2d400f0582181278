/*
 * One day cell of a month grid. bind stores the day's key, filters the event list down to that day
 * and builds both texts. It then calls updateAppearance, which sizes the text by cell width and
 * colors the cell by its today, selected and month state. Taps go through a GestureDetector to the
 * host fragment: a single tap reports the cell as clicked, and a double tap also opens the day
 * view. The cell reads host.selectedMillis and writes host.selectedCell.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.adapter.CalendarEventKey;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.fragment.CalendarFragment;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.time.PersianDateFormat;
import net.melsafen.jcalendar.util.TextFormatter;

public class CalendarCell extends RelativeLayout implements View.OnTouchListener, View.OnClickListener {
    /**
     * primaryText is the day number from PersianDateFormat run through TextFormatter;
     * secondaryText is the Gregorian day, with the month added on the first.
     */
    private String primaryText, secondaryText;
    private TextView dateText, labelText;
    /**
     * Key of the shown day; monthOffset 0 marks the displayed month. Only a non-null key passed to
     * bind replaces it.
     */
    public CalendarEventKey cellData;
    /**
     * Reset by every bind that rebuilds the day; hasEvents is set by any flagged event, and
     * showMarker decides whether eventMarker shows.
     */
    private boolean inMonth, hasEvents, isToday, showMarker;
    private View eventMarker;
    private boolean showEvents;
    private CalendarFragment host;
    private GestureDetector gestureDetector;
    /**
     * Taken only on the first bind and kept after that; it picks the text size tier.
     */
    private int cellWidth;
    /**
     * Locale.US keeps month abbreviations in English whatever the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.US);
    private PersianDateFormat dayFormat = new PersianDateFormat("d");

    public CalendarCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CalendarCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarCell(Context context) {
        super(context);
    }

    /**
     * Only cells with monthOffset 0 count as the displayed month. Other cells get muted colors and
     * never collect events.
     */
    private boolean isCurrentMonth() {
        return cellData.monthOffset == 0;
    }

    /**
     * bind must have run first, since it finds the child views and sets host.
     */
    public void updateAppearance() {
        dateText.setText(primaryText);
        labelText.setText(secondaryText);

        // Below 40 dp gives small date text, above 80 dp extra large, and 40 to 80 dp inclusive
        // the large tier; e.g. a 30 dp cell gets textSizeSmall and textSizeMedium.
        if (cellWidth < GeneralUtil.dpToPx(40)) {
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeSmall));
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeMedium));
        } else if (cellWidth > GeneralUtil.dpToPx(80)) {
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeXLarge));
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeSmall));
        } else {
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeLarge));
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeMedium));
        }

        // Index 0 colors today, 1 the selected day, 2 other days of the displayed month, 3 the
        // text of days outside it.
        int[] palette = ThemeManager.getThemePalette();

        if (isCurrentMonth()) {
            boolean isCurrentDate = GeneralUtil.isSameDay(cellData.timestamp, host.selectedMillis);
            if (isCurrentDate)
                host.selectedCell = this;

            // Today wins over selected; otherwise the cell is transparent only when it has no
            // flagged event and inMonth is false.
            setBackgroundColor(isToday ? palette[0] : isCurrentDate ? palette[1] : ((!hasEvents && !inMonth) ? getResources().getColor(android.R.color.transparent) : palette[2]));
            dateText.setTextColor(getResources().getColor(R.color.current_cell_text));
            labelText.setTextColor(getResources().getColor(R.color.current_cell_text));
        } else {
            dateText.setTextColor(palette[3]);
            labelText.setTextColor(palette[3]);
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        if (showMarker) {
            eventMarker.setVisibility(View.VISIBLE);
        } else {
            eventMarker.setVisibility(View.GONE);
        }
    }

    /**
     * A null key keeps cellData and always passes the change check, so the day is rebuilt against
     * the new list with the current host and width.
     */
    public void setEvents(List<EventRecord> events) {
        bind(null, inMonth, events, host, cellWidth);
    }

    public void bind(CalendarEventKey data, boolean inMonth, List<EventRecord> events, CalendarFragment host, int cellWidth) {
        // dateText is null only before the first bind, so lookups and listener setup happen once.
        if (dateText == null) {
            dateText = (TextView) findViewById(R.id.dateText);
            labelText = (TextView) findViewById(R.id.labelText);
            eventMarker = findViewById(R.id.eventMarker);
            this.cellWidth = cellWidth;
            setOnTouchListener(this);
            setOnClickListener(this);
        }
        this.host = host;
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                CalendarCell.this.host.onCellClicked(CalendarCell.this);

                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                CalendarCell.this.host.onCellClicked(CalendarCell.this);
                CalendarCell.this.host.openDayView();

                return super.onDoubleTap(e);
            }
        });

        // An equal key skips the rebuild, so rebinding an unchanged day keeps its texts and
        // colors.
        if (data == null || !data.equals(cellData)) {
            if (data != null)
                this.cellData = data;

            this.inMonth = inMonth;
            this.showMarker = false;
            this.hasEvents = false;

            // Without an attached host the flags stay reset, but texts and colors are not
            // refreshed.
            if (host == null || host.getActivity() == null)
                return;

            isToday = GeneralUtil.isSameDay(cellData.timestamp, System.currentTimeMillis());

            List<EventRecord> dayEvents;
            // Days outside the displayed month get an empty list, so they never show a marker or
            // count as having events.
            if (this.cellData.monthOffset == 0) {
                dayEvents = GeneralUtil.eventsOnDay(events, cellData.timestamp);
            } else {
                dayEvents = new ArrayList<EventRecord>();
            }

            // show event marker
            for (EventRecord event : dayEvents) {
                if (event.getFlag()) {
                    hasEvents = true;
                }
                // With highlightOccasions on, any event of the day shows the marker; otherwise
                // only showEvents does. An empty list leaves it false.
                if (JCalendarApplication.inst.settings.highlightOccasions)
                    showMarker = dayEvents.size() > 0;
                else if (showEvents)
                    showMarker = true;
            }
            primaryText = TextFormatter.format(dayFormat.format(cellData.timestamp)); //Solar date

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(cellData.timestamp);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // E.g. a timestamp on the first gives a label like "1 Mar"; on the seventeenth it
            // gives "17".
            if (day == 1) {
                secondaryText = dateFormat.format(cellData.timestamp); //Gregorian date
            } else
                secondaryText = String.valueOf(day);

            updateAppearance();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the view's own touch handling and click listener still run after
        // the detector sees the event.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public CalendarEventKey getCellData() {
        return cellData;
    }

    public Long getDate() {
        return cellData.timestamp;
    }

    @Override
    public void onClick(View v) {

    }
}
