/*
 * Scroll view that reports each scroll change to one listener, then calls onBottom when the last
 * child's bottom lines up exactly with the visible bottom, and onTop, with a log line, when the
 * scroll offset is 0.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import net.melsafen.log.LoggerFactory;

public class ParallaxScrollView extends ScrollView {
    static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("ParallaxScrollView");
    private ScrollViewListener listener = null;

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrolled(this, l, t, oldl, oldt);
        }

        View view = getChildAt(getChildCount() - 1);
        // E.g. child bottom 2000, height 800 and scrollY 1200 give 0 and fire onBottom.
        int diff = (view.getBottom() - (getHeight() + getScrollY()));

        if (diff == 0 && listener != null) {
            listener.onBottom(this);
        }

        // The log line is written even when no listener is set.
        if (getScrollY() == 0) {
            logger.log("top has been reached");
            if (listener != null)
                listener.onTop(this);
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.listener = scrollViewListener;
    }

    public interface ScrollViewListener {
        void onTop(ParallaxScrollView scrollView);

        void onScrolled(ParallaxScrollView scrollView, int x, int y, int oldx, int oldy);

        void onBottom(ParallaxScrollView scrollView);
    }
}
