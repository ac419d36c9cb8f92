/*
 * Static logging front end over Android's Log. Every public level method funnels into one private
 * method, which formats the text, appends any stack trace and writes under a shared tag. Debug
 * output is dropped unless it is enabled, and a second flag gates all output.
 */
package logging;

import android.util.Log;

import core.Constants;

public final class Logger {
    private static volatile boolean debugEnabled;
    private static volatile boolean loggable = true;

    public static void warn(String format, Object... args) {
        log(Log.WARN, null, format, args);
    }

    public static void info(String format, Object... args) {
        log(Log.INFO, null, format, args);
    }

    public static void error(Throwable t) {
        log(Log.ERROR, t, null);
    }

    public static void debug(String format, Object... args) {
        if (debugEnabled) {
            log(Log.DEBUG, null, format, args);
        }
    }

    /**
     * The text is formatted only when arguments are given, so a format with no args is printed as
     * it is. When a throwable is passed, a null message falls back to the throwable's own message,
     * and the stack trace is put on a new line after it.
     */
    private static void log(int priority, Throwable t, String format, Object... args) {
        if (!loggable) {
            return;
        }
        String message = format;
        if (args.length > 0) {
            message = String.format(format, args);
        }
        if (t != null) {
            if (message == null) {
                message = t.getMessage();
            }
            message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(t));
        }
        Log.println(priority, Constants.LOG_TAG, message);
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }
}
