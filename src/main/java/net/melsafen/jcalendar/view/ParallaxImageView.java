package net.melsafen.jcalendar.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ParallaxImageView extends ImageView {

	private int lastHeight = -1;

	Context context;

	public ParallaxImageView(Context context) {
		super(context);
		this.context = context;
		applyAspectRatio();
	}

	public ParallaxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyAspectRatio();
	}

	public ParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		applyAspectRatio();
	}

	/**
	 * Posted so getWidth() is read after layout, when it is no longer 0. Height is 0.65 of two
	 * thirds of the width: 900 px wide gives 390 px.
	 */
	private void applyAspectRatio() {
		post(new Runnable() {

			@Override
			public void run() {
				int newHeight = (int) (0.65f*(0.6666667f*getWidth()));
				getLayoutParams().height = newHeight;
				requestLayout();
			}
		});
	}

	public void updateParallax() {
		if (lastHeight - getHeight() != 0) {

			Rect myViewRect = getRectOnScreen(this);

			int height = getHeight();
			// The image scrolls at a quarter of the view's on-screen movement. With top 1000 and
			// height 390, (1000 - 390 - 380) / 4 = 57 after integer division.
			setScrollY((myViewRect.top - height - 380) / 4);
		}
	}

	private Rect getRectOnScreen(View v) {
		Rect rect = new Rect();

		// location[] is x, y position of View v on the screen
		int[] location = new int[2];
		v.getLocationOnScreen(location);

		@SuppressWarnings("unused")
		int visibleTop = getVisibleTop(v);

		// Screen coordinates of the view's bounds, built from its on-screen origin plus its size.
		rect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
		return rect;
	}

	private int getVisibleTop(View v) {
		// a rectangle that describes the size of the window that your app is
		// using. This value is 0 for full-screen apps.
		Rect r = new Rect();
		// make sure your activity context is available here
		((Activity) v.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		return r.top;
	}
}
