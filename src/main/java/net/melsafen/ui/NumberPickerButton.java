/*
 * An image button for NumberPicker's step controls that tells its picker when a press ends. A
 * release by touch, trackball, centre key or enter key clears the repeat flag matching this
 * button's id, which stops a long-press repeat. setNumberPicker has to be called before any
 * release, as NumberPicker's constructor does.
 */
package net.melsafen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class NumberPickerButton extends ImageButton {
	private NumberPicker picker;

	public NumberPickerButton(Context context) {
		super(context);
	}

	public NumberPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void onPressReleased() {
		// The button's role comes from its view id matched against theme slots 16 and 17; a button
		// with another id stops nothing.
		if (ThemeManagerFactory.getTheme().getResourceId(16) == getId()) {
			picker.stopIncrementing();
		} else if (ThemeManagerFactory.getTheme().getResourceId(17) == getId()) {
			picker.stopDecrementing();
		}
	}

	private void handleRelease(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_UP) {
			onPressReleased();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			onPressReleased();
		}
		// The event still reaches the superclass, so normal click handling runs.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleRelease(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		handleRelease(event);
		return super.onTrackballEvent(event);
	}

	public void setNumberPicker(NumberPicker picker) {
		this.picker = picker;
	}
}
