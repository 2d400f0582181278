/*
 * Radio button whose text uses the application typeface, in bold when the layout's
 * android:textStyle is stored as "0x1".
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import net.melsafen.jcalendar.JCalendarApplication;

public class CustomRadioButton extends AppCompatRadioButton {

    /**
     * Read only in the attribute constructors; null there, or never set by the code-only
     * constructor, both mean regular weight.
     */
    private String textStyle;

    public CustomRadioButton(Context context) {
        super(context);
        applyTypeface();
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        applyTypeface();
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        applyTypeface();
    }

    private void applyTypeface() {
        // Any other raw value, such as "0x2" for italic, gets the plain typeface with no italic
        // style either.
        if ((textStyle != null) && (textStyle.equals("0x1"))) {
            setTypeface(JCalendarApplication.inst.getTypeface(), Typeface.BOLD);
        } else {
            setTypeface(JCalendarApplication.inst.getTypeface());
        }
    }

    private void readAttributes(AttributeSet attrs) {
        textStyle = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android",
                "textStyle");
    }
}
