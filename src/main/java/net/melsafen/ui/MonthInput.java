package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import net.melsafen.time.PersianCalendar;

import java.util.Calendar;
import java.util.Date;

public class MonthInput extends GenericDateInput {

	public MonthInput(Context context) {
		super(context);
		// The Persian calendar, as when the attributes name no calendar.
		calendar = new PersianCalendar();
	}

	public MonthInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MonthInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Dialog createDialog() {
		return new MonthInputDialog(getContext(), this);
	}

	/**
	 * With bias "start" this returns day 1 at midnight; with "end" it returns the month's last day
	 * at 23:59:59.999. With no date yet it returns null. `bias` is dereferenced without a null
	 * check.
	 */
	public Date getDate() {
		if (date == null)
			return date;
		if (bias.equals("start")) {
			calendar.setTime(date);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTime();
		}
		if (bias.equals("end")) {
			calendar.setTime(date);
			// Evaluated after setTime, so the maximum is the chosen month's length, for example 30
			// or 31.
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MILLISECOND, 999);
			return calendar.getTime();
		}
		return date;
	}

}
