/*
 * Custom view for one agenda day. setData stores the labels and builds one text line per event. It
 * then requests layout and redraws, because the height depends on how many lines there are.
 * onMeasure takes the parent's width and sizes the height from the line count. onDraw paints the
 * day and month centered in the right column, with the event lines right-aligned to the left of
 * it.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.data.event.EventRecord;
import net.melsafen.jcalendar.util.GeneralUtil;

/**
 * One agenda row: the day number and month name on the right, that day's events beside them, one
 * line each with its title and time.
 */
public class AgendaDayView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes in pixels: the line height, the padding on each edge and the width of the date column.
     */
    private final int line = GeneralUtil.dpToPx(24), pad = GeneralUtil.dpToPx(8), column = GeneralUtil.dpToPx(72);

    private long date;
    private String dayLabel = "", monthName = "";
    /**
     * Rebuilt on every setData; onMeasure and onDraw read only this list, not the events.
     */
    private final List<String> lines = new ArrayList<String>();

    public AgendaDayView(Context context) {
        super(context);
        paint.setTypeface(JCalendarApplication.inst.getTypeface());
    }

    public void setData(long day, List<EventRecord> events, String dayLabel, String monthName) {
        this.date = day;
        this.dayLabel = dayLabel;
        this.monthName = monthName;
        lines.clear();
        for (EventRecord event : events) {
            lines.add(event.getEvent().getDisplayTitle() + "  "
                    + GeneralUtil.formatEventTime(getContext(), event, false));
        }
        // The Arabic comma joins the lines so screen readers announce the whole day.
        setContentDescription(dayLabel + " " + monthName + ": " + TextUtils.join("، ", lines));
        // Layout is needed because the height changes with the line count; invalidate alone would
        // keep the old height.
        requestLayout();
        invalidate();
    }

    public long getDate() {
        return date;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At least two lines are reserved for the day label and month name. For example, 3 events
        // give 2 × 8 + 3 × 24 = 88 dp, and 0 or 1 event gives 64 dp.
        int height = 2 * pad + Math.max(2, lines.size()) * line;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int right = getWidth() - pad;
        // The one paint is reconfigured before each text, so alignment, size and color must be set
        // in this order on every draw.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(getResources().getColor(R.color.agenda_text));
        paint.setTextSize(line * 0.8f);
        // Centered in the right column with its baseline at 0.8 of the first line; the month name
        // sits below it at 1.6 lines.
        canvas.drawText(dayLabel, right - column / 2f, pad + line * 0.8f, paint);
        paint.setTextSize(line * 0.5f);
        paint.setColor(getResources().getColor(R.color.agenda_secondary_text));
        canvas.drawText(monthName, right - column / 2f, pad + line * 1.6f, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(line * 0.6f);
        paint.setColor(getResources().getColor(R.color.agenda_text));
        for (int i = 0; i < lines.size(); i++) {
            // Each event line ends at the column's left edge, with its baseline 0.75 line into row
            // i.
            canvas.drawText(lines.get(i), right - column, pad + line * (i + 0.75f), paint);
        }
    }
}
