/*
 * List widget using the opaque layout and the service whose factory draws opaque rows.
 */
package net.melsafen.jcalendar.widget;

import net.melsafen.jcalendar.R;

public class WidgetListOpaque extends WidgetListTrans {
	@Override
	public int getLayoutId() {
		return R.layout.widget_list_opaque;
	}

	@Override
	public Class getServiceClass() {
		return WidgetListServiceOpaque.class;
	}
}
