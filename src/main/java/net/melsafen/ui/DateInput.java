package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import net.melsafen.time.PersianCalendar;

import java.util.Calendar;
import java.util.Date;

public class DateInput extends GenericDateInput {
	public DateInput(Context context) {
		super(context);
		// The Persian calendar, as when the attributes name no calendar.
		calendar = new PersianCalendar();
	}

	public DateInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DateInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Dialog createDialog() {
		return new DateInputDialog(getContext(), this);
	}

	/**
	 * With bias "start" this returns midnight of the chosen day; with "end" it returns
	 * 23:59:59.999. A null or other bias, or no date yet, returns the stored date as is.
	 */
	public Date getDate() {
		if (bias == null || date == null)
			return date;
		if (bias.equals("start")) {
			// Reuses the shared `calendar` field, so its time is overwritten on every call.
			calendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTime();
		}
		if (bias.equals("end")) {
			calendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MILLISECOND, 999);
			return calendar.getTime();
		}
		return date;
	}
}
