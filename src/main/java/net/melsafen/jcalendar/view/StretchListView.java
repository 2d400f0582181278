/*
 * A ListView that, when its layout height is wrap_content, measures itself as tall as all of its
 * rows together rather than limiting itself to the height its parent offers.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class StretchListView extends ListView {

	public StretchListView(Context context) {
		super(context);
	}

	public StretchListView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public StretchListView(Context context, AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int actualHeightMeasureSpec = heightMeasureSpec;
		if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because its top
			// two bits hold the mode.
			actualHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, actualHeightMeasureSpec);
	}
}
