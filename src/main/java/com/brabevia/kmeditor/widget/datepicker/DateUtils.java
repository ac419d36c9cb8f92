/*
 * Converts between millisecond values and "yyyy-MM-dd" text, with " HH:mm" added when showTime is
 * true, using the default time zone.
 */
package com.brabevia.kmeditor.widget.datepicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期与毫秒数互转,格式 yyyy-MM-dd 或 yyyy-MM-dd HH:mm
 */
public class DateUtils {
    private static SimpleDateFormat format(boolean showTime) {
        // Creates a new formatter on every call, so no formatter is shared across threads.
        return new SimpleDateFormat(showTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.CHINA);
    }

    // 无法解析时返回 0
    public static long parseDateMillis(String date, boolean showTime) {
        try {
            // parse reads from the start of the text and may ignore trailing characters.
            return format(showTime).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String formatDate(long timestamp, boolean showTime) {
        return format(showTime).format(new Date(timestamp));
    }
}
