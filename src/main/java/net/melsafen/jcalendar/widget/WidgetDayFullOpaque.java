/*
 * Day widget identical to WidgetDayFullTransparent, but inflating the opaque day layout.
 */
package net.melsafen.jcalendar.widget;

import net.melsafen.jcalendar.R;

public class WidgetDayFullOpaque extends WidgetDayFullTransparent {
    @Override
    protected int getLayoutId() {
        return R.layout.widget_day_opaque;
    }
}
