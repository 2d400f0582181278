/*
 * Button that draws its text in the application typeface, bold when the layout's android:textStyle
 * attribute is stored as "0x1".
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import net.melsafen.jcalendar.JCalendarApplication;

public class CustomButton extends AppCompatButton {

    /**
     * Raw android:textStyle value; null when built in code or when the attribute is absent, which
     * gives the regular typeface.
     */
    private String textStyle;

    public CustomButton(Context context) {
        super(context);
        applyTypeface();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        applyTypeface();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        applyTypeface();
    }

    private void applyTypeface() {
        // Only the exact bold flag matches; a combined value such as "0x3" for bold|italic gets
        // the regular typeface.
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
