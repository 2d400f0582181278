/*
 * Exercises the settings, theme, date converter and about screens end to end under Robolectric.
 * Results are read back from preferences, the application's settings object, started intents and
 * view state. Each test builds its activity fresh with setup() and clicks as a user would. The
 * tests rely on Save writing preferences before the next screen or broadcast is inspected.
 */
package net.melsafen.jcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jcalendar.JCalendarApplication;
import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.util.PrefsUtil;
import net.melsafen.jcalendar.util.TextFormatter;
import net.melsafen.time.PersianCalendar;
import net.melsafen.ui.DateInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void savingAToggledBoxStoresItAndReloadsTheAppSettings() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.check_highlight_occ).performClick();
        a.findViewById(R.id.btnSave).performClick();
        // Both the stored preference and the live JCalendarApplication.inst.settings are checked.
        // A save that wrote preferences without reloading the in-memory settings would fail here.
        assertTrue(PrefsUtil.getBooleanPref(app, "prefs_highlight_occasions_key", false));
        assertTrue(JCalendarApplication.inst.settings.highlightOccasions);
        // Index 1 is the second broadcast sent during this test; the test pins the widget update
        // to that position.
        assertEquals("melsafen.calendar.UPDATE_WIDGET", shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aChosenThemeIsSavedAndMainActivityRestartsInIt() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        a.findViewById(R.id.btnTheme).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewWithTag("red").performClick();
        a.findViewById(R.id.btnSave).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The restart must clear the task, so the earlier MainActivity does not survive in the
        // previous theme.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Only create() is run on the new activity; its theme is applied by then, which is all the
        // colour check needs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).create().get();
        TypedValue primary = new TypedValue();
        main.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(app.getResources().getColor(R.color.theme_item_red), primary.data);
    }

    @Test
    public void converterConvertsAKnownDateBothWays() {
        ConverterActivity a = Robolectric.buildActivity(ConverterActivity.class).setup().get();
        Calendar g = Calendar.getInstance();
        g.clear();
        g.set(2025, Calendar.MARCH, 21);
        ((DateInput) a.findViewById(R.id.converter_persian_input)).setDate(g.getTime());
        assertTrue(text(a, R.id.converter_persian_text).startsWith(TextFormatter.format("1404/01/01\n")));
        Calendar p = new PersianCalendar();
        // Five days after 21 March 2025 is 6 Farvardin 1404. Setting the Persian day of month to 1
        // brings it back to 1 Farvardin, so the Gregorian side must again read 2025/03/21, a
        // Friday.
        p.setTimeInMillis(g.getTimeInMillis() + 5 * 86400000L);
        p.set(Calendar.DAY_OF_MONTH, 1);
        ((DateInput) a.findViewById(R.id.converter_gregorian_input)).setDate(p.getTime());
        assertTrue(text(a, R.id.converter_gregorian_text).startsWith("2025/03/21\nFri"));
        // After the Persian radio is picked, only the Persian layout is shown. The Gregorian one
        // stays in the layout but is invisible rather than gone.
        a.findViewById(R.id.converter_persian_radio).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.converter_persian_layout).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.converter_gregorian_layout).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndATouchClosesIt() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(TextFormatter.format(a.getString(R.string.about_version)), text(a, R.id.about_version));
        // A single ACTION_DOWN at (0,0) is enough; no up event and no position inside a view is
        // needed.
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(a.isFinishing());
    }
}
