package net.melsafen.jcalendar.adapter;

/**
 * Pairs the label shown by SpinnerItemAdapter with a value of any type.
 */
public class SpinnerItem {
    public SpinnerItem(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    public String label;
    public Object value;
}
