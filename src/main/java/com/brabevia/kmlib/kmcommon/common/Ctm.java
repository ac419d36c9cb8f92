package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.util.DeviceUtils;

/**
 * The kmlib names of app.util.DeviceUtils (init first), plus the phone and Wi-Fi identifiers.
 * Android 10 and later refuse IMSI and IMEI to ordinary apps ("" then) and report a fixed Wi-Fi
 * MAC; getIccid gives the app-visible device id, as the newer login code sends.
 */
@SuppressLint({"HardwareIds", "MissingPermission"})
public class Ctm extends DeviceUtils {
    public static final String MODEL = Build.MODEL;
    public static final String SDK_RELEASE = Build.VERSION.RELEASE;
    public static final String SYSTEM_VERSION_NAME = getVersionName(KMApplication.getContext());

    public static String getSDKLevel() {
        return getSdkVersion();
    }

    public static String getIccid() {
        return getDeviceId();
    }

    public static String geticcid() {
        return getDeviceId();
    }

    public static String getimsi() {
        return telephony(true);
    }

    public static String getimei() {
        return telephony(false);
    }

    private static String telephony(boolean imsi) {
        try {
            TelephonyManager tm = (TelephonyManager) KMApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String v = imsi ? tm.getSubscriberId() : tm.getImei();
            return v == null ? "" : v;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getLocalMacAddress() {
        WifiManager wm = (WifiManager) KMApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getMacAddress();
    }
}
