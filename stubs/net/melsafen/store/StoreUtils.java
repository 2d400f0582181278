package net.melsafen.store;

import android.content.Context;
import android.preference.PreferenceManager;

import net.melsafen.store.billing.BillingHelper;
import net.melsafen.store.billing.PurchaseInfo;

/**
 * Stand-in for the app store's helper functions (an app-store service, not rebuilt here). It holds
 * no key and makes no licence: the licence is the token of a purchase the store completed.
 */
public class StoreUtils {

    private static final String KEY_LICENSE = "KEY_STORE_LICENSE";

    public static String getPublicKey() {
        return null;
    }

    /** No developer payload is sent with a purchase. */
    public static String getPayload() {
        return "";
    }

    /** The token of the purchase the store completed last, or null when none did. */
    public static String buildLicense(Context context) {
        PurchaseInfo purchase = BillingHelper.getCompletedPurchase();
        return purchase == null ? null : purchase.getToken();
    }

    public static void storeLicense(Context context, String license) {
        if (license != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LICENSE, license).apply();
        }
    }
}
