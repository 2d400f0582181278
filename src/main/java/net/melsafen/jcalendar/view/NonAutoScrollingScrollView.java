/*
 * Scroll view that ignores requests from its children to bring a rectangle on screen, such as on
 * focus, and reports that it did not scroll.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class NonAutoScrollingScrollView extends ScrollView {
    public NonAutoScrollingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return false;
    }
}
