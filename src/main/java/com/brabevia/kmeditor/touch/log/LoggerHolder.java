/*
 * Static holder that always hands out the same DefaultLogger instance.
 */
package com.brabevia.kmeditor.touch.log;

public final class LoggerHolder {

    private static Logger logger = new DefaultLogger();

    public static Logger getLogger() {
        return logger;
    }
}
