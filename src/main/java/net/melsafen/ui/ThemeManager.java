/*
 * A ThemeResolver that maps numbered slots to this library's resources: slot 0 is a dialog style,
 * slots 2, 4, 5 and 8 are layouts, slots 9 to 18 are view ids, and the rest hold -1.
 */
package net.melsafen.ui;

import net.melsafen.jcalendar.R;

public class ThemeManager implements ThemeResolver {
	// Resource ids indexed by slot; -1 where this theme provides none
	private static int[] resourceIds = new int[] {
			R.style.PickerDialogTheme, -1, R.layout.timestamp_input_dialog, -1, R.layout.month_input_dialog, R.layout.date_input_dialog, -1, -1,
			R.layout.number_picker, R.id.picker_cancel, R.id.picker_ok, R.id.picker_year, R.id.picker_month,
			R.id.picker_day, R.id.picker_hour, R.id.picker_minute, R.id.picker_increment, R.id.picker_decrement,
			R.id.picker_input, -1, -1, -1, -1, -1, -1
	};

	@Override
	public int getResourceId(int slot) {
		// Slots outside 0 to 24 throw ArrayIndexOutOfBoundsException.
		return resourceIds[slot];
	}
}
