/*
 * Wraps a tagged Logger with printf-style methods that build the message only when its level is
 * enabled.
 */
package com.brabevia.kmlib.kmcommon.common;

import app.util.Logger;

/**
 * The kmlib names of a tagged logger (app.util.Logger): a level per tag, printf-style messages.
 */
public class KMLog {
    private final Logger logger;

    private KMLog(Logger logger) {
        this.logger = logger;
    }

    public static KMLog getLog(String tag) {
        // Builds a new wrapper on each call; the level is the one Logger holds for the tag.
        return new KMLog(Logger.getLogger(tag));
    }

    /**
     * level: 2 verbose and up, 3 debug, 4 info, 5 warn, 6 error; an existing tag keeps its level.
     */
    public static KMLog getLog(String tag, int level) {
        return new KMLog(Logger.getLogger(tag, level));
    }

    public static void initDefaultLogLevel() {
        Logger.updateLevels();
    }

    private static String format(String fmt, Object... args) {
        // Without arguments the text is logged as is, so a plain "100%" is never parsed as a
        // format.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }

    public boolean vEnabled() {
        return logger.isVerboseEnabled();
    }

    public boolean dEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean eEnabled() {
        return logger.isErrorEnabled();
    }

    public void v(String fmt, Object... args) {
        if (logger.isVerboseEnabled()) logger.verbose(format(fmt, args));
    }

    public void d(String fmt, Object... args) {
        if (logger.isDebugEnabled()) logger.debug(format(fmt, args));
    }

    public void i(String fmt, Object... args) {
        if (logger.isInfoEnabled()) logger.info(format(fmt, args));
    }

    public void w(String fmt, Object... args) {
        // No enabled check here, so the message is always formatted and any filtering is left to
        // Logger.warn.
        logger.warn(format(fmt, args));
    }

    public void e(String fmt, Object... args) {
        if (logger.isErrorEnabled()) logger.error(format(fmt, args));
    }
}
