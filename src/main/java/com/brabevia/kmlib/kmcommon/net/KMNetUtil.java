/*
 * Gives kmlib callers their own names for NetworkUtil's connectivity checks.
 */
package com.brabevia.kmlib.kmcommon.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.net.http.NetworkUtil;

/**
 * The kmlib names of app.net.http.NetworkUtil.
 */
public class KMNetUtil extends NetworkUtil {

    public static boolean isNetAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifi(Context context) {
        // getActiveNetworkInfo returns null with no active network, which gives false, as do
        // mobile or ethernet connections.
        NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
