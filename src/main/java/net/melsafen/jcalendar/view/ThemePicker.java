/*
 * Builds a white row of clickable colour swatches once in the constructor and wraps it in a
 * PopupWindow that show, hide and isShowing drive. Each swatch carries its theme key as tag and in
 * its click handler; a tap dismisses the popup before passing the key on, so the listener may open
 * it again.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.GeneralUtil;

/**
 * Pop-up row of the eight theme colours under an anchor. A tap on a colour reports its theme key
 * and closes the row.
 */
public class ThemePicker {

    public interface OnThemeSelectedListener {
        void onThemeSelected(String key);
    }

    /**
     * KEYS and COLOURS are parallel: the drawable at index i is the swatch for the key at index i,
     * so both must keep the same length and order.
     */
    private static final String[] KEYS = {"red", "violet", "blue", "default", "green", "orange", "brown", "black"};
    private static final int[] COLOURS = {R.drawable.red_theme, R.drawable.violet_theme, R.drawable.blue_theme,
            R.drawable.default_theme, R.drawable.green_theme, R.drawable.orange_theme, R.drawable.brown_theme,
            R.drawable.black_theme};

    private final PopupWindow popup;

    public ThemePicker(Context context, LayoutInflater inflater, final OnThemeSelectedListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setBackgroundColor(Color.WHITE);
        // Each swatch is a 32dp square with 4dp on every side, so it takes 40dp and the eight
        // swatches make a row 320dp wide.
        int size = GeneralUtil.dpToPx(32), margin = GeneralUtil.dpToPx(4);
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            View colour = new View(context);
            colour.setBackgroundResource(COLOURS[i]);
            colour.setTag(key);
            colour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                    listener.onThemeSelected(key);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(colour, params);
        }
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public void hide() {
        popup.dismiss();
    }
}
