/*
 * An immutable value that holds one log call's priority, tag, message and optional throwable. The
 * SQLite log helper reads it to write a row and uses getLevelName to store the priority as text.
 */
package cz.bellano.android.app.ecko.util;

import android.util.Log;

/**
 * One entry of the app's log.
 */
public class LogEntryModel {
    private final int priority;
    private final String tag;
    private final String message;
    /**
     * May be null when no exception was logged, and the helper then leaves that column empty.
     */
    private final Throwable throwable;

    public LogEntryModel(int priority, String tag, String message, Throwable throwable) {
        this.priority = priority;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * Maps the six android.util.Log priority constants to their names. Any other number falls back
     * to its decimal text, so a priority of 0 is stored as "0".
     */
    public static String getLevelName(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            default:
                return String.valueOf(priority);
        }
    }

    public int getPriority() {
        return priority;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
