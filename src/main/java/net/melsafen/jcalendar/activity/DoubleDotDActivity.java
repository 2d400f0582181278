/*
 * Runs a short in-app billing check in a dimmed, untitled window. It sets up a BillingHelper,
 * shows a progress dialog once setup succeeds and queries the inventory. It finishes with
 * RESULT_OK, after saving the payload, if a purchase for the configured SKU is owned, and with
 * RESULT_CANCELED otherwise. Each callback checks whether onDestroy has cleared billingHelper
 * before using it, and callers read the outcome in their onActivityResult.
 */
package net.melsafen.jcalendar.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import net.melsafen.billing.BillingConfig;
import net.melsafen.billing.iab.BillingHelper;
import net.melsafen.billing.iab.BillingResult;
import net.melsafen.billing.iab.Inventory;
import net.melsafen.billing.iab.Purchase;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.DialogHelper;
import net.melsafen.jcalendar.util.ThemeManager;

public class DoubleDotDActivity extends Activity {

    private static final String TAG = "DoubleDotDActivity";

    BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, since Android needs a theme set before the
        // window is created.
        new ThemeManager(this).applyTheme(true);

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.5f;
        setContentView(R.layout.double_dot_d);

        // Create the helper with our context and the public key
        Log.d(TAG, "Creating IAB helper.");
        billingHelper = new BillingHelper(this, BillingConfig.getPublicKey());

        // enable debug logging (for a production application, you should set this to false).
        billingHelper.enableDebugLogging(true);

        // Start setup.
        Log.d(TAG, "Starting setup.");
        billingHelper.startSetup(new BillingHelper.OnSetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Setup can finish after the activity has begun finishing; the result is then
                // ignored.
                if (isFinishing()) return;

                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // There was a problem.
                    finishCanceled();
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // The dialog appears only after setup succeeds, while the inventory query runs.
                showActivatingDialog();
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful.");
                billingHelper.queryInventoryAsync(inventoryListener);
            }
        }, BillingConfig.getSetupParam());
    }

    BillingHelper.OnInventoryListener inventoryListener = new BillingHelper.OnInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                finishCanceled();
                Log.e(TAG, "mGotInventoryListener:" + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            boolean isSubscriptionValid = false;

            // Do we have the premium upgrade?
            Purchase purchase = inventory.getPurchase(BillingConfig.getSku());
            // A purchase found under the SKU counts only if its SKU equals
            // BillingConfig.getSku().
            isSubscriptionValid = purchase != null && isPurchaseValid(purchase);

            if (isSubscriptionValid) {
                BillingConfig.savePayload(DoubleDotDActivity.this, BillingConfig.getPayload(DoubleDotDActivity.this));

                finishWithResult(RESULT_OK);
            } else
                finishCanceled();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingHelper != null) {
            billingHelper.dispose();
            // Nulling the field is what the listeners test to detect disposal.
            billingHelper = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards any child's result code as this activity's own and closes.
        setResult(resultCode);
        finish();
    }

    private void finishWithResult(int ok) {
        BillingConfig.savePayload(this, BillingConfig.getPayload(this));
        setResult(ok);
        finish();
    }

    protected void finishCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void showActivatingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showProgressDialog(DoubleDotDActivity.this,
                        getString(R.string.inapp_activation), getString(R.string.activating), true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog finishes without setResult, so the caller
                                // sees Android's default RESULT_CANCELED.
                                finish();
                            }
                        });
            }
        });
    }

    protected String getPayload() {
        return BillingConfig.getPayload(this);
    }

    boolean isPurchaseValid(Purchase purchase) {
        // The SKUs are compared with equals, so a purchase whose SKU is null fails the test.
        return BillingConfig.getSku().equals(purchase.getSku());
    }
}
