/*
 * A GenericDateInput whose tap opens a DateDialog. It adds no state, so pattern, bias, calendar
 * and display all come from GenericDateInput.
 */
package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

public class TimeStampInput extends GenericDateInput {

	public TimeStampInput(Context context) {
		super(context);
	}

	public TimeStampInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeStampInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Dialog createDialog() {
		return new DateDialog(getContext(), this);
	}

}
