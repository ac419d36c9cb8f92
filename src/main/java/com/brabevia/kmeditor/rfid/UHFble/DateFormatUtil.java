/*
 * Formats a millisecond timestamp, or the current time, as text using a caller-supplied
 * SimpleDateFormat pattern.
 */
package com.brabevia.kmeditor.rfid.UHFble;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {

    public static String formatNow(String pattern) {
        return format(pattern, System.currentTimeMillis());
    }

    public static String format(String pattern, long millis) {
        return createFormatter(pattern).format(new Date(millis));
    }

    private static SimpleDateFormat createFormatter(String pattern) {
        // Each call builds a new formatter, so no SimpleDateFormat instance is shared between
        // callers or threads.
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        simpleDateFormat.applyPattern(pattern);
        return simpleDateFormat;
    }

}
