/*
 * Launches the app from the launcher intent under Robolectric and follows the chain of screens it
 * opens, up to ten. For each activity it grants any permission request and idles the main looper.
 * It then lays out the whole window at the display size, prints the visible texts and writes a
 * PNG. The next screen is the intent the current activity started, read together with its request
 * code. A finished screen that was started for a result has that result handed back to the screen
 * that started it.
 */
package net.melsafen.jcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melsafen.jcalendar.activity.MySplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (mvn test -Dtest=StartApp): starts the app as the launcher does, doing only
 * the device's part, and prints and saves (target/screen-*.png) each screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Granted before launch, so screens that check these permissions find them already held.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the calendar provider and its device calendar before any screen queries
        // calendars.
        TestHost.installCalendarProvider();
        // the user allows the calendar and location permissions
        shadowOf(app).grantPermissions(PERMISSIONS);
        // a location fix (Tehran)
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6892);
        fix.setLongitude(51.3890);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The simulated fix becomes the last known GPS location for any screen that asks for one.
        shadowOf(lm).simulateLocation(fix);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MySplashActivity.class);
        Activity caller = null;
        int requestCode = -1;
        // Ends when a screen starts nothing, or after ten screens, so a pair of screens that keep
        // starting each other cannot loop forever.
        for (int n = 1; intent != null && n <= 10; n++) {
            // The class is resolved from the intent's component, so only explicit intents to
            // activities can be followed; any other intent throws here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            answerPermissionRequests(activity);
            shadowOf(Looper.getMainLooper()).idle();
            show(n, activity);

            ShadowActivity shadow = shadowOf(activity);
            // A result goes back only when there is a caller, the start asked for a result and the
            // screen has finished; receiveResult delivers it to the caller's onActivityResult.
            if (caller != null && requestCode >= 0 && activity.isFinishing())
                shadowOf(caller).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            intent = next == null ? null : next.intent;
            requestCode = next == null ? -1 : next.requestCode;
            // A finished screen is never kept as caller, so results go to the last screen still
            // open.
            if (!activity.isFinishing())
                caller = activity;
        }
    }

    /**
     * Answers only the most recent request. It grants every permission asked and reports them all
     * as granted to onRequestPermissionsResult; an activity with no request is left alone.
     */
    private static void answerPermissionRequests(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++)
                results[i] = PackageManager.PERMISSION_GRANTED;
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private static void show(int n, Activity activity) throws Exception {
        // The decor view is measured and laid out at the display's pixel size first, so that
        // drawing and the visibility checks in collectTexts work on a sized view tree.
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen " + n + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        System.out.println("    " + String.join(" | ", texts));

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files are named by step and class, for example screen-1-MySplashActivity.png under
        // target; mkdirs creates that directory when it is missing.
        File file = new File("target", "screen-" + n + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    -> " + file.getPath());
    }

    /**
     * Depth-first walk that skips a view and its whole subtree when the view is not VISIBLE or has
     * no rectangle on screen. Non-empty TextView texts are kept in child order, with line breaks
     * flattened to spaces.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
