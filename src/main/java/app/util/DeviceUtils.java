/*
 * Static helpers that read device and app facts from android.os.Build, the secure settings and the
 * PackageManager. init stores the application context once, and getDeviceId depends on it, so init
 * must have run before getDeviceId is called.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import app.net.http.NetworkUtil;

public class DeviceUtils {
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Hashes the ANDROID_ID setting joined with Build.SERIAL through StringUtils.md5Hex; it reads
     * appContext, which only init sets.
     */
    public static String getDeviceId() {
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serialNumber = Build.SERIAL;
        String deviceId = StringUtils.md5Hex(androidId + serialNumber);
        return deviceId;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSdkVersion() {
        int sdkInt = Build.VERSION.SDK_INT;
        return String.valueOf(sdkInt);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static Context appContext;
    public static String brand = "";

    /**
     * Only the first call takes effect; later calls return at once, even with a different context.
     */
    public static final void init(Context context) {
        if (appContext != null) {
            return;
        }
        appContext = context;
        brand = getBrand();
        // The results of these calls are discarded; only brand is kept.
        getModel();
        NetworkUtil.getNetworkDescription(context);
        getSdkVersion();
        getOsVersion();
        getVersionName(context);
        getVersionCode(context);
    }

    /**
     * Returns 0 when the package lookup throws NameNotFoundException.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getApplicationInfo().packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns "" when context is null or the package lookup throws NameNotFoundException.
     */
    public static String getVersionName(Context context) {
        String verName = "";
        try {
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getApplicationInfo().packageName, 0);
                verName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }
}
