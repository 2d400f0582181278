/*
 * Asks for Android permissions from an Activity or a Fragment, with matching overloads for each.
 * When the app targets Android 6 or later, the request goes to the system and the answer arrives
 * in the caller's onRequestPermissionsResult. Otherwise an info dialog gives the reason and, once
 * dismissed, opens this app's details page in system settings through startActivityForResult. The
 * caller then sees requestCode again in onActivityResult. hasPermission reads the current grant
 * without prompting.
 */
package net.melsafen.jcalendar.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;

public class PermissionUtil {

    /**
     * Same dialog, without a cancel listener.
     */
    public static void showPermissionSettingsDialog(final Activity activity, String reason,
                                                    final int requestCode) {
        showPermissionSettingsDialogWithCancel(activity, reason, requestCode, null);
    }

    public static void showPermissionSettingsDialogWithCancel(final Activity activity,
                                                              String reason, final int requestCode, DialogInterface.OnCancelListener cancelListener) {

        // Dismissing the dialog launches the settings screen; the package URI selects this app's
        // own details page.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent i = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                i.setData(Uri.fromParts(
                        "package",
                        JCalendarApplication.inst.getPackageName(), null));

                activity.startActivityForResult(i, requestCode);
            }
        };

        // The message format receives reason first and the app name second.
        DialogHelper
                .showInfoDialog(
                        activity,
                        activity.getString(R.string.permission_title),
                        String.format(
                                activity.getString(R.string.permission_settings_message),
                                reason, activity.getString(R.string.app_name)),
                        activity.getString(R.string.go_to_settings),
                        true, dismissListener, cancelListener);
    }

    public static void requestPermission(final Activity activity, final String perm, final String reason,
                                         final int requestCode) {
        // Chosen by the app's target SDK, not by the Android version of the device.
        if (isRuntimePermissionTarget()) {
            ActivityCompat.requestPermissions(activity, new String[]{perm}, requestCode);
        } else {
            showPermissionSettingsDialog(activity, reason, requestCode);
        }
    }

    /**
     * Fragment counterpart. The dialog uses fragment.getContext() and fragment.getString, so the
     * fragment must be attached when this is called.
     */
    public static void showPermissionSettingsDialog(final Fragment fragment,
                                                    String reason, final int requestCode) {
        showPermissionSettingsDialogWithCancel(fragment, reason, requestCode, null);
    }

    public static void showPermissionSettingsDialogWithCancel(final Fragment fragment,
                                                              String reason, final int requestCode, DialogInterface.OnCancelListener cancelListener) {

        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent i = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                i.setData(Uri.fromParts(
                        "package",
                        JCalendarApplication.inst.getPackageName(), null));

                // Starting from the fragment routes the result, with requestCode, to the
                // fragment's onActivityResult.
                fragment.startActivityForResult(i,
                        requestCode);
            }
        };

        DialogHelper
                .showInfoDialog(
                        fragment.getContext(),
                        fragment.getString(R.string.permission_title),
                        String.format(
                                fragment.getString(R.string.permission_settings_message),
                                reason, fragment.getString(R.string.app_name)),
                        fragment.getString(R.string.go_to_settings),
                        true, dismissListener, cancelListener);
    }

    public static void requestPermission(final Fragment fragment, final String perm, final String reason,
                                         final int requestCode) {
        if (isRuntimePermissionTarget()) {
            fragment.requestPermissions(new String[]{perm}, requestCode);
        } else {
            showPermissionSettingsDialog(fragment, reason, requestCode);
        }
    }

    /**
     * One system prompt covers all of perms; the fallback dialog shows a single reason for them
     * all.
     */
    public static void requestPermissions(final Fragment fragment, final String[] perms, final String reason,
                                          final int requestCode) {
        if (isRuntimePermissionTarget()) {
            fragment.requestPermissions(perms, requestCode);
        } else {
            showPermissionSettingsDialog(fragment, reason, requestCode);
        }
    }

    /**
     * Compares the app's targetSdkVersion with Android 6, the level where runtime permission
     * prompts begin.
     */
    private static boolean isRuntimePermissionTarget() {
        return JCalendarApplication.inst.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(String perm) {
        if (isRuntimePermissionTarget()) {
            return ContextCompat.checkSelfPermission(JCalendarApplication.inst,
                    perm) == PackageManager.PERMISSION_GRANTED;
        } else {
            // PermissionChecker also consults the app-op state, which can deny a permission the
            // manifest grants to a legacy-target app.
            return PermissionChecker.checkSelfPermission(JCalendarApplication.inst, perm) == PackageManager.PERMISSION_GRANTED;
        }
    }

}
