/*
 * The constructor ignores all three arguments, so instances hold no state.
 */
package net.melsafen.jcalendar.adapter;

public class EmptyHolder {

    public EmptyHolder(int darkColorRes, int colorRes, String themeKey) {
    }
}
