/*
 * A Spinner that swaps the stock drop-down for a FileChooserDialog listing the strings given to
 * setDataList. Each performClick builds a new FileAdapter over that array and opens the dialog
 * with this spinner as both its click listener and its pick listener. A grid tap arrives twice:
 * first onClick with the position, which moves the selection and dismisses, then selectValue with
 * the item text, which selects that text's adapter position. A tap on the labelled button arrives
 * as BUTTON_POSITIVE and goes to selectListener.
 */
package net.melsafen.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class CustomFileSpinner extends Spinner implements DialogInterface.OnClickListener,
		GridChooserDialog.OnItemChosenListener,
		FileChooserDialog.OnItemPickListener {
	public interface OnFileSelectListener {
		void onSelected(Spinner spinner);
	}

	/**
	 * Backs the adapter built in performClick and is indexed directly by FileAdapter.getView, so
	 * it should be set with setDataList before the first click.
	 */
	public String[] items;
	public Context context;
	public OnFileSelectListener selectListener = null;
	public FileAdapter adapter = null;

	public CustomFileSpinner(Context c, AttributeSet a) {
		super(c, a);
		context = c;
	}

	@Override
	public void onItemChosen(int position) {
	}

	@Override
	public void selectValue(String value) {
		// getPosition compares by equals over the adapter's items and gives -1 for a text not in
		// the list.
		setSelection(adapter.getPosition(value));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON_POSITIVE is a negative constant, so it cannot clash with a grid position, which
		// starts at 0.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (selectListener != null)
				selectListener.onSelected(this);
		} else
			setSelection(which);
		dialog.dismiss();
	}

	@Override
	public boolean performClick() {
		// The adapter is rebuilt on each click, so a list swapped in by setDataList shows the next
		// time the dialog opens; selectValue uses whichever adapter was built last.
		adapter = new FileAdapter(context, ThemeManagerFactory.getTheme()
				.getResourceId(22), items);
		FileChooserDialog dlgAd = new FileChooserDialog(context, adapter, this,
				getPrompt() == null ? null : getPrompt().toString());
		dlgAd.setItemListener(this);
		dlgAd.show();
		return true;
	}

	public void setDataList(String[] list) {
		items = list;
	}

	public class FileAdapter extends ArrayAdapter<String> {
		public Context context;

		public FileAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(ThemeManagerFactory.getTheme()
					.getResourceId(6), null);
			TextView label = (TextView) itemView.findViewById(ThemeManagerFactory
					.getTheme().getResourceId(22));
			// Reads the spinner's items array, the same array the adapter was built from, and
			// inflates a fresh row on each call.
			label.setText(items[position]);
			return itemView;
		}

	}
}
