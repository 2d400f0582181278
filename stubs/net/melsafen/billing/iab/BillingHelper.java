package net.melsafen.billing.iab;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the in-app billing helper (an app-store service, not rebuilt here). Setup succeeds
 * and the inventory is empty: the user owns nothing unless a test calls setPurchase. Answers
 * arrive on the main thread, as the store's would.
 */
public class BillingHelper {

    public interface OnSetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    private static Purchase purchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;

    public BillingHelper(Context context, String publicKey) {
    }

    /** Test hook: the purchase the store reports as owned; null for none. */
    public static void setPurchase(Purchase owned) {
        purchase = owned;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnSetupListener listener, int setupParam) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(0));
            }
        });
    }

    public void queryInventoryAsync(final OnInventoryListener listener) {
        final Inventory inventory = new Inventory();
        if (purchase != null) {
            inventory.add(purchase);
        }
        if (debug) {
            Log.d("BillingHelper", "owned: " + (purchase == null ? "none" : purchase.getSku()));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(0), inventory);
            }
        });
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }
}
