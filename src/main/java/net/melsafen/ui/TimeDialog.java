/*
 * Edits the hour and minute of a time input in a title-less dialog that only its buttons can
 * close. The constructor fills the two pickers from the input's date, read through a clone of its
 * calendar. The OK click writes the picked values back onto today's date.
 */
package net.melsafen.ui;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog for picking the hour and minute of a {@link TimeInput}. The date
 * part of the result is today's date.
 */
public class TimeDialog extends BaseDialog implements OnClickListener {
	private Button cancelButton, okButton;
	private TimeInput input;

	public TimeDialog(Context context, TimeInput input) {
		super(context, ThemeManagerFactory.getTheme().getResourceId(0));

		this.input = input;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ThemeManagerFactory.getTheme().getResourceId(3));

		setCancelable(false);

		cancelButton = (Button) findViewById(ThemeManagerFactory.getTheme()
				.getResourceId(9));
		cancelButton.setOnClickListener(this);

		okButton = (Button) findViewById(ThemeManagerFactory.getTheme()
				.getResourceId(10));
		okButton.setOnClickListener(this);

		// With no date set, the pickers keep their layout defaults and the input stays empty until
		// OK.
		if (input.getDate() != null) {
			Calendar cal = (Calendar) input.calendar.clone();
			cal.setTime(input.getDate());

			((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
					.getResourceId(14))).setCurrent(cal
					.get(Calendar.HOUR_OF_DAY));
			((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
					.getResourceId(15))).setCurrent(cal.get(Calendar.MINUTE));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(cancelButton)) {
			dismiss();
		} else if (v.equals(okButton)) {
			Calendar cal = (Calendar) input.calendar.clone();
			// Starting from now makes the result's date today. Seconds and milliseconds also come
			// from the current time, because only the hour and minute are overwritten.
			cal.setTime(new Date());

			cal.set(Calendar.HOUR_OF_DAY,
					((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
							.getResourceId(14))).getCurrent());
			cal.set(
					Calendar.MINUTE,
					((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
							.getResourceId(15))).getCurrent());
			
			// For example, picking 9 and 30 at 14:05:12 today stores today at 09:30:12.
			input.setDate(cal.getTime());

			dismiss();
		}
	}
}
