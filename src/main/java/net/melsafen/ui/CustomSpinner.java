/*
 * A Spinner whose items are SpinnerItem objects, picked through a GridChooserDialog instead of the
 * stock drop-down. setDataList stores the array and installs the adapter, while setAdapter is
 * blocked, which keeps items and the adapter in step. The dialog reports the chosen position back
 * through onItemChosen, and the selection can be read or set by item id.
 */
package net.melsafen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class CustomSpinner extends Spinner implements
		GridChooserDialog.OnItemChosenListener {
	public SpinnerItem[] items;
	public Context context;

	public CustomSpinner(Context c, AttributeSet a) {
		super(c, a);
		context = c;
	}

	@Override
	public void onItemChosen(int position) {
		setSelection(position);
	}

	public Long getSelectedId() {
		// The cast holds because setDataList builds an ArrayAdapter of SpinnerItem; null means
		// nothing is selected.
		SpinnerItem item = (SpinnerItem) getSelectedItem();
		if (item != null)
			return item.getId();
		return null;
	}

	@Override
	public boolean performClick() {
		GridChooserDialog dlgAd = new GridChooserDialog(context, items, this,
				getPrompt() == null ? null : getPrompt().toString());
		dlgAd.show();
		return true;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		throw new IllegalStateException("Use setDataList");
	}

	public void setDataList(SpinnerItem[] list) {
		items = list;
		// super.setAdapter skips the blocking override. Theme slot 7 gives the row layout and slot
		// 24 the TextView inside it, which ArrayAdapter fills with each item's toString, that is
		// its label.
		super.setAdapter(new ArrayAdapter<SpinnerItem>(
				context,
				ThemeManagerFactory.getTheme().getResourceId(7),
				ThemeManagerFactory.getTheme().getResourceId(24), list));
	}

	public void setSelectedId(Long id) {
		for (int i = 0; i < items.length; i++) {
			// An id not in the list leaves the selection unchanged; with duplicate ids the first
			// match wins.
			if (items[i].getId().equals(id)) {
				setSelection(i);
				return;
			}
		}
	}

}
