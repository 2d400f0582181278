/*
 * Maps the theme preference name to colours and activity styles. The shared names are default,
 * blue, black, brown, green, orange, red and violet. getThemeColor gives one swatch colour for a
 * name, getThemePalette reads the stored preference and returns that theme's eight colours, and
 * applyTheme sets the matching normal or dialog style on an activity. Every method throws
 * IllegalArgumentException for a name outside the eight. Adding or renaming a theme therefore
 * needs a branch in each of the four if-chains plus the matching colour and style resources. Names
 * are compared case-sensitively, so "Blue" is rejected.
 */
package net.melsafen.jcalendar.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.view.WindowManager;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;

public class ThemeManager {

    /**
     * The activity whose theme applyTheme sets. It is fixed at construction and also serves as the
     * context for reading the preference.
     */
    private Activity activity;

    public ThemeManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Takes the name as an argument rather than reading the preference. For example, "green"
     * returns R.color.theme_item_green, the same colour as index 4 of the green palette.
     */
    public static int getThemeColor(String theme) {
        if (theme.equals("default")) {
            return JCalendarApplication.inst.getResources().getColor(R.color.theme_item_default);
        } else if (theme.equals("blue")) {
            return JCalendarApplication.inst.getResources().getColor(R.color.theme_item_blue);
        } else if (theme.equals("black")) {
            return JCalendarApplication.inst.getResources().getColor(R.color.theme_item_black);
        } else if (theme.equals("brown")) {
            return JCalendarApplication.inst.getResources().getColor(R.color.theme_item_brown);
        } else if (theme.equals("green")) {
            return JCalendarApplication.inst.getResources().getColor(R.color.theme_item_green);
        } else if (theme.equals("orange")) {
            return JCalendarApplication.inst.getResources().getColor(R.color.theme_item_orange);
        } else if (theme.equals("red")) {
            return JCalendarApplication.inst.getResources().getColor(R.color.theme_item_red);
        } else if (theme.equals("violet")) {
            return JCalendarApplication.inst.getResources().getColor(R.color.theme_item_violet);
        } else {
            // A null theme fails earlier, on the first equals call, with a NullPointerException
            // instead of this exception.
            throw new IllegalArgumentException("invalid theme: " + theme);
        }
    }

    /**
     * On versions before KitKat this does nothing. setFlags with the same value as mask turns on
     * only the translucent status bit and leaves the other window flags unchanged.
     */
    public static void applyTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Each branch returns an array of eight colours in a fixed order: 0 today, 1 selected, 2
     * holiday, 3 outside text, 4 theme item, 5 dark theme item, 6 holiday text and 7 date text.
     * Callers can only pick colours by index, so every branch must keep this order and length.
     */
    public static int[] getThemePalette() {
        Application app = JCalendarApplication.inst;

        // An unset preference falls back to "default". This is the same key and default that
        // applyTheme reads.
        String theme = PrefsUtil.getStringPref(app, PrefsUtil.appThemeKey, "default");

        if (theme.equals("default")) {
            return new int[]{
                    app.getResources().getColor(R.color.default_today),
                    app.getResources().getColor(R.color.default_selected),
                    app.getResources().getColor(R.color.default_holiday),
                    app.getResources().getColor(R.color.default_outside_text),
                    app.getResources().getColor(R.color.theme_item_default),
                    app.getResources().getColor(R.color.theme_item_dark_default),
                    app.getResources().getColor(R.color.default_holiday_text),
                    app.getResources().getColor(R.color.default_date_text),
            };
        } else if (theme.equals("blue")) {
            return new int[]{
                    app.getResources().getColor(R.color.blue_today),
                    app.getResources().getColor(R.color.blue_selected),
                    app.getResources().getColor(R.color.blue_holiday),
                    app.getResources().getColor(R.color.blue_outside_text),
                    app.getResources().getColor(R.color.theme_item_blue),
                    app.getResources().getColor(R.color.theme_item_dark_blue),
                    app.getResources().getColor(R.color.blue_holiday_text),
                    app.getResources().getColor(R.color.blue_date_text),
            };
        } else if (theme.equals("black")) {
            return new int[]{
                    app.getResources().getColor(R.color.black_today),
                    app.getResources().getColor(R.color.black_selected),
                    app.getResources().getColor(R.color.black_holiday),
                    app.getResources().getColor(R.color.black_outside_text),
                    app.getResources().getColor(R.color.theme_item_black),
                    app.getResources().getColor(R.color.theme_item_dark_black),
                    app.getResources().getColor(R.color.black_holiday_text),
                    app.getResources().getColor(R.color.black_date_text),
            };
        } else if (theme.equals("brown")) {
            return new int[]{
                    app.getResources().getColor(R.color.brown_today),
                    app.getResources().getColor(R.color.brown_selected),
                    app.getResources().getColor(R.color.brown_holiday),
                    app.getResources().getColor(R.color.brown_outside_text),
                    app.getResources().getColor(R.color.theme_item_brown),
                    app.getResources().getColor(R.color.theme_item_dark_brown),
                    app.getResources().getColor(R.color.brown_holiday_text),
                    app.getResources().getColor(R.color.brown_date_text),
            };
        } else if (theme.equals("green")) {
            return new int[]{
                    app.getResources().getColor(R.color.green_today),
                    app.getResources().getColor(R.color.green_selected),
                    app.getResources().getColor(R.color.green_holiday),
                    app.getResources().getColor(R.color.green_outside_text),
                    app.getResources().getColor(R.color.theme_item_green),
                    app.getResources().getColor(R.color.theme_item_dark_green),
                    app.getResources().getColor(R.color.green_holiday_text),
                    app.getResources().getColor(R.color.green_date_text),
            };
        } else if (theme.equals("orange")) {
            return new int[]{
                    app.getResources().getColor(R.color.orange_today),
                    app.getResources().getColor(R.color.orange_selected),
                    app.getResources().getColor(R.color.orange_holiday),
                    app.getResources().getColor(R.color.orange_outside_text),
                    app.getResources().getColor(R.color.theme_item_orange),
                    app.getResources().getColor(R.color.theme_item_dark_orange),
                    app.getResources().getColor(R.color.orange_holiday_text),
                    app.getResources().getColor(R.color.orange_date_text),
            };
        } else if (theme.equals("red")) {
            return new int[]{
                    app.getResources().getColor(R.color.red_today),
                    app.getResources().getColor(R.color.red_selected),
                    app.getResources().getColor(R.color.red_holiday),
                    app.getResources().getColor(R.color.red_outside_text),
                    app.getResources().getColor(R.color.theme_item_red),
                    app.getResources().getColor(R.color.theme_item_dark_red),
                    app.getResources().getColor(R.color.red_holiday_text),
                    app.getResources().getColor(R.color.red_date_text),
            };
        } else if (theme.equals("violet")) {
            return new int[]{
                    app.getResources().getColor(R.color.violet_today),
                    app.getResources().getColor(R.color.violet_selected),
                    app.getResources().getColor(R.color.violet_holiday),
                    app.getResources().getColor(R.color.violet_outside_text),
                    app.getResources().getColor(R.color.theme_item_violet),
                    app.getResources().getColor(R.color.theme_item_dark_violet),
                    app.getResources().getColor(R.color.violet_holiday_text),
                    app.getResources().getColor(R.color.violet_date_text),
            };
        } else {
            // A stored name outside the eight throws here. Removing a theme name would therefore
            // also require changing the stored preference values.
            throw new IllegalArgumentException("invalid theme");
        }
    }

    /**
     * Sets the activity theme that matches the theme preference.
     *
     * @param isDialog selects the second style variant of the theme.
     */
    public void applyTheme(boolean isDialog) {
        // Activity.setTheme affects views inflated after it, so this method belongs before the
        // activity sets its content view.
        String theme = PrefsUtil.getStringPref(activity, PrefsUtil.appThemeKey, "default");

        // The translucent status flag is set for both the dialog and normal variants, and before
        // the style is chosen.
        applyTranslucentStatus(activity);

        // Each theme has a Dialog style alongside its normal style, and the two chains must list
        // the same names.
        if (isDialog) {
            if (theme.equals("default")) {
                activity.setTheme(R.style.JCalendar_Default_Dialog);
            } else if (theme.equals("blue")) {
                activity.setTheme(R.style.JCalendar_Blue_Dialog);
            } else if (theme.equals("black")) {
                activity.setTheme(R.style.JCalendar_Black_Dialog);
            } else if (theme.equals("brown")) {
                activity.setTheme(R.style.JCalendar_Brown_Dialog);
            } else if (theme.equals("green")) {
                activity.setTheme(R.style.JCalendar_Green_Dialog);
            } else if (theme.equals("orange")) {
                activity.setTheme(R.style.JCalendar_Orange_Dialog);
            } else if (theme.equals("red")) {
                activity.setTheme(R.style.JCalendar_Red_Dialog);
            } else if (theme.equals("violet")) {
                activity.setTheme(R.style.JCalendar_Violet_Dialog);
            } else {
                // The dialog chain rejects unknown names the same way as the normal chain below.
                throw new IllegalArgumentException("invalid theme: " + theme);
            }
        } else {
            if (theme.equals("default")) {
                activity.setTheme(R.style.JCalendar_Default);
            } else if (theme.equals("blue")) {
                activity.setTheme(R.style.JCalendar_Blue);
            } else if (theme.equals("black")) {
                activity.setTheme(R.style.JCalendar_Black);
            } else if (theme.equals("brown")) {
                activity.setTheme(R.style.JCalendar_Brown);
            } else if (theme.equals("green")) {
                activity.setTheme(R.style.JCalendar_Green);
            } else if (theme.equals("orange")) {
                activity.setTheme(R.style.JCalendar_Orange);
            } else if (theme.equals("red")) {
                activity.setTheme(R.style.JCalendar_Red);
            } else if (theme.equals("violet")) {
                activity.setTheme(R.style.JCalendar_Violet);
            } else {
                throw new IllegalArgumentException("invalid theme: " + theme);
            }
        }
    }
}
