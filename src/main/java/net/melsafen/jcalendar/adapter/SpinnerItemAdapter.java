/*
 * ArrayAdapter of SpinnerItem for a spinner. Both the closed view and the drop-down row inflate a
 * fresh layout on each call. bindText writes the item's label into the view with id text, which
 * both layouts must contain.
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

public class SpinnerItemAdapter extends ArrayAdapter<SpinnerItem> {

    public SpinnerItemAdapter(Context context, List<SpinnerItem> values) {
        // Both layout ids are -1 because getView and getDropDownView inflate their own rows and
        // bind the text themselves.
        super(context, -1, -1, values);
    }

    /**
     * Public so other code can bind a label into any view that has a text child.
     */
    public void bindText(View convertView, int position) {
        TextView text = (TextView) convertView.findViewById(R.id.text);

        // A position at or past getCount leaves the inflated text unchanged instead of throwing.
        if (position < getCount()) {
            SpinnerItem item = getItem(position);
            // Shows the label field itself, not ArrayAdapter's toString-based text.
            text.setText(item.label);
        }
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call. The passed convertView is not reused.
        convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_dropdown_item, parent, false);

        if (position < getCount()) {
            bindText(convertView, position);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner uses spinner_item while the open list uses spinner_dropdown_item, so
        // the two can be styled apart.
        convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_item, parent, false);

        bindText(convertView, position);

        return convertView;
    }
}
