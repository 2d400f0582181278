/*
 * Checks what application start-up sets up and reports. The crash test clears
 * FatalExceptionHandler's static instance, installs a recording default handler and runs onCreate
 * again, so the handler that onCreate installs wraps that recorder. It then checks the saved
 * notification setting and the typeface, and checks that one thrown crash is both logged under the
 * TrackHelper tag and handed on to the recorder. Both tests read reports through lastTracked.
 */
package net.melsafen.jcalendar;

import static org.junit.Assert.*;

import net.melsafen.jcalendar.activity.AboutActivity;
import net.melsafen.jcalendar.util.FatalExceptionHandler;
import net.melsafen.jcalendar.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Application start-up and what it reports through TrackHelper. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final JCalendarApplication app = (JCalendarApplication) RuntimeEnvironment.getApplication();

    /**
     * Takes the newest log for the tag. When nothing was logged, get throws, so a missing report
     * fails the test instead of passing.
     */
    private static ShadowLog.LogItem lastTracked() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TrackHelper");
        return logs.get(logs.size() - 1);
    }

    @Test
    public void startUpLoadsSettingsAndTypefaceAndReportsCrashesBeforeHandingThemOn() throws Exception {
        // Robolectric has already run onCreate before the test body starts, so this shows that
        // start-up installed the handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof FatalExceptionHandler);

        // A device has a crash handler before the app starts, Robolectric none: one is put in
        // place and the app starts again as a new process would.
        Field instance = FatalExceptionHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object started = instance.get(null);
        Thread.UncaughtExceptionHandler jvm = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // Clearing the field and setting the recorder must both come before onCreate, so that
            // the handler onCreate installs wraps the recorder and the last assertion can see the
            // crash handed on.
            instance.set(null, null);
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            PrefsUtil.putBooleanPref(app, "prefs_show_notification_in_status_bar_key", false);
            app.onCreate();

            assertFalse(app.isShowNotificationInStatusBar());
            assertNotNull(app.getTypeface());
            Throwable crash = new IllegalStateException("خطا");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, lastTracked().throwable);
            assertEquals(List.of(crash), handedOn);
        } finally {
            // Puts back both the field and the JVM default, so later tests in the same process do
            // not inherit the recorder.
            instance.set(null, started);
            Thread.setDefaultUncaughtExceptionHandler(jvm);
        }
    }

    @Test
    public void openedScreenReportsItsTrackName() {
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertEquals("view: About", lastTracked().msg);
    }
}
