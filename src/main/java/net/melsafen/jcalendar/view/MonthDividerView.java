/*
 * A plain view filled with the agenda divider colour, always 2dp high, whose width comes from the
 * parent's measure spec.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.view.View;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.GeneralUtil;

/**
 * Thin line under a month header in the agenda.
 */
public class MonthDividerView extends View {

    private long date;

    public MonthDividerView(Context context) {
        super(context);
        setBackgroundColor(getResources().getColor(R.color.agenda_divider));
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec's size for AT_MOST and EXACTLY, so the divider spans
        // whatever width the agenda offers.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), GeneralUtil.dpToPx(2));
    }
}
