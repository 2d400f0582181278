/*
 * A non-cancellable dialog with year and month pickers that edits a MonthInput. It seeds the
 * pickers from the input's biased date, using a clone of the input's calendar. On OK it builds a
 * date from that clone with the picked year, the picked month and day 1, and stores it with
 * setDate. Cancel only dismisses, and clicks from other views leave the dialog open.
 */
package net.melsafen.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Calendar;

public class MonthInputDialog extends BaseDialog implements View.OnClickListener {

	private MonthInput monthInput;

	private Button    okButton;

	private Button    cancelButton;

	public MonthInputDialog(Context context, MonthInput monthInput) {
		super(context, ThemeManagerFactory.getTheme().getResourceId(0));
		this.monthInput = monthInput;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ThemeManagerFactory.getTheme().getResourceId(4));
		this.setCancelable(false);
		cancelButton = (Button) findViewById(ThemeManagerFactory.getTheme().getResourceId(9));
		cancelButton.setOnClickListener(this);
		okButton = (Button) findViewById(ThemeManagerFactory.getTheme().getResourceId(10));
		okButton.setOnClickListener(this);
		
		if(monthInput.getDate() != null){
			Calendar calendar = (Calendar) monthInput.calendar.clone();
			// The month picker counts from 1 and Calendar.MONTH from 0, so +1 here and -1 on OK.
			calendar.setTime(monthInput.getDate());
			((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(11))).setCurrent(calendar.get(Calendar.YEAR));
			((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(12))).setCurrent(calendar
					.get(Calendar.MONTH)+1);
		}
	}

	public void onClick(View v) {
		// Cancel falls through to dismiss and leaves the date unchanged.
		if (v.equals(cancelButton)) {
			
		} else if (v.equals(okButton)) {
			Calendar calendar = (Calendar) monthInput.calendar.clone();
			// With no date yet, the picked year and month go on the calendar's own time.
			if (monthInput.getDate() != null)
				calendar.setTime(monthInput.getDate());
			calendar.set(Calendar.YEAR, ((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(11))).getCurrent());
			calendar.set(Calendar.MONTH, ((NumberPicker) findViewById(ThemeManagerFactory.getTheme().getResourceId(12))).getCurrent() - 1);
			// Day 1 is valid in every month, so the day never rolls the month over. The time of
			// day still comes from getDate; with bias "end" it is 23:59:59.999.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			monthInput.setDate(calendar.getTime());
			
		} else {
			return;
		}
		this.dismiss();
	}

}
