package net.melsafen.jcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Grid view that, under wrap_content, grows to the height of all its rows instead of scrolling
 * inside itself.
 */
public class StretchGridView extends GridView {

    public StretchGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int width, int height) {
        // MAX_VALUE >> 2 is large enough for every row and stays clear of the measure spec's mode
        // bits, and AT_MOST lets every row be measured.
        height = (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) ?
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) :
                height;

        super.onMeasure(width, height);
    }
}
