/*
 * Adapter for the drawer list: for each position it inflates drawer_list_item when no view is
 * recycled and copies the item's text into drawer_item_text. A recycled view only has its text
 * replaced.
 */
package net.melsafen.jcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jcalendar.R;

public class ListItemAdapter extends ArrayAdapter<ListItem> {
    public ListItemAdapter(Context context, List<ListItem> items) {
        super(context, -1, items);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Passing parent with attach false applies the layout parameters from the XML while
            // leaving the list to add the view itself.
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list_item, parent, false);
        }

        ListItem item = getItem(position);

        TextView valueView = (TextView)convertView.findViewById(R.id.drawer_item_text);
        valueView.setText(item.text);

        return convertView;
    }
}
