package app.util;

import com.brabevia.kmlib.kmcommon.common.KMTime;

/**
 * The newer names of KMTime (day-of-month change check for the daily log files).
 */
public class DateUtil2 extends KMTime {

    public static boolean isDayChanged(int lastDay) {
        return hasChangeDay(lastDay);
    }

    public static int dayOfMonth() {
        return getDay();
    }
}
