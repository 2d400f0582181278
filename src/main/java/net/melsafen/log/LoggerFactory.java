/*
 * A single factory hands out a new Logger per call; every Logger writes to android.util.Log under
 * one shared static tag and prefixes its messages with its name and a colon.
 */
package net.melsafen.log;

import android.util.Log;

/**
 * Hands out named loggers that write through android.util.Log.
 */
public class LoggerFactory {

    private static final LoggerFactory instance = new LoggerFactory();

    public static LoggerFactory getInstance() {
        return instance;
    }

    public Logger getLogger(String name) {
        return new Logger(name);
    }

    public static class Logger {

        private static String tag = "JCalendar";

        private final String name;

        Logger(String name) {
            this.name = name;
        }

        /**
         * Static, so the new tag applies to every logger, including ones already handed out.
         */
        public static void setTag(String newTag) {
            tag = newTag;
        }

        public void debug(String message) {
            // A logger named Sync logging "done" writes "Sync: done" under the current tag.
            Log.d(tag, name + ": " + message);
        }

        public void info(String message) {
            Log.i(tag, name + ": " + message);
        }

        public void warn(String message) {
            Log.w(tag, name + ": " + message);
        }

        public void error(String message) {
            Log.e(tag, name + ": " + message);
        }

        public void error(String message, Throwable t) {
            Log.e(tag, name + ": " + message, t);
        }

        public void log(String message) {
            debug(message);
        }
    }
}
