/*
 * Application object that on creation publishes itself in the static inst field, loads preferences
 * into the shared Settings object and installs a process-wide uncaught exception handler.
 * getDrawableResId reloads settings on every call and then resolves a day drawable by name, with
 * the prefix chosen by theme. getTypeface loads the font through inst, so onCreate must have run
 * before the first call.
 */
package net.melsafen.jcalendar;

import android.app.Application;
import android.graphics.Typeface;

import androidx.appcompat.app.AppCompatDelegate;

import net.melsafen.log.LoggerFactory.Logger;

import java.util.Locale;

import net.melsafen.jcalendar.util.FatalExceptionHandler;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.util.Settings;

public class JCalendarApplication extends Application {

    /**
     * Assigned in onCreate and null before it runs; getTypeface reads assets through it.
     */
    public static JCalendarApplication inst;

    public static int cachedLandscapeRightPanelSize, cachedLandscapeLeftPanelSize;

    static {
        // Runs once when the class loads, before any instance exists, so AppCompat can use vector
        // drawables from resources in every later view.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Day drawables are named "w" or "b" (by theme) followed by two-digit month and day
    public int getDrawableResId(int month, int day) {
        // Reading preferences here on every call lets a changed theme take effect on the next
        // lookup without restarting.
        loadSettings();

        // Example: theme "0", month 3 and day 7 give "w0307", and any other theme gives "b0307";
        // getIdentifier returns 0 when no drawable has that name.
        if (settings.theme.equals("0")) {
            return getResources().getIdentifier(
                    "w" + String.format(Locale.US, "%02d", month) + String.format(Locale.US, "%02d", day),
                    "drawable",
                    getPackageName());
        } else {
            return getResources().getIdentifier(
                    "b" + String.format(Locale.US, "%02d", month) + String.format(Locale.US, "%02d", day),
                    "drawable",
                    getPackageName());
        }
    }

    /**
     * Static, so it is created on first use and then shared by every later caller.
     */
    private static Typeface typeface;

    public Typeface getTypeface() {
        // Uses inst rather than this, so it depends on onCreate having assigned inst.
        if (typeface == null)
            typeface = Typeface.createFromAsset(inst.getAssets(), "fonts/IRANSans_Light.ttf");

        return typeface;
    }

    /**
     * Filled by loadSettings and read by the getters below and by getDrawableResId.
     */
    public Settings settings = new Settings();

    public boolean isShowNotificationInStatusBar() {
        return settings.showNotificationInStatusBar;
    }

    public boolean isShowOfficialOccasionsInStatusBar() {
        return settings.showOfficialOccasionsInStatusBar;
    }

    /**
     * Each call overwrites every settings field, using the defaults given here for any preference
     * key that is absent.
     */
    public void loadSettings() {
        String themeStr = PrefsUtil.getStringPref(getApplicationContext(), PrefsUtil.themeKeyName);

        // Fixed at 1000 * 30 * 60 = 1,800,000 ms, which is thirty minutes; it is not read from
        // preferences.
        settings.timestamp = (long) 1000 * 30 * 60;
        settings.notifyAlarmEvents = PrefsUtil.getBooleanPref(getApplicationContext(),
                "prefs_notify_alarm_events_key", true);
        settings.showEventWindow = PrefsUtil.getBooleanPref(getApplicationContext(),
                "prefs_show_event_window_key", true);
        settings.highlightOccasions = PrefsUtil.getBooleanPref(getApplicationContext(),
                "prefs_highlight_occasions_key", false);
        settings.showNotificationInStatusBar = PrefsUtil.getBooleanPref(getApplicationContext(),
                "prefs_show_notification_in_status_bar_key", true);
        settings.showOfficialOccasionsInStatusBar = PrefsUtil.getBooleanPref(getApplicationContext(),
                "prefs_show_official_occasions_in_status_bar_key", false);
        // If the theme preference was never set, the theme is "0", which selects the "w"
        // drawables.
        settings.theme = themeStr == null ? "0" : themeStr;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before loadSettings so that anything reached from here on can use inst.
        inst = this;
        Logger.setTag("JCalendarApplication");

        loadSettings();

        // Installed last; it handles uncaught exceptions on any thread that has no handler of its
        // own.
        Thread.setDefaultUncaughtExceptionHandler(FatalExceptionHandler.getInstance());
    }

    public static long settingsTimeStamp;

    public static long eventTimeStamp;
}
