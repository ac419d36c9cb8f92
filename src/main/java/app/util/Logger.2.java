package app.util;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * 实现对日志进行分等级开关，可按照每一个logger进行分别设置，以及对输出做标记
 */
@SuppressLint("DefaultLocale")
public class Logger {
    /**
     * Lower levels log more. Verbose is allowed at 2 or below, up to error at 6 or below. The
     * initial 1 lets loggers created before updateLevels log everything.
     */
    private static int defaultLevel = 1;

    private static Logger head = null;

    private final String tag;

    // 当前Logger的日志级别,小于2时由updateLevels改为默认级别
    private int level;

    private Logger next = null;

    /**
     * Each logger is pushed onto the front of the list that updateLevels walks, and it is
     * registered under its upper-cased tag. Constructing a logger directly with an existing tag
     * replaces the map entry, but the old logger stays in the list.
     */
    public Logger(String tag, int level) {
        this.tag = tag;
        this.level = level;
        this.next = Logger.head;
        Logger.head = this;
        loggers.put(tag.toUpperCase(), this);
    }

    public boolean isVerboseEnabled() {
        return this.level <= 2;
    }

    public boolean isDebugEnabled() {
        return this.level <= 3;
    }

    private boolean isInfoEnabled() {
        return this.level <= 4;
    }

    private boolean isWarnEnabled() {
        return this.level <= 5;
    }

    public boolean isErrorEnabled() {
        return this.level <= 6;
    }


    public void debug(String message) {
        if (isDebugEnabled()) {
            MessageLog.logDebug(this.tag, message);
        }
    }

    public void error(String message) {
        if (isErrorEnabled()) {
            MessageLog.logErrorTagged(this.tag, message);
        }
    }

    public void errorFormatted(String format, Object... args) {
        if (isErrorEnabled()) MessageLog.logErrorTagged(this.tag, String.format(format, args));
    }


    public void info(String message) {
        if (isInfoEnabled()) {
            MessageLog.logInfo(this.tag, message);
        }
    }


    public void verbose(String message) {
        if (isVerboseEnabled()) {
            MessageLog.logVerbose(this.tag, message);
        }
    }

    public void verboseFormatted(String format, Object... args) {
        if (isVerboseEnabled()) MessageLog.logVerbose(this.tag, String.format(format, args));
    }

    public void warnFormatted(String format, Object... args) {
        if (isWarnEnabled()) MessageLog.logWarning(this.tag, String.format(format, args));
    }


    // Logger设置
    private static Map<String, Logger> loggers = new HashMap<>();

    public static Logger getLogger(String tag) {
        return getLogger(tag, defaultLevel);
    }

    /**
     * Lookup ignores case. An existing logger is returned with its current level, so level only
     * applies to a newly created logger.
     */
    public static Logger getLogger(String tag, int level) {
        String name = tag.toUpperCase();
        return loggers.containsKey(name) ? loggers.get(name) : new Logger(tag, level);
    }

    /**
     * Sets the default to 2 for develop builds and 4 otherwise, then applies it to every logger
     * still below 2. Loggers already at 2 or above keep their level, so repeated calls do not
     * reset them.
     */
    static void updateLevels() {
        defaultLevel = AppContext.isDevelopBuild() ? 2 : 4;
        int defLevel = defaultLevel;
        Logger logger = head;
        while (null != logger) {
            if (logger.level < 2) {
                // 更新为新的默认级别
                logger.level = defLevel;
            }
            logger = logger.next;
        }
    }
}
