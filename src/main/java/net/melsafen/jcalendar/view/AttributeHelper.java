/*
 * Runs a text view's current text through TextFormatter.format when its XML attributes carry
 * persian="true", so it must run after the view's text is set.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.melsafen.jcalendar.util.TextFormatter;

/**
 * Applies the app's own XML attributes to a text view. persian="true" shows the view's text with
 * Persian digits, as it does on GenericDateInput.
 */
public class AttributeHelper {

    public static void applyAttributes(TextView view, Context context, AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); ++i) {
            // Matched by attribute name alone, in any namespace; Boolean.valueOf is false for
            // anything but "true" in any letter case, and for a missing value.
            if ("persian".equals(attrs.getAttributeName(i))
                    && Boolean.valueOf(attrs.getAttributeValue(i))) {
                view.setText(TextFormatter.format(view.getText().toString()));
            }
        }
    }
}
