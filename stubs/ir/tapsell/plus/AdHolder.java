// Stand-in for the Tapsell Plus ad service: holds the container and the layout an ad would fill.
package ir.tapsell.plus;

import android.view.ViewGroup;

public class AdHolder {
    final ViewGroup container;
    final int layout;

    AdHolder(ViewGroup container, int layout) {
        this.container = container;
        this.layout = layout;
    }
}
