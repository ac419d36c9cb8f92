/*
 * Keeps the device's latest position in static fields shared by all callers, fed by a one-off read
 * of the last known fix and by a listener registered for periodic updates. init must run first: it
 * obtains the LocationManager, builds the listener and seeds the fields through getCurrLocation.
 * startMonitor then attaches the listener to the network and GPS providers, and stop or
 * stopMonitor detaches it. The other methods format these values, parse "x_y" or "x,y" strings and
 * compute great-circle distances in metres.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.text.DecimalFormat;

public class Clocation {
    static final String Tag = "loc";
    private static LocationManager m_locmng;
    private static double m_latitude; // 纬度
    private static double m_longitude; // 经度
    private static double m_altitude; // 海拔
    private static double m_speed;
    private static String m_gps_time = "";
    /**
     * Starts at 0, the value of LocationProvider.OUT_OF_SERVICE, so an out-of-service report that
     * arrives first is not logged.
     */
    private static int laststatus;
    private static LocationListener m_locListener;

    /**
     * Unlike stopMonitor, this also drops the listener, so listening again takes a new init to
     * build one.
     */
    public static void stop() {
        if (m_locmng != null && m_locListener != null) {
            m_locmng.removeUpdates(m_locListener);
            m_locListener = null;
        }
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        m_locmng = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (m_locmng == null) {
            KMToast.show("系统无定位服务");
            return;
        }
        m_locListener = new LocationListener() {
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only changes of status are logged; a repeat of the last status is skipped.
                if(status == laststatus) {
                    return;
                }
                laststatus = status;
                switch (status) {
                    case LocationProvider.AVAILABLE:
                        provider += "可见";
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        provider += "不在服务区";
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        provider += "暂停服务";
                        break;
                    default:
                        break;
                }
                Clog.V(Tag, provider);
            }

            public void onProviderEnabled(String provider) {
                Clog.V(Tag, provider + "已启动");
            }

            public void onProviderDisabled(String provider) {
                Clog.V(Tag, provider + "定位未打开");
            }

            @Override
            public void onLocationChanged(Location location) {
                // Overwrites the shared fields on each fix; unlike getCurrLocation it also records
                // the fix time as text.
                if (null != location) {
                    m_latitude = location.getLatitude();
                    m_longitude = location.getLongitude();
                    m_altitude = location.getAltitude();
                    m_speed = location.getSpeed();
                    m_gps_time = KMString.getNormalTime(location.getTime());
                    Clog.V(Tag, KMString.formatDouble2(m_longitude) + ":" + KMString.formatDouble2(m_latitude) + ":" + KMString.formatDouble2(m_altitude)+ ":" + m_speed+":" + m_gps_time);
                }
            }
        };

        getCurrLocation();
    }

    public static void startMonitor() {
        if (m_locmng == null) {
            return;
        }
        try {
            //不要频繁获取位置信息，位置变化200m且间隔60秒后再获取一次
            m_locmng.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 200, m_locListener);
            // Both providers feed the same listener, so whichever reports last sets the shared
            // fields.
            m_locmng.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 200, m_locListener);
        } catch (SecurityException ex) {
            String msg = "GPS 无法启动" + ex.getMessage();
            Clog.V(Tag, msg);
            KMToast.show(msg, 1);
            return;
        }
    }

    /**
     * Keeps m_locListener, so startMonitor can register the same listener again.
     */
    public static void stopMonitor() {
        if (m_locmng != null) {
            m_locmng.removeUpdates(m_locListener);
        }
    }

    /**
     * Needs m_locmng set by init. The GPS last-known fix is preferred when that provider is
     * enabled, with the network one as fallback; if both are null the previous values stay, which
     * start as 0.0.
     */
    public static void getCurrLocation( ) {
        Location location=null;
        try {
            // 其中"gps"表示GPS定位
            if (m_locmng.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = m_locmng.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location==null) {
                location = m_locmng.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        catch (SecurityException ex){
            Clog.v(ex.getMessage());
            return;
        }
        if (null != location) {
            m_latitude = location.getLatitude();
            m_longitude = location.getLongitude();
            m_altitude = location.getAltitude();
            m_speed = location.getSpeed();
        }
    }

    public static double getLatitude() {
        return m_latitude;
    }

    public static double getlongitude() {
        return m_longitude;
    }

    public static double getaltitude() {
        return m_altitude;
    }

    public static double getspeed() {
        return m_speed;
    }

    // 经度_纬度_海拔
    public static String getxyz() {
        // "####.0000" always prints four decimals, rounded half-even, with no leading zero:
        // 116.39751 becomes "116.3975" and 0.5 becomes ".5000". The decimal separator follows the
        // default locale.
        DecimalFormat df = new DecimalFormat("####.0000");
        return df.format(m_longitude) + "_" + df.format(m_latitude) + "_" + df.format(m_altitude);
    }

    public static String getlongxyz() {
        // Uses full double precision through string concatenation, e.g. "116.39751_39.9_0.0".
        return "" + m_longitude + "_" + m_latitude + "_" + m_altitude;
    }

    public static String getxyz(double x, double y, double z) {
        DecimalFormat df = new DecimalFormat("####.0000");
        return df.format(x) + "_" + df.format(y) + "_" + df.format(z);
    }

    /**
     * An underscore anywhere selects "_" as the separator, otherwise ","; for "116.4_39.9_50" this
     * returns 116.4. A missing or non-numeric first field yields 0.
     */
    public static double getX(String et) {
        String[] absoluteDevi;
        if (et.contains("_")) {
            absoluteDevi = et.split("_");
        } else {
            absoluteDevi = et.split(",");
        }
        double lon = 0;
        try {
            lon = Double.parseDouble(absoluteDevi[0]);
        } catch (Exception e) {

        }
        return lon;
    }

    /**
     * Same parsing as getX but reads the second field; "116.4" alone has none, so the index error
     * is caught and 0 is returned.
     */
    public static double getY(String et) {
        String[] absoluteDevi;
        if (et.contains("_")) {
            absoluteDevi = et.split("_");
        } else {
            absoluteDevi = et.split(",");
        }
        double lat = 0;
        try {
            lat = Double.parseDouble(absoluteDevi[1]);
        } catch (Exception e) {

        }
        return lat;
    }

    public static double getDistance( Location from,  Location to) {
        double longitude1 = from.getLongitude();
        double latitude1 = from.getLatitude();

        double longitude2 = to.getLongitude();
        double latitude2 = to.getLatitude();
        return getDistance(longitude1, latitude1, longitude2, latitude2);
    }

    /**
     * Spherical law of cosines on a sphere of radius 6371 km, result in metres. Clamping the
     * cosine to [-1, 1] keeps rounding error from making Math.acos return NaN for identical or
     * opposite points. Example: (0,0) to (1,0) gives acos(cos 0.017453) = 0.017453 rad, times
     * 6371000 ≈ 111195 m.
     */
    public static double getDistance( double longitude1, double latitude1, double longitude2, double latitude2) {
        // 经纬度（角度）转弧度。弧度用作参数，以调用Math.cos和Math.sin
        double radiansAX = longitude1 * 0.017453292519943295; // A经弧度
        double radiansAY = latitude1 * 0.017453292519943295; // A纬弧度
        double radiansBX = longitude2 * 0.017453292519943295; // B经弧度
        double radiansBY = latitude2 * 0.017453292519943295; // B纬弧度

        // 公式中“cosβ1cosβ2cos（α1-α2）+sinβ1sinβ2”的部分，得到∠AOB的cos值
        double cos = Math.cos(radiansAY) * Math.cos(radiansBY) * Math.cos(radiansAX - radiansBX)
                + Math.sin(radiansAY) * Math.sin(radiansBY);
        double acos = Math.acos(Math.min(1.0, Math.max(-1.0, cos))); // 反余弦值
        return acos * 6371.0 * 1000; // 最终结果
    }
}
