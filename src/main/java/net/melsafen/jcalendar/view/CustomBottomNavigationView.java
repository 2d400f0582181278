/*
 * Bottom navigation bar that, after each layout pass, walks the item views of its first child,
 * marks every item checked and gives both label TextViews of each item the application typeface in
 * bold at 10 sp. It relies on the Material item layout: child 0 of the bar is a ViewGroup of
 * items, and child 1 of each item is a BaselineLayout holding two TextViews.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.internal.BaselineLayout;

import net.melsafen.jcalendar.JCalendarApplication;

public class CustomBottomNavigationView extends BottomNavigationView {
    public CustomBottomNavigationView(Context context) {
        super(context);
    }

    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The first child is cast to ViewGroup; if it is anything else this throws
        // ClassCastException.
        int count = ((ViewGroup) this.getChildAt(0)).getChildCount();
        for (int i = 0; i < count; i++) {
            BottomNavigationItemView menuItem = (BottomNavigationItemView) ((ViewGroup) this.getChildAt(0)).getChildAt(i);
            // Runs on every layout pass, so any check state set elsewhere is overwritten. An item
            // already checked is left alone: setChecked asks for another layout pass.
            if (!menuItem.isSelected())
                menuItem.setChecked(true);

            // Both labels get the same style, so neither differs from the other in font or size.
            BaselineLayout activeLabel = (BaselineLayout) menuItem.getChildAt(1);
            ((TextView) activeLabel.getChildAt(0)).setTypeface(JCalendarApplication.inst.getTypeface(), Typeface.BOLD);
            ((TextView) activeLabel.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            ((TextView) activeLabel.getChildAt(1)).setTypeface(JCalendarApplication.inst.getTypeface(), Typeface.BOLD);
            ((TextView) activeLabel.getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
    }
}
