/*
 * A non-cancellable dialog with year, month and day pickers that edits the date of a DateInput.
 * The constructor seeds the pickers from the input's biased date, read into a clone of its
 * calendar so the set calls here leave the input's own calendar alone. On OK it re-reads that
 * date, overwrites year, month and day from the pickers, and writes the result back with setDate.
 * Cancel only dismisses.
 */
package net.melsafen.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

public class DateInputDialog extends BaseDialog implements View.OnClickListener {

	private DateInput dateInput;

	private Button    okButton;

	private Button    cancelButton;

	public DateInputDialog(Context context, DateInput dateInput) {
		super(context,ThemeManagerFactory.getTheme().getResourceId(0));
		this.dateInput = dateInput;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ThemeManagerFactory.getTheme().getResourceId(5));
		this.setCancelable(false);
		cancelButton = (Button) findViewById(ThemeManagerFactory.getTheme().getResourceId(9));
		cancelButton.setOnClickListener(this);
		okButton = (Button) findViewById(ThemeManagerFactory.getTheme().getResourceId(10));
		okButton.setOnClickListener(this);
		
		Date date= dateInput.getDate(); 
		if (date != null) {
			Calendar calendar = (Calendar) dateInput.calendar.clone();
			// The month picker counts from 1 while Calendar.MONTH counts from 0, hence the +1 when
			// seeding and the -1 on OK.
			calendar.setTime(dateInput.getDate());
			((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(11))).setCurrent(calendar.get(Calendar.YEAR));
			((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(12))).setCurrent(calendar
					.get(Calendar.MONTH)+1);
			((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(13))).setCurrent(calendar
					.get(Calendar.DAY_OF_MONTH));
		}
			
	}

	@Override
	public void onClick(View v) {
		// Cancel falls through to dismiss without touching the date; clicks from any other view
		// return early and leave the dialog open.
		if (v.equals(cancelButton)) {
		} else if (v.equals(okButton)) {
			Calendar calendar = (Calendar) dateInput.calendar.clone();
			// Starting from getDate keeps its time of day, which is already biased; with bias
			// "start" that is midnight.
			calendar.setTime(dateInput.getDate());
			// getCurrent first commits any text still being typed into the picker.
			calendar.set(Calendar.YEAR, ((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(11))).getCurrent());
			calendar.set(Calendar.MONTH, ((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(12))).getCurrent() - 1);
			calendar.set(Calendar.DAY_OF_MONTH, ((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(13))).getCurrent() );
			dateInput.setDate(calendar.getTime());
		} else {
			return;
		}
		this.dismiss();
	}
}
