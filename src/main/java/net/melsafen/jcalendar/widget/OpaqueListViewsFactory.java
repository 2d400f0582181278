/*
 * Rows identical to ListViewsFactory, drawn with the opaque list item layout; only getLayoutId
 * differs.
 */
package net.melsafen.jcalendar.widget;

import android.content.Context;
import android.content.Intent;

import net.melsafen.jcalendar.R;

public class OpaqueListViewsFactory extends ListViewsFactory {
    public OpaqueListViewsFactory(Context applicationContext, Intent intent) {
        super(applicationContext, intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_opaque;
    }
}
