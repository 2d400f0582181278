/*
 * setDate stores a timestamp and calls refresh, which turns it through PersianCalendar into a
 * cached label, sets it as content description and invalidates. onDraw only paints that cached
 * label, so a new date shows nothing until refresh has run, and a fresh view draws just the
 * background.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Calendar;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.GeneralUtil;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.time.PersianCalendar;
import net.melsafen.time.PersianDateFormat;

/**
 * Band that opens a Persian month in the agenda, with the month's name and year.
 */
public class MonthHeaderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int height = GeneralUtil.dpToPx(48);
    private long date;
    private String label = "";

    public MonthHeaderView(Context context) {
        super(context);
        paint.setTypeface(JCalendarApplication.inst.getTypeface());
        paint.setTextAlign(Paint.Align.RIGHT);
        // Text size scales with the 48dp band: 45% of it, about 21.6dp.
        paint.setTextSize(height * 0.45f);
    }

    public void setDate(long date) {
        this.date = date;
        refresh();
    }

    /**
     * Reads the month label from the date again and redraws.
     */
    public void refresh() {
        PersianCalendar c = new PersianCalendar();
        c.setTimeInMillis(date);
        // MONTH from PersianCalendar is 0-based, which is the index monthNames expects.
        label = PersianDateFormat.CalendarNames.monthNames[c.get(Calendar.MONTH)] + " "
                + TextFormatter.format(String.valueOf(c.get(Calendar.YEAR)));
        setContentDescription(label);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(getResources().getColor(R.color.agenda_month_header));
        paint.setColor(getResources().getColor(R.color.start_header_text));
        // Right-aligned, the text ends a quarter of the band (12dp) from the right edge, with its
        // baseline at 65% of the height (31.2dp).
        canvas.drawText(label, getWidth() - height / 4f, height * 0.65f, paint);
    }
}
