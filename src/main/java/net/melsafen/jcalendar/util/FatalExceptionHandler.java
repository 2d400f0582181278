/*
 * Wraps the uncaught-exception handler that was the default when the singleton was created. It
 * reports each fatal throwable through TrackHelper and logs the reporting error if that call
 * itself throws. It then always passes the throwable on to the earlier handler. getInstance has to
 * run before this object is installed as the default, so that the captured handler is the earlier
 * one.
 */
package net.melsafen.jcalendar.util;

import net.melsafen.amaroidsdk.TrackHelper;
import net.melsafen.jcalendar.JCalendarApplication;

public class FatalExceptionHandler implements Thread.UncaughtExceptionHandler {

    // logger used
    private static net.melsafen.log.LoggerFactory.Logger logger = net.melsafen.log.LoggerFactory.getInstance().getLogger("FileLoggerUncaughtExHandler");

    private Thread.UncaughtExceptionHandler defaultHandler;

    private static FatalExceptionHandler instance;

    /**
     * The handler is captured once, when getInstance first constructs the object.
     */
    private FatalExceptionHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Created lazily on first call and reused afterwards, so the wrapped handler stays the one
     * captured then.
     */
    public static FatalExceptionHandler getInstance() {
        if (instance == null)
            instance = new FatalExceptionHandler();
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // Catching Throwable keeps a failure while reporting from replacing the original
            // crash.
            TrackHelper.trackFatalException(JCalendarApplication.inst, throwable);
        } catch (Throwable e) {
            logger.error("Unable to submitEventException", e);
        } finally {
            // Runs in finally, so the earlier handler sees the original throwable whether or not
            // reporting succeeded.
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

}
