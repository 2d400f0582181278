/*
 * Edit text that applies extra attributes through AttributeHelper and then sets the application
 * typeface, bold when android:textStyle is stored as "0x1".
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import net.melsafen.jcalendar.JCalendarApplication;

public class CustomEditText extends AppCompatEditText {

    /**
     * Null unless the layout sets android:textStyle; null means the regular typeface.
     */
    private String textStyle;

    public CustomEditText(Context context) {
        super(context);
        applyTypeface();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        applyTypeface();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        applyTypeface();
    }

    private void applyTypeface() {
        if ((textStyle != null) && (textStyle.equals("0x1")))
            setTypeface(JCalendarApplication.inst.getTypeface(), Typeface.BOLD);
        else
            setTypeface(JCalendarApplication.inst.getTypeface());
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        textStyle = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android",
                "textStyle");

        // This runs before applyTypeface in both attribute constructors, so the constructor's last
        // typeface call is the one in applyTypeface.
        AttributeHelper.applyAttributes(this, context, attrs);
    }
}
