/*
 * Timestamp input whose createDialog snapshots the listener field and the current date, opens a
 * DateDialog bound to this input, and on any dismissal, whether a date was picked or not, compares
 * the date then held with the snapshot.
 */
package net.melsafen.jcalendar.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.ui.TimeStampInput;
import net.melsafen.ui.DateDialog;

import java.util.Date;

/**
 * Timestamp input using the application typeface. Its listener hears when the dialog closes with a
 * changed date.
 */
public class CustomTimeStampInput extends TimeStampInput {

    /**
     * The "" start value stays only for the context-only constructor; readAttributes may set null,
     * and both give the regular typeface.
     */
    private String textStyle = "";

    public CustomTimeStampInput(Context context) {
        super(context);
        applyTypeface();
    }

    public CustomTimeStampInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        applyTypeface();
    }

    public CustomTimeStampInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        applyTypeface();
    }

    private void readAttributes(AttributeSet attrs) {
        textStyle = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android",
                "textStyle");
    }

    private void applyTypeface() {
        if ((textStyle != null) && (textStyle.equals("0x1"))) {
            setTypeface(JCalendarApplication.inst.getTypeface(), Typeface.BOLD);
        } else {
            setTypeface(JCalendarApplication.inst.getTypeface());
        }
    }

    @Override
    protected Dialog createDialog() {
        // Taken at creation, so replacing the listener while the dialog is open does not affect
        // this dialog.
        final TimeStampInputListener listener = this.listener;
        final Date before = getDate();
        Dialog dialog = new DateDialog(getContext(), this);
        // The dialog stores its choice with setDate; the listener hears of a change when it closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Date.equals compares milliseconds, so picking a different time on the same day
                // still counts as a change.
                if (listener != null && !before.equals(getDate()))
                    listener.onChanged();
            }
        });
        return dialog;
    }

    //region Listener
    public static interface TimeStampInputListener {
        public void onChanged();
    }

    /**
     * Public and nullable; with null the dismiss check still runs but nothing is called.
     */
    public TimeStampInputListener listener;

    public void setListener(TimeStampInputListener listener) {
        this.listener = listener;
    }

    //endregion
}
