/*
 * Hands the list widget host a ListViewsFactory bound to the application context, for transparent
 * rows.
 */
package net.melsafen.jcalendar.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListServiceTrans extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListViewsFactory(this.getApplicationContext(), intent);
    }
}
