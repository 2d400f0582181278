package net.melsafen.jcalendar.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.view.WindowManager;

import net.melsafen.jcalendar.JCalendarApplication;

/**
 * Maps the theme preference to colors and activity styles. Only "default", "blue", "black",
 * "brown", "green", "orange", "red" and "violet" are known; any other name throws
 * IllegalArgumentException.
 */
public class ThemeManager {

    private Activity activity;

    public ThemeManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns one color for the named theme. The name must not be null, because equals is called
     * on it.
     */
    public static int getThemeColor(String theme) {
        if (theme.equals("default")) {
            // Each color here is also entry 4 of the same theme's array in getThemePalette, so the
            // two methods must be changed together.
            return JCalendarApplication.inst.getResources().getColor(2131099756);
        } else if (theme.equals("blue")) {
            return JCalendarApplication.inst.getResources().getColor(2131099700);
        } else if (theme.equals("black")) {
            return JCalendarApplication.inst.getResources().getColor(2131099684);
        } else if (theme.equals("brown")) {
            return JCalendarApplication.inst.getResources().getColor(2131099722);
        } else if (theme.equals("green")) {
            return JCalendarApplication.inst.getResources().getColor(2131099822);
        } else if (theme.equals("orange")) {
            return JCalendarApplication.inst.getResources().getColor(2131099929);
        } else if (theme.equals("red")) {
            return JCalendarApplication.inst.getResources().getColor(2131099954);
        } else if (theme.equals("violet")) {
            return JCalendarApplication.inst.getResources().getColor(2131099987);
        } else {
            throw new IllegalArgumentException("invalid theme: " + theme);
        }
    }

    /**
     * Does nothing below API 19. Passing the flag as both value and mask turns it on without
     * changing any other window flag.
     */
    public static void applyTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Returns a new array of eight colors for the stored theme, or for "default" when no theme is
     * stored. Every theme lists its colors in the same order, and entry 4 is the getThemeColor
     * color. An unknown stored name throws, and this message does not include the name.
     */
    public static int[] getThemePalette() {
        Application app = JCalendarApplication.inst;

        // Read through the application instance, so this works without an activity.
        String theme = PrefsUtil.getStringPref(app, PrefsUtil.appThemeKey, "default");

        if (theme.equals("default")) {
            return new int[]{
                    app.getResources().getColor(2131099767),
                    app.getResources().getColor(2131099762),
                    app.getResources().getColor(2131099760),
                    app.getResources().getColor(2131099757),
                    app.getResources().getColor(2131099756),
                    app.getResources().getColor(2131099755),
                    app.getResources().getColor(2131099761),
                    app.getResources().getColor(2131099765),
            };
        } else if (theme.equals("blue")) {
            return new int[]{
                    app.getResources().getColor(2131099711),
                    app.getResources().getColor(2131099706),
                    app.getResources().getColor(2131099704),
                    app.getResources().getColor(2131099701),
                    app.getResources().getColor(2131099700),
                    app.getResources().getColor(2131099699),
                    app.getResources().getColor(2131099705),
                    app.getResources().getColor(2131099709),
            };
        } else if (theme.equals("black")) {
            return new int[]{
                    app.getResources().getColor(2131099695),
                    app.getResources().getColor(2131099690),
                    app.getResources().getColor(2131099688),
                    app.getResources().getColor(2131099685),
                    app.getResources().getColor(2131099684),
                    app.getResources().getColor(2131099683),
                    app.getResources().getColor(2131099689),
                    app.getResources().getColor(2131099693),
            };
        } else if (theme.equals("brown")) {
            return new int[]{
                    app.getResources().getColor(2131099733),
                    app.getResources().getColor(2131099728),
                    app.getResources().getColor(2131099726),
                    app.getResources().getColor(2131099723),
                    app.getResources().getColor(2131099722),
                    app.getResources().getColor(2131099721),
                    app.getResources().getColor(2131099727),
                    app.getResources().getColor(2131099731),
            };
        } else if (theme.equals("green")) {
            return new int[]{
                    app.getResources().getColor(2131099833),
                    app.getResources().getColor(2131099828),
                    app.getResources().getColor(2131099826),
                    app.getResources().getColor(2131099823),
                    app.getResources().getColor(2131099822),
                    app.getResources().getColor(2131099821),
                    app.getResources().getColor(2131099827),
                    app.getResources().getColor(2131099831),
            };
        } else if (theme.equals("orange")) {
            return new int[]{
                    app.getResources().getColor(2131099940),
                    app.getResources().getColor(2131099935),
                    app.getResources().getColor(2131099933),
                    app.getResources().getColor(2131099930),
                    app.getResources().getColor(2131099929),
                    app.getResources().getColor(2131099928),
                    app.getResources().getColor(2131099934),
                    app.getResources().getColor(2131099938),
            };
        } else if (theme.equals("red")) {
            return new int[]{
                    app.getResources().getColor(2131099965),
                    app.getResources().getColor(2131099960),
                    app.getResources().getColor(2131099958),
                    app.getResources().getColor(2131099955),
                    app.getResources().getColor(2131099954),
                    app.getResources().getColor(2131099953),
                    app.getResources().getColor(2131099959),
                    app.getResources().getColor(2131099963),
            };
        } else if (theme.equals("violet")) {
            return new int[]{
                    app.getResources().getColor(2131099998),
                    app.getResources().getColor(2131099993),
                    app.getResources().getColor(2131099991),
                    app.getResources().getColor(2131099988),
                    app.getResources().getColor(2131099987),
                    app.getResources().getColor(2131099986),
                    app.getResources().getColor(2131099992),
                    app.getResources().getColor(2131099996),
            };
        } else {
            throw new IllegalArgumentException("invalid theme");
        }
    }

    /**
     * Sets the activity theme that matches the theme preference.
     *
     * @param isDialog selects the second style variant of the theme.
     */
    public void applyTheme(boolean isDialog) {
        String theme = PrefsUtil.getStringPref(activity, PrefsUtil.appThemeKey, "default");

        // This runs before the theme name is checked, so an unknown name still leaves the
        // translucent status flag set when the method throws.
        applyTranslucentStatus(activity);

        if (isDialog) {
            if (theme.equals("default")) {
                activity.setTheme(2131821309);
            } else if (theme.equals("blue")) {
                activity.setTheme(2131821305);
            } else if (theme.equals("black")) {
                activity.setTheme(2131821303);
            } else if (theme.equals("brown")) {
                activity.setTheme(2131821307);
            } else if (theme.equals("green")) {
                activity.setTheme(2131821311);
            } else if (theme.equals("orange")) {
                activity.setTheme(2131821313);
            } else if (theme.equals("red")) {
                activity.setTheme(2131821315);
            } else if (theme.equals("violet")) {
                activity.setTheme(2131821317);
            } else {
                throw new IllegalArgumentException("invalid theme: " + theme);
            }
        } else {
            if (theme.equals("default")) {
                activity.setTheme(2131821308);
            } else if (theme.equals("blue")) {
                activity.setTheme(2131821304);
            } else if (theme.equals("black")) {
                activity.setTheme(2131821302);
            } else if (theme.equals("brown")) {
                activity.setTheme(2131821306);
            } else if (theme.equals("green")) {
                activity.setTheme(2131821310);
            } else if (theme.equals("orange")) {
                activity.setTheme(2131821312);
            } else if (theme.equals("red")) {
                activity.setTheme(2131821314);
            } else if (theme.equals("violet")) {
                activity.setTheme(2131821316);
            } else {
                throw new IllegalArgumentException("invalid theme: " + theme);
            }
        }
    }
}
