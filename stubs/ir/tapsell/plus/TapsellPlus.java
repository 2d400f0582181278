// Stand-in for the Tapsell Plus ad service (ir.tapsell.plus): no ad network is reached and every
// request answers that there is no ad, so the app hides its ad container.
package ir.tapsell.plus;

import android.app.Activity;
import android.view.ViewGroup;

public class TapsellPlus {

    public static AdHolder createAdHolder(Activity activity, ViewGroup container, int layout) {
        return new AdHolder(container, layout);
    }

    public static void requestNativeBanner(Activity activity, String zoneId, AdRequestCallback callback) {
        callback.error("تبلیغی برای نمایش وجود ندارد");
    }

    public static void showAd(Activity activity, AdHolder holder, String zoneId) {
    }
}
