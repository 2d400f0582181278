/*
 * Receives a dialog's outcome: one chosen position, multi-choice checks, or cancellation.
 */
package net.melsafen.jcalendar.dialog;

import android.app.Dialog;

public interface DialogCallback {
    void onItemSelected(Dialog dialog, int position);

    void onMultiChoice(Dialog dialog, boolean[] checked);

    void onCancel(Dialog dialog);
}
