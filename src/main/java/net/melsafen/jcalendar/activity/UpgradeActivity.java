/*
 * Dims the screen behind a compact upgrade screen and sells the premium item through
 * BillingHelper. onCreate starts billing setup: a successful setup attaches the purchase click
 * handler, and a failed one shows the not-installed notice instead. A click launches the purchase
 * flow, whose result comes back through onActivityResult into the helper and then to
 * purchaseListener. A matching purchase stores a license and shows an alert, and closing that
 * alert returns RESULT_OK. All callbacks share billingHelper; onDestroy disposes it and sets it to
 * null, and the callbacks check for that.
 */
package net.melsafen.jcalendar.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.melsafen.store.StoreUtils;
import net.melsafen.store.billing.BillingHelper;
import net.melsafen.store.billing.BillingResult;
import net.melsafen.store.billing.PurchaseInfo;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.ThemeManager;
import net.melsafen.jcalendar.util.DialogHelper;

public class UpgradeActivity extends Activity {
    BillingHelper billingHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout below is inflated.
        new ThemeManager(this).applyTheme(true);

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With dimAmount 0.5, the window behind this one is shown at half brightness.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.5f;

        setContentView(R.layout.upgrade_activity);

        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(R.string.menu_upgrade_to_full_version);
        // The header's menu button is hidden on this screen.
        findViewById(R.id.btnMenu).setVisibility(View.GONE);

        billingHelper = new BillingHelper(this, StoreUtils.getPublicKey());
        BillingHelper.OnSetupFinishedListener setupFinishedListener = new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {

                // Setup may finish after the user has left, so a finishing activity skips all UI
                // work.
                if (isFinishing()) {
                    return;
                }

                if (!result.isSuccess())
                    showNotInstalled();
                else {

                    // Null here means onDestroy already disposed the helper, so the button gets no
                    // handler.
                    if (billingHelper != null) {
                        enablePurchaseButton();
                    }

                }
            }
        };
        billingHelper.startSetup(setupFinishedListener, 0);

    }

    public void startPurchase() {
        try {
            // Starts the flow for the premium item with request code 1717 and the payload from
            // StoreUtils, and the result arrives in purchaseListener. Any exception shows a short
            // toast and prints the stack trace.
            billingHelper.launchPurchaseFlow(UpgradeActivity.this, "net.melsafen.jcalendar.premium",
                    1717, purchaseListener, StoreUtils.getPayload());
        } catch (Exception x) {
            Toast.makeText(UpgradeActivity.this,
                    "خطا در ارتباط با مارکت.", Toast.LENGTH_SHORT)
                    .show();
            x.printStackTrace();
        }
    }

    BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, PurchaseInfo info) {

            // A null helper means the activity was destroyed while the flow was open, so the
            // result is dropped.
            if (billingHelper == null)
                return;

            if (result.isFailure()) {
                // Failure codes are checked in order: -1003 just closes the screen, 6 and 4 each
                // get their own toast, and any other code gets a general failure toast.
                if (result.getResponse() == -1003)
                    finish();
                else if (result.getResponse() == 6)
                    Toast.makeText(UpgradeActivity.this,
                            "خطا در ارتباط.",
                            Toast.LENGTH_SHORT).show();
                else if (result.getResponse() == 4)
                    Toast.makeText(UpgradeActivity.this,
                            "قلم ثبت نشده است.",
                            Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(UpgradeActivity.this,
                            "خرید انجام نشد.",
                            Toast.LENGTH_SHORT).show();
            } else if (info.getSku().equals("net.melsafen.jcalendar.premium")) {
                // Only a success for the premium item unlocks anything; a success for any other
                // item is ignored.
                onPurchaseSucceeded();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper != null) {
            // The helper sees the result first, and only results it does not claim go to the
            // superclass.
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            // Disposing the helper and then nulling the field lets late billing callbacks see null
            // and return without touching it.
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Builds the launch intent and carries the market code under the PARAM_MARKET extra.
     */
    public static Intent createIntent(Context context, int market) {
        Intent intent = new Intent(context, UpgradeActivity.class);
        intent.putExtra("PARAM_MARKET", market);
        return intent;
    }

    protected void onPurchaseSucceeded() {

        // The license is stored before the alert appears, so it is kept even if the dialog is
        // never dismissed.
        StoreUtils.storeLicense(UpgradeActivity.this, StoreUtils.buildLicense(UpgradeActivity.this));

        DialogHelper.showAlert(UpgradeActivity.this,
                getString(R.string.inapp_activation),
                getString(R.string.inapp_activation_succeeded),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        // RESULT_OK is set only on dismissal, so a caller waiting for a result
                        // hears of the upgrade only after the user closes the alert.
                        setResult(RESULT_OK);
                        finish();
                    }
                });

    }

    private void showNotInstalled() {
        // runOnUiThread moves this work onto the main thread, whatever thread the setup callback
        // used, because views may only be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Shows the not-installed notice and greys button1's text. No click handler is
                // attached on this path, so the button does nothing.
                findViewById(R.id.textNotInstalled).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.button1))
                        .setTextColor(getResources().getColor(R.color.black_inactive_cell));
            }
        });
    }

    private void enablePurchaseButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // This is the only place in this class where button1 gets a click handler, so a
                // purchase can start only after a successful setup.
                findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPurchase();
                    }
                });

            }
        });
    }
}
