/*
 * Builds and shows the app's themed dialogs: plain alerts, info notes, OK/Cancel confirmations, a
 * progress dialog with live updates, and a multi-select calendar chooser. Most show methods create
 * an AlertDialog or Dialog on the UI thread, show it, then swap in a custom layout and wire its
 * android.R.id.button1 and button2 views by hand. The static appContext is refreshed by every
 * getHandler call, and setProgress, showError and dismissProgress post through it, so one of the
 * show methods must have run before them. A typical progress flow is showProgressDialog, then
 * updateProgress or setProgress, then dismissProgress or showError.
 */
package net.melsafen.jcalendar.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import net.melsafen.log.LoggerFactory.Logger;
import net.melsafen.log.LoggerFactory;
import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.data.CalendarRepository;
import net.melsafen.jcalendar.data.event.CalendarInfo;
import net.melsafen.jcalendar.dialog.DialogCallback;

/**
 * Static dialog helpers. Every dialog that is shown here is shown through a Handler on the main
 * looper, so callers may be on any thread. At most one confirm dialog and one progress dialog
 * are tracked, in static fields.
 */
public class DialogHelper {
    static Logger log = LoggerFactory.getInstance().getLogger("DialogPal");

    /**
     * Theme wrapped around the context in showAlert, showConfirmDialog and showProgressDialog, and
     * passed straight to the Dialog in showInfoDialog. The calendar chooser names its style
     * directly and ignores this field.
     */
    protected static int dialogTheme = R.style.DialogThemeDev;
    /**
     * Layouts set as content after each dialog is shown. Each must provide the ids looked up
     * below, such as alertTitle, message and the android.R.id button ids.
     */
    private static int alertLayout = R.layout.dialog_alert_dev;
    private static int askLayout = R.layout.dialog_ask_dev;
    private static int progressLayout = R.layout.dialog_progress_dev;
    private static int chooserLayout = R.layout.dialog_chooser_dev;
    /**
     * Latest confirmation dialog. Each showConfirmDialog dismisses and replaces it, and its button
     * listeners read this field when clicked rather than a captured local.
     */
    private static AlertDialog confirmDialog;
    /**
     * Null means no progress dialog is open. updateProgress does nothing then, and both
     * dismissProgress and the cancel button reset this to null.
     */
    private static Dialog progressDialog = null;
    /**
     * Last context given to getHandler. setProgress, showError and dismissProgress reuse it
     * because they take no context of their own.
     */
    private static Context appContext;

    /**
     * Records the context as appContext as a side effect, then returns a fresh Handler on that
     * context's main looper. Runnables posted through it run on the UI thread in the order they
     * were posted.
     */
    private static Handler getHandler(Context context) {
        appContext = context;
        return new Handler(context.getMainLooper());
    }

    /**
     * Row adapter for the chooser grid. It reads rows from calendars and keeps the selections in
     * the checked array it was given, so getChecked returns that same array with every toggle
     * applied. The superclass list stays empty and its resource id of -1 is never used, since
     * getCount and getView are overridden.
     */
    public static class CalendarChooserAdapter extends ArrayAdapter<String> {

        private List<CalendarInfo> calendars;
        private boolean[] checked;
        private Dialog dialog;
        private DialogCallback listener;

        public CalendarChooserAdapter(Dialog dialog, Context context, List<CalendarInfo> calendars, boolean[] checked, DialogCallback listener) {
            super(context, -1);
            this.dialog = dialog;
            this.listener = listener;
            this.calendars = calendars;
            this.checked = checked;
        }

        public boolean[] getChecked() {
            return checked;
        }

        @Override
        public int getCount() {
            return calendars.size();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Inflates only when there is no recycled row. Rows are reused, so the bindings below
            // run again for each position.
            if (view == null) {
                LayoutInflater inflater =
                        (LayoutInflater) JCalendarApplication.inst.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_multi_choice, parent, false);
            }

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
            checkBox.setBackgroundResource(GeneralUtil.getThemeResId());
            TextView nameView = (TextView) view.findViewById(R.id.name);
            TextView accountView = (TextView) view.findViewById(R.id.account);

            // The timezone fills the second line, and that line is hidden when the calendar has no
            // timezone.
            if (calendars.get(position).getTimezone()!=null)
                accountView.setText(calendars.get(position).getTimezone());

            accountView.setVisibility(calendars.get(position).getTimezone() == null ? View.GONE : View.VISIBLE);

            // Color is applied only when present and nonzero, so a value of 0 keeps the layout's
            // text color.
            if (calendars.get(position).getColor()!=null && calendars.get(position).getColor()!=0)
                nameView.setTextColor(calendars.get(position).getColor());

            if (calendars.get(position).getDisplayName()!=null)
                nameView.setText(calendars.get(position).getDisplayName());

            checkBox.setChecked(checked[position]);

            // A new listener is attached on every bind so that it captures this row's position.
            // Each tap flips the stored flag, mirrors it on the checkbox and reports the position
            // to the callback.
            view.findViewById(R.id.frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checked[position] = !checked[position];
                    checkBox.setChecked(checked[position]);

                    if (listener != null)
                        listener.onItemSelected(dialog, position);
                }
            });

            return view;
        }

    }

    /**
     * Builds the chooser but does not show it; the caller shows it. Preselection compares each
     * calendar id, as a string, against the KEY_CHOOSEN_CALENDARS preference set, with the
     * repository's default calendar ids passed as the default. For example, a calendar with id 7
     * starts checked only if the set contains "7".
     */
    public static Dialog createCalendarChooserDialog(final Activity activity, List<CalendarInfo> calendars, final DialogCallback callback) {
        boolean[] init = new boolean[calendars.size()];
        Set<String> calendarIDs = PrefsUtil.getStringSetPref(activity,
                "KEY_CHOOSEN_CALENDARS",
                CalendarRepository.getInstance(activity).getDefaultCalendarIds());

        for (int i = 0; i < calendars.size(); i++) {
            init[i] = calendarIDs.contains(String.valueOf(calendars.get(i).getId()));
        }

        Context context = new ContextThemeWrapper(activity, R.style.DialogThemeDev);

        final Dialog dialog = new Dialog(context);

        // requestFeature must come before setContentView, because Android rejects window features
        // requested after content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background leaves the layout's own background as the visible frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(chooserLayout);
        dialog.findViewById(R.id.button_layout).setVisibility(View.VISIBLE);

        Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
        Button negativeButton = (Button) dialog.findViewById(android.R.id.button2);

        GridView gridView = (GridView) dialog.findViewById(R.id.grid_view);

        final CalendarChooserAdapter adapter = new CalendarChooserAdapter(dialog, activity, calendars, init, callback);

        // The OK button does not close the dialog. The callback gets the dialog and the adapter's
        // checked array, which is the same array as init, and decides whether to dismiss.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onMultiChoice(dialog, adapter.getChecked());
            }
        });

        gridView.setAdapter(adapter);

        // Routes the Cancel button through cancel(), so the button and the back key reach the same
        // cancel listener below.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.findViewById(R.id.button_layout).setVisibility(View.GONE);
                if (callback != null)
                    callback.onCancel(dialog);
            }
        });

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(activity.getString(R.string.dpal_select_calendar));

        return dialog;
    }

    /**
     * Moves only the bar of the open progress dialog, posting through appContext. Title and texts
     * stay as they are, and -1 leaves the bar unchanged.
     */
    public static void setProgress(int progress) {
        updateProgress(appContext, null, null, null, progress);
    }

    public static void showMessage(final Context context, final String title, final String message) {
        showAlert(context, title, message, null);
    }

    /**
     * Closes the open progress dialog and shows the error message, in the context that showed it.
     */
    public static void showError(final String message) {
        // Both calls post to the same main looper, so the dismissal runs before the error alert is
        // built.
        dismissProgress();
        showMessage(appContext, appContext.getString(R.string.dpal_error), message);
    }

    /**
     * The builder is made on the calling thread and the dialog on the UI thread. The dialog is
     * shown first and its content then replaced with alertLayout, so the layout's own views
     * override the builder's title and message. The dismiss listener is called only from the OK
     * button, not when the dialog is dismissed with the back key.
     */
    public static void showAlert(final Context context, final String title, final String message, final DialogInterface.OnDismissListener onDismissListener) {
        final android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                builder.setTitle(title).setMessage(message);
                final Dialog dialog = builder.create();
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                // If show throws, the error is logged and the dialog is left without its layout or
                // listeners.
                try {
                    dialog.show();
                } catch (Exception ex) {
                    log.error("alert", ex);
                    return;
                }

                dialog.setContentView(alertLayout);
                dialog.setCancelable(true);

                TextView titleTxt = (TextView) dialog.findViewById(R.id.alertTitle);
                titleTxt.setText(title);
                TextView messageTxt = (TextView) dialog.findViewById(R.id.message);
                messageTxt.setText(message);

                Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(dialog);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }

        });
    }

    /**
     * Builds a plain themed Dialog instead of an AlertDialog. The message is passed through
     * TextFormatter for display, while its direction is detected on the raw text: "rtl" aligns it
     * right, anything else aligns it left.
     */
    public static void showInfoDialog(final Context context, final String title, final String message, final String button, final Boolean cancelable, final DialogInterface.OnDismissListener dismissListener, final DialogInterface.OnCancelListener cancelListener) {
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(context, dialogTheme);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                try {
                    dialog.show();
                } catch (Exception ex) {
                    log.error("alert", ex);
                    return;
                }

                dialog.setContentView(alertLayout);

                // A null cancelable acts like true but registers cancelListener even when that
                // listener is null. True registers the listener only when it is non-null. False
                // leaves it unregistered, since the dialog cannot be cancelled.
                if (cancelable!=null) {
                    dialog.setCancelable(cancelable);
                    if (cancelable && cancelListener!=null)
                        dialog.setOnCancelListener(cancelListener);
                } else {
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(cancelListener);
                }

                TextView titleTxt = (TextView) dialog.findViewById(R.id.alertTitle);
                titleTxt.setText(title);

                TextView messageTxt = (TextView) dialog.findViewById(R.id.message);
                messageTxt.setText(TextFormatter.format(message));
                messageTxt.setGravity(TextDirection.detect(message).equals("rtl")? Gravity.RIGHT : Gravity.LEFT);

                Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
                // A null label keeps the button text from the layout.
                if (button!=null)
                    positiveButton.setText(button);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dismissListener != null) {
                            dismissListener.onDismiss(dialog);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }

        });
    }

    /**
     * Shows one confirmation at a time: any earlier confirm dialog is dismissed first, and a
     * failure while dismissing is logged and ignored. Only the buttons reach the listeners. A
     * back-key cancel calls neither, because no cancel or dismiss listener is registered on the
     * dialog itself.
     */
    public static void showConfirmDialog(final Context context, final String title, final String message, final String okButton, final String cancelButton, final DialogInterface.OnDismissListener dismissListener, final DialogInterface.OnCancelListener cancelListener) {
        final Handler handler = getHandler(context);
        final android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (confirmDialog != null)
                        confirmDialog.dismiss();
                } catch (Exception ex) {
                    log.error("ask", ex);
                }
                builder.setTitle(title).setMessage(message);
                confirmDialog = builder.create();
                confirmDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                try {
                    confirmDialog.show();
                } catch (Throwable ex) {
                    log.error("ask", ex);
                    return;
                }

                confirmDialog.setContentView(askLayout);

                confirmDialog.setCancelable(true);

                TextView titleTxt = (TextView) confirmDialog.findViewById(R.id.alertTitle);
                titleTxt.setText(title);

                TextView messageTxt = (TextView) confirmDialog.findViewById(R.id.message);
                messageTxt.setText(message);

                Button positiveButton = (Button) confirmDialog.findViewById(android.R.id.button1);
                if (okButton!=null)
                    positiveButton.setText(okButton);

                // OK dismisses before notifying. It passes the confirmDialog field as read at
                // click time, which is the newest confirm dialog if another one has replaced this
                // one.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (confirmDialog != null)
                            confirmDialog.dismiss();
                        if (dismissListener != null) {
                            dismissListener.onDismiss(confirmDialog);
                        }
                    }
                });

                Button negativeButton = (Button) confirmDialog.findViewById(android.R.id.button2);
                if (cancelButton!=null)
                    negativeButton.setText(cancelButton);

                // Cancel notifies before cancelling, the reverse of OK's order.
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cancelListener != null) {
                            cancelListener.onCancel(confirmDialog);
                        }
                        if (confirmDialog != null)
                            confirmDialog.cancel();
                    }
                });
            }

        });
    }

    /**
     * Edits the open progress dialog in place on the UI thread. A progress of -1 keeps the bar as
     * it is; any other value makes the bar determinate at that value. A null title or message
     * keeps the current text, while a null bottom hides the bottom line. The bottom view is
     * optional in the layout, and any error during the update is swallowed.
     */
    public static void updateProgress(Context context, final String title, final String message, final String bottom, final int progress) {
        final Handler handler = getHandler(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null)
                        return;

                    ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
                    if (progress != -1) {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(progress);
                    }

                    TextView titleView = (TextView) progressDialog.findViewById(R.id.alertTitle);
                    if (title != null)
                        titleView.setText(title);

                    TextView messageView = (TextView) progressDialog.findViewById(R.id.message);
                    if (message != null)
                        messageView.setText(message);

                    TextView bottomView = (TextView) progressDialog.findViewById(R.id.progress_bottom);
                    if (bottomView != null) {
                        if (bottom != null) {
                            bottomView.setVisibility(View.VISIBLE);
                            bottomView.setText(bottom);
                        } else {
                            bottomView.setVisibility(View.GONE);
                        }
                    }
                } catch (Throwable th) {
                }
            }
        });
    }

    /**
     * The back key and outside taps cannot cancel this dialog. When isCancelable is true, the
     * Cancel button is the only way to cancel it; otherwise that button is hidden. cancelListener
     * is registered on the dialog, so it runs when the button cancels.
     */
    public static void showProgressDialog(final Context context, final String title, final String message, final boolean isCancelable, final DialogInterface.OnCancelListener cancelListener) {
        final Handler handler = getHandler(context);
        final android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(new ContextThemeWrapper(context, dialogTheme));
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only one progress dialog is tracked. A new request dismisses the previous one
                // first, so later updates and dismissals act on the newest progress dialog.
                try {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception ex) {
                    log.error("error in dialogpal", ex);
                }
                builder.setTitle(title).setMessage(message);
                progressDialog = builder.create();
                progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                try {
                    progressDialog.show();
                } catch (Exception ex) {
                    log.error("error in dialogpal", ex);
                    return;
                }

                progressDialog.setContentView(progressLayout);
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(cancelListener);

                TextView titleTxt = (TextView) progressDialog.findViewById(R.id.alertTitle);
                titleTxt.setText(title);

                TextView messageTxt = (TextView) progressDialog.findViewById(R.id.message);
                messageTxt.setText(message);

                Button cancelButton = (Button) progressDialog.findViewById(android.R.id.button2);
                if (isCancelable) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // cancel() notifies the cancel listener set above.
                            progressDialog.cancel();
                            // Clearing the field turns later updateProgress and dismissProgress
                            // calls into no-ops.
                            progressDialog = null;
                        }

                    });
                }
                cancelButton.setVisibility(isCancelable ? View.VISIBLE : View.GONE);
            }

        });
    }

    /**
     * Posts through appContext, the last context seen by getHandler. If dismiss throws, the error
     * is logged and the field keeps its value.
     */
    public static void dismissProgress() {
        getHandler(appContext).post(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception ex) {
                        log.error("error in dialogpal", ex);
                    }
                }
            }
        });
    }
}
