/*
 * Holds integer constants that name string resources for the appcompat library, covering action
 * bar, menu shortcut, search view, share provider and toolbar text. Callers pass these values to
 * Android resource lookups to get the localized text, and the class itself is never instantiated.
 */
package androidx.appcompat;

/**
 * Declared final and holding only static constants, the class works as a lookup table and cannot
 * be subclassed.
 */
public final class R$string {
    /**
     * Each field is a static final int with a constant initializer, so Java copies its value into
     * any code that reads it; changing a value here alone leaves already-built callers using the
     * old number.
     */
    public static final int abc_action_bar_home_description = 2131755022;
    public static final int abc_action_bar_up_description = 2131755023;
    public static final int abc_action_menu_overflow_description = 2131755024;
    public static final int abc_action_mode_done = 2131755025;
    public static final int abc_activity_chooser_view_see_all = 2131755026;
    public static final int abc_activitychooserview_choose_application = 2131755027;
    public static final int abc_capital_off = 2131755028;
    public static final int abc_capital_on = 2131755029;
    public static final int abc_menu_alt_shortcut_label = 2131755030;
    public static final int abc_menu_ctrl_shortcut_label = 2131755031;
    public static final int abc_menu_delete_shortcut_label = 2131755032;
    public static final int abc_menu_enter_shortcut_label = 2131755033;
    public static final int abc_menu_function_shortcut_label = 2131755034;
    public static final int abc_menu_meta_shortcut_label = 2131755035;
    public static final int abc_menu_shift_shortcut_label = 2131755036;
    public static final int abc_menu_space_shortcut_label = 2131755037;
    public static final int abc_menu_sym_shortcut_label = 2131755038;
    public static final int abc_prepend_shortcut_label = 2131755039;
    public static final int abc_search_hint = 2131755040;
    public static final int abc_searchview_description_clear = 2131755041;
    public static final int abc_searchview_description_query = 2131755042;
    public static final int abc_searchview_description_search = 2131755043;
    public static final int abc_searchview_description_submit = 2131755044;
    public static final int abc_searchview_description_voice = 2131755045;
    public static final int abc_shareactionprovider_share_with = 2131755046;
    public static final int abc_shareactionprovider_share_with_application = 2131755047;
    public static final int abc_toolbar_collapse_description = 2131755048;
    /**
     * Unlike the other names, this one has no abc_ prefix, but it is read the same way.
     */
    public static final int search_menu_title = 2131755279;

    /**
     * The private constructor blocks instances, so code can only use the static fields.
     */
    private R$string() {
    }
}
