package net.melsafen.store.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app store's billing helper (an app-store service, not rebuilt here). Setup
 * succeeds; a purchase flow does not complete (response 1, not bought) unless a test calls
 * setPurchase with a purchase of the asked SKU. Answers arrive on the main thread.
 */
public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, PurchaseInfo info);
    }

    private static PurchaseInfo purchase;
    private static PurchaseInfo completed;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, String publicKey) {
    }

    /** Test hook: the purchase the user makes in the store's flow; null for none. */
    public static void setPurchase(PurchaseInfo bought) {
        purchase = bought;
        completed = null;
    }

    /** The purchase the last flow completed, or null. */
    public static PurchaseInfo getCompletedPurchase() {
        return completed;
    }

    public void startSetup(final OnSetupFinishedListener listener, int market) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(0));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String payload) {
        final PurchaseInfo bought = purchase != null && purchase.getSku().equals(sku) ? purchase : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                completed = bought;
                listener.onPurchaseFinished(new BillingResult(bought != null ? 0 : 1), bought);
            }
        });
    }

    /** No store activity is started, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }
}
