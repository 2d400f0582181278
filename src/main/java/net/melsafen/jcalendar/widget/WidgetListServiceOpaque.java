/*
 * For each adapter request, hands the list widget host an OpaqueListViewsFactory bound to the
 * application context.
 */
package net.melsafen.jcalendar.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListServiceOpaque extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new OpaqueListViewsFactory(this.getApplicationContext(), intent);
    }
}
