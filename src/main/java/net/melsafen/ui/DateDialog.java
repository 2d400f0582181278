/*
 * Edits the full date and time of a timestamp input with five number pickers in a title-less
 * dialog. The constructor finds its views through theme slots and fills the pickers from the
 * input's date. The OK click builds a new date from the pickers in a copy of the input's calendar,
 * stores it, and closes the dialog. Cancel only closes it.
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
 * Dialog for picking the year, month, day, hour and minute of a
 * {@link TimeStampInput}. An empty input is set to the current date first.
 */
public class DateDialog extends BaseDialog implements OnClickListener {
	private Button cancelButton, okButton;
	private TimeStampInput input;

	public DateDialog(Context context, TimeStampInput input) {
		super(context, ThemeManagerFactory.getTheme().getResourceId(0));

		this.input = input;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ThemeManagerFactory.getTheme().getResourceId(2));

		// Back and outside taps do nothing, so the dialog closes only through the two buttons.
		setCancelable(false);

		cancelButton = (Button) findViewById(ThemeManagerFactory.getTheme()
				.getResourceId(9));
		cancelButton.setOnClickListener(this);

		okButton = (Button) findViewById(ThemeManagerFactory.getTheme()
				.getResourceId(10));
		okButton.setOnClickListener(this);

		// This runs before any button is pressed, so cancelling still leaves the current date in a
		// previously empty input.
		if (input.getDate() == null) {
			input.setDate(new Date());
		}
		{
			// The clone keeps the input's calendar settings, such as time zone, without changing
			// the input's own calendar.
			Calendar cal = (Calendar) input.calendar.clone();
			cal.setTime(input.getDate());

			((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
					.getResourceId(11))).setCurrent(cal.get(Calendar.YEAR));
			((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
					.getResourceId(12))).setCurrent(cal.get(Calendar.MONTH) + 1);
			((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
					.getResourceId(13))).setCurrent(cal
					.get(Calendar.DAY_OF_MONTH));

			((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
					.getResourceId(14))).setCurrent(cal
					.get(Calendar.HOUR_OF_DAY));
			((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
					.getResourceId(15))).setCurrent(cal.get(Calendar.MINUTE));
		}
	}

	/**
	 * The view is compared against the two buttons, so a click from any other view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(cancelButton)) {
			dismiss();
		} else if (v.equals(okButton)) {
			Calendar cal = (Calendar) input.calendar.clone();
			// Seconds and milliseconds are cleared so the stored date falls on a whole minute, for
			// example 14:05:00.000.
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);

			cal.set(
					Calendar.YEAR,
					((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
							.getResourceId(11))).getCurrent());
			// Calendar months are zero-based, so picker value 3 (March) is stored as 2. This
			// undoes the +1 applied in the constructor.
			cal.set(
					Calendar.MONTH,
					((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
							.getResourceId(12))).getCurrent() - 1);
			cal.set(
					Calendar.DAY_OF_MONTH,
					((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
							.getResourceId(13))).getCurrent());

			cal.set(Calendar.HOUR_OF_DAY,
					((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
							.getResourceId(14))).getCurrent());
			cal.set(
					Calendar.MINUTE,
					((NumberPicker) findViewById(ThemeManagerFactory.getTheme()
							.getResourceId(15))).getCurrent());

			input.setDate(cal.getTime());

			dismiss();
		}
	}
}
