package app.util;

import android.app.Activity;

import com.brabevia.kmlib.kmcommon.common.Clocation;

/**
 * The newer names of Clocation: network and GPS position for the label's location fields.
 */
public class LocationHelper extends Clocation {

    public static void start(Activity activity) {
        init(activity);
    }

    public static void requestUpdates() {
        startMonitor();
    }

    public static double getLongitude() {
        return getlongitude();
    }

    public static double getAltitude() {
        return getaltitude();
    }

    /** longitude_latitude_altitude, four decimals each */
    public static String getLocationString() {
        return getxyz();
    }
}
