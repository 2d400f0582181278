/*
 * Passes the theme resource straight to Dialog and adds nothing else.
 */
package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the library's dialogs: a plain Dialog in the style the theme table gives (slot 0).
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
