/*
 * A GenericDateInput that opens a TimeDialog; its only constructor takes XML attributes.
 */
package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

public class TimeInput extends GenericDateInput {

	public TimeInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Dialog createDialog() {
		return new TimeDialog(getContext(), this) ;
	}

}
