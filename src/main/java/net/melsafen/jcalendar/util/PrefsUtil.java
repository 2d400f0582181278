/*
 * Typed wrappers over the default SharedPreferences, plus named flags the app reads. Each read
 * opens the default preferences for the given context. Each write goes through apply(), which
 * updates memory at once and saves to disk in the background. appThemeKey is the key GeneralUtil
 * reads for the theme name.
 */
package net.melsafen.jcalendar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Set;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;

public class PrefsUtil {
    public static String themeKeyName = "prefs_theme_key";
    public static String appThemeKey = "KEY_APP_THEME";

    public static long getLongPref(Context mContext, String key, long defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getLong(key, defaultValue);
    }

    /**
     * Returns null when the key is unset.
     */
    public static String getStringPref(Context mContext, String key) {
        return getStringPref(mContext, key, null);
    }

    public static String getStringPref(Context mContext, String key, String defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getString(key, defaultValue);
    }

    public static Set<String> getStringSetPref(Context mContext, String key, Set<String> defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getStringSet(key, defaultValue);
    }

    public static Boolean getBooleanPref(Context mContext, String key, boolean defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * value is unboxed, so a null Long throws NullPointerException.
     */
    public static void putLongPref(Context mContext, String key, Long value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(key, value)
                .apply();
    }

    public static void putStringPref(Context mContext, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value)
                .apply();
    }

    public static void putStringSetPref(Context mContext, String key, Set<String> value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putStringSet(key, value).apply();
    }

    public static void putBooleanPref(Context mContext, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(key, value)
                .apply();
    }

    public static boolean isAzanNotificationEnabled() {
        // Off until something stores true under KEY_AZAN_NOTIF.
        return PrefsUtil.getBooleanPref(JCalendarApplication.inst, "KEY_AZAN_NOTIF", false);
    }

    /**
     * The stored premium flag; off unless a purchase stored it.
     */
    public static boolean isPremium() {
        return PrefsUtil.getBooleanPref(JCalendarApplication.inst, "KEY_IS_PREMIUM", false);
    }

    /**
     * The stored trial flag; off unless stored.
     */
    public static boolean isTrial() {
        return PrefsUtil.getBooleanPref(JCalendarApplication.inst, "KEY_IS_TRIAL", false);
    }

    public static boolean isWeatherEnabled() {
        return PrefsUtil.getBooleanPref(JCalendarApplication.inst, "KEY_WEATHER_ENABLED", false);
    }

    /**
     * True when both saved coordinates are present.
     */
    public static boolean hasLocation() {
        return getStringPref(JCalendarApplication.inst, "KEY_LOCATION_LAT") != null
                && getStringPref(JCalendarApplication.inst, "KEY_LOCATION_LON") != null;
    }

    /**
     * True when the resources use a grid count of 3 or the manufacturer string contains "samsung"
     * in any letter case.
     */
    public static boolean isLegacyDevice() {
        return isTabletLayout() || isSamsungDevice();
    }

    private static boolean isTabletLayout() {
        return JCalendarApplication.inst.getResources().getInteger(R.integer.grid_count) == 3;
    }

    private static boolean isSamsungDevice() {
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

}
