/*
 * Shows a FileAdapter's strings in a grid inside a title-less themed dialog, with an optional
 * labelled button. The whole layout is built in the constructor from theme slots, so the dialog is
 * ready to show once setItemListener has been called. It never dismisses itself: closing is left
 * to clickListener, which hears each event before itemListener does.
 */
package net.melsafen.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jcalendar.util.TextFormatter;

/**
 * Grid of adapter items. A pick reports the position to `clickListener` and the value to
 * `itemListener`.
 */
public class FileChooserDialog extends BaseDialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	public interface OnItemPickListener {
		void selectValue(String value);
	}

	/**
	 * Receives the dialog itself as its DialogInterface, so it can dismiss it.
	 */
	public DialogInterface.OnClickListener clickListener;
	private OnItemPickListener      itemListener;

	public FileChooserDialog(Context context, CustomFileSpinner.FileAdapter adapter, DialogInterface.OnClickListener clickListener, String label) {
		super(context, ThemeManagerFactory.getTheme().getResourceId(0));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ThemeManagerFactory.getTheme().getResourceId(1));
		this.clickListener = clickListener;
		ThemeResolver theme = ThemeManagerFactory.getTheme();
		// A null text hides the button row in slot 19. Otherwise the text is shown on the button in
		// slot 20, whose taps reach onClick.
		if (label == null) {
			LinearLayout buttonLayout = (LinearLayout)findViewById(theme.getResourceId(19));
			buttonLayout.setVisibility(View.GONE);
		} else {
			TextView titleText = ((TextView) findViewById(theme.getResourceId(20)));
			titleText.setText(TextFormatter.format(label));
			titleText.setOnClickListener(this);
		}
		GridView gridView = (GridView) findViewById(ThemeManagerFactory.getTheme().getResourceId(21));
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setSelector(ThemeManagerFactory.getTheme().getResourceId(23));
	}

	/**
	 * Needed before any grid tap, since onItemClick calls it on every pick.
	 */
	public void setItemListener(OnItemPickListener itemListener) {
		this.itemListener = itemListener;
	}
	
	@Override
	public void onClick(View v) {
		// A label tap is reported as BUTTON_POSITIVE rather than a position.
		if (clickListener != null)
			clickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// clickListener runs first, so a listener that dismisses the dialog in onClick still gets
		// the value afterwards.
		if (clickListener != null)
			clickListener.onClick(this, position);
		// The cast relies on the adapter holding strings, which the FileAdapter parameter ensures.
		String value = (String) parent.getItemAtPosition(position);
		itemListener.selectValue(value);
	}

}
