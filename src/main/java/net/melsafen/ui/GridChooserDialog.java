package net.melsafen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import net.melsafen.jcalendar.util.TextFormatter;

/**
 * Dialog that shows its items in a grid and reports the position of the
 * clicked item to a listener. An optional label is shown above the grid.
 */
public class GridChooserDialog extends BaseDialog implements AdapterView.OnItemClickListener {

	/**
	 * Receives the index into the items array of the grid cell that was clicked.
	 */
	public interface OnItemChosenListener {

		public void onItemChosen(int pos);
	}

	private OnItemChosenListener listener;

	public class GridItemAdapter extends ArrayAdapter<SpinnerItem> {

		public Context context;

		public GridItemAdapter(Context context, SpinnerItem[] items) {
			// Resource 0 is passed because getView below inflates its own layout and never calls
			// the superclass view code.
			super(context, 0, items);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is inflated only once, but its label is set on every call because it
			// still shows the text of an earlier position.
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(ThemeManagerFactory.getTheme().getResourceId(6), null);
			}

			TextView text = (TextView) v.findViewById(ThemeManagerFactory.getTheme()
					.getResourceId(22));
			text.setText((TextFormatter.format(getItem(position).getLabel())));

			return v;
		}

	}

	/**
	 * Creates the dialog.
	 * <p>
	 * 
	 * @param items
	 *            The items shown in the grid.
	 * @param listener
	 *            Receives the position of the clicked item.
	 * @param label
	 *            Text shown above the grid; the label row is hidden when null.
	 */
	public GridChooserDialog(Context context, SpinnerItem[] items,
			OnItemChosenListener listener, String label) {
		super(context, ThemeManagerFactory.getTheme().getResourceId(0));

		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(ThemeManagerFactory.getTheme().getResourceId(1));

		this.listener = listener;

		ThemeResolver theme = ThemeManagerFactory.getTheme();

		// A null label hides the whole label row (resource 19), not just its text.
		if (label == null)
			((LinearLayout) findViewById(theme.getResourceId(19)))
					.setVisibility(View.GONE);
		else {
			((TextView) findViewById(theme.getResourceId(20))).setText(TextFormatter.format(label));
		}

		GridView gridView = ((GridView) findViewById(ThemeManagerFactory.getTheme()
				.getResourceId(21)));
		gridView.setAdapter(new GridItemAdapter(context, items));
		gridView.setOnItemClickListener(this);
		
		gridView.setSelector(ThemeManagerFactory.getTheme()
				.getResourceId(23));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The listener gets the position first, then the dialog closes, so one click gives one
		// choice.
		listener.onItemChosen(pos);
		dismiss();
		
	}

}
