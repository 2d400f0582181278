/*
 * Text view that passes its attributes to AttributeHelper, then picks the application typeface, in
 * bold when android:textStyle is stored as "0x1" and regular otherwise.
 */
package net.melsafen.jcalendar.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import net.melsafen.jcalendar.JCalendarApplication;

/*
 * TextView subclass that displays the text using the application's typeface.
 */
public class CustomTextView extends AppCompatTextView {

    /**
     * Starts as "" so the code-only constructor has a non-null value; readAttributes may replace
     * it with null, and either gives the regular typeface.
     */
    private String textStyle = "";

    public CustomTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        applyTypeface();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        applyTypeface();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        textStyle = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android",
                "textStyle");

        // Called after the raw textStyle is read and before applyTypeface, so the typeface set in
        // applyTypeface comes last.
        AttributeHelper.applyAttributes(this, context, attrs);
    }

    private void applyTypeface() {
        if ((textStyle != null) && (textStyle.equals("0x1"))) {
            setTypeface(JCalendarApplication.inst.getTypeface(), Typeface.BOLD);
        } else {
            setTypeface(JCalendarApplication.inst.getTypeface());
        }
    }
}
