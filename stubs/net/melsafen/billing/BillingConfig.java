package net.melsafen.billing;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for the in-app billing library's configuration (an app-store service, not rebuilt
 * here). It holds no key: the stand-in BillingHelper needs none and answers unpaid unless a test
 * sets a purchase.
 */
public class BillingConfig {

    private static final String KEY_PAYLOAD = "KEY_BILLING_PAYLOAD";

    public static boolean isEnabled() {
        return true;
    }

    public static String getPublicKey() {
        return null;
    }

    /** The market to bind to; the stand-in knows only one. */
    public static int getSetupParam() {
        return 0;
    }

    public static String getSku() {
        return "net.melsafen.jcalendar.premium";
    }

    /** The developer payload this app's purchases carry: its package name. */
    public static String getPayload(Context context) {
        return context.getPackageName();
    }

    /** Records the payload of a purchase that was found. */
    public static void savePayload(Context context, String payload) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PAYLOAD, payload).apply();
    }
}
