/*
 * Drives the two purchase screens under Robolectric with stubbed billing helpers, then checks what
 * each screen leaves in the default shared preferences. UpgradeActivity gets a PurchaseInfo
 * through the store helper and has its buy button clicked. DoubleDotDActivity gets a Purchase
 * through the iab helper and is judged on its result code. Both helpers are given the purchase
 * before the activity is built. The main looper is drained after setup and after the click, so
 * posted billing callbacks have run before any assertion.
 */
package net.melsafen.jcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import net.melsafen.billing.iab.Purchase;
import net.melsafen.jcalendar.R;
import net.melsafen.store.billing.BillingHelper;
import net.melsafen.store.billing.PurchaseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private static final String SKU = "net.melsafen.jcalendar.premium";
    /**
     * These are the same default preferences the activities write to, so a stored licence or
     * payload is visible here without going through the screens.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null argument stands for a purchase that did not happen. The activity is returned so
     * callers can check whether it finished.
     */
    private UpgradeActivity buy(PurchaseInfo bought) {
        BillingHelper.setPurchase(bought);
        UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        idle();
        a.findViewById(R.id.button1).performClick();
        idle();
        return a;
    }

    @Test
    public void anUnpaidUpgradeShowsTheFailureAndStoresNoLicence() {
        UpgradeActivity a = buy(null);
        assertEquals("خرید انجام نشد.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("KEY_STORE_LICENSE"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void aPurchaseStoresTheLicenceAndReturnsOk() {
        UpgradeActivity a = buy(new PurchaseInfo(SKU, "order-1"));
        assertEquals("order-1", prefs.getString("KEY_STORE_LICENSE", null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.inapp_activation_succeeded),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The licence is stored before the dialog is confirmed. The OK result and finishing only
        // follow the button press.
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    private DoubleDotDActivity check(Purchase owned) {
        net.melsafen.billing.iab.BillingHelper.setPurchase(owned);
        DoubleDotDActivity a = Robolectric.buildActivity(DoubleDotDActivity.class).setup().get();
        idle();
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void theFirstRunCheckWithoutAPurchaseIsCanceled() {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check(null)).getResultCode());
        assertFalse(prefs.contains("KEY_BILLING_PAYLOAD"));
    }

    @Test
    public void theFirstRunCheckRestoresAnOwnedPurchase() {
        DoubleDotDActivity a = check(new Purchase(SKU));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The restored payload is the app's own package name, not the SKU or an order id.
        assertEquals(a.getPackageName(), prefs.getString("KEY_BILLING_PAYLOAD", null));
    }
}
