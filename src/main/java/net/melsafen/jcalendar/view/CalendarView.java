/*
 * Header view that draws a bitmap decoded from R.drawable.header, or a solid header color when
 * decoding gave null, and draws nothing while the fragment, its activity or the cell list is
 * missing. onTouch records where each touch went down; onClick uses that point to find a cell and
 * opens the fragment's day view when two clicks within 300 ms land on its selected cell.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.adapter.CalendarEventKey;
import net.melsafen.jcalendar.fragment.CalendarFragment;

public class CalendarView extends View implements View.OnTouchListener, View.OnClickListener {
    private List<CalendarEventKey> cells;
    private Bitmap backgroundBitmap;
    private Paint bitmapPaint;
    private Paint cellPaint;
    private Paint titlePaint;
    private Paint subtitlePaint;
    private CalendarFragment fragment;
    private long lastClickTime;
    private int touchX, touchY;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paints and the bitmap are built once here; the typeface comes from
        // JCalendarApplication.inst, which must exist before inflation.
        initPaints();
    }

    private void initPaints() {
        titlePaint = new Paint();
        titlePaint.setColor(Color.WHITE);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(getResources().getDimension(R.dimen.textSizeLarge));
        titlePaint.setTypeface(JCalendarApplication.inst.getTypeface());

        subtitlePaint = new Paint();
        subtitlePaint.setColor(Color.WHITE);
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setTextSize(getResources().getDimension(R.dimen.textSizeMedium));
        subtitlePaint.setTypeface(JCalendarApplication.inst.getTypeface());

        cellPaint = new Paint();
        cellPaint.setAntiAlias(true);
        cellPaint.setFilterBitmap(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.header);
    }

    private boolean isDataMissing() {
        return fragment == null || fragment.getActivity() == null || cells == null;
    }

    /**
     * Scans cells in list order and returns the first whose bounds contain the point, or null when
     * none does.
     */
    public CalendarEventKey findCell(int x, int y) {
        for (CalendarEventKey cell : cells) {
            if (cell.getBounds().contains(x, y))
                return cell;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        try {
            // E.g. clicks at 1000 ms and 1250 ms differ by 250, under 300, so the second counts as
            // a double click.
            if (Math.abs(System.currentTimeMillis() - lastClickTime) < 300) {
                CalendarEventKey cell = findCell(touchX, touchY);
                if (cell != null && cell.equals(fragment.selectedCell)) {
                    fragment.openDayView();
                }
            }
            // Stored after every click, so a third quick click pairs with the second.
            lastClickTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isDataMissing())
            return;

        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
        } else {
            canvas.drawColor(getResources().getColor(R.color.header_normal));
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the down position is kept; onClick reads it later to find the cell.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();

        }
        // Forwarding to onTouchEvent keeps the view's normal click handling.
        return onTouchEvent(event);
    }
}
