/*
 * Recycler view that lays its items in a seven-column grid with change animations off, so an
 * updated item redraws in place. It caches a column width: each measure pass sets it to the
 * measured width over seven, and getColumnWidth computes it with 16 dp taken off only while the
 * cache is still 0.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import net.melsafen.jcalendar.util.GeneralUtil;

public class MonthDaysGridRecyclerView extends RecyclerView {
    private int columnWidth;
    private GridLayoutManager layoutManager;

    public MonthDaysGridRecyclerView(Context context) {
        super(context);
        setup(context, null);
    }

    public MonthDaysGridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public MonthDaysGridRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        columnWidth = 0;
        layoutManager = new GridLayoutManager(getContext(), 7);
        setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator != null && itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    public int getColumnWidth() {
        if (columnWidth == 0) {
            // Integer division truncates before Math.round; e.g. 1080 px minus 48 px (16 dp at
            // density 3) over 7 gives 147.
            columnWidth = Math.round((getMeasuredWidth() - GeneralUtil.dpToPx(16)) / layoutManager.getSpanCount());
        }
        return columnWidth;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // E.g. a measured width of 1080 px gives 154 per column.
        columnWidth = Math.round(getMeasuredWidth() / layoutManager.getSpanCount());
    }
}
