/*
 * Holds the text that ListItemAdapter shows in a drawer row.
 */
package net.melsafen.jcalendar.adapter;

public class ListItem {

    public ListItem(String text, int index) {
        this.text = text;
    }

    public String text;

}
