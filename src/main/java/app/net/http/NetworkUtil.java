/*
 * Answers connectivity questions through the ConnectivityManager taken from the passed Context.
 * Two kinds of check exist: isNetworkAvailable, isNetworkConnected and getNetworkDescription look
 * only at the active network, while getConnectedNetworkInfo and hasConnectedNetwork scan the whole
 * list the manager returns. The methods share no state and may be called in any order. Failures
 * become null, false or the default description; isNetworkAvailable instead guards against a null
 * context and a null manager explicitly.
 */
package app.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.Logger;
import app.util.MessageLog;

public class NetworkUtil
{
    static
    {
        Logger.getLogger("KMNetUtil");
    }

    /**
     * 获取设备当前网络连接信息。
     *
     * @param context 上下文
     */
    public static NetworkInfo getConnectedNetworkInfo(Context context)
    {
        // Stays null unless a CONNECTED entry is found; a null context or any thrown exception is
        // logged and also yields null.
        NetworkInfo ret = null;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager)context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
            {
                return null;
            }
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null)
            {
                for (int i = 0; i < networkInfos.length; i++)
                {
                    NetworkInfo state = networkInfos[i];
                    // Takes the first CONNECTED entry in the manager's order and stops, so with
                    // several connected networks only that one is returned.
                    if (state.getState() != NetworkInfo.State.CONNECTED)
                    {
                        continue;
                    }
                    else
                    {
                        ret = state;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            MessageLog.printError(e);
        }
        return ret;
    }

    public static String getNetworkDescription(Context context)
    {
        // Returned unchanged when there is no active, available network, or when any exception,
        // such as one from a null context, is swallowed below.
        String ret = "未连接任何网络";
        try
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isAvailable())
            {
                // The type name followed by " - " and the extra info, or the type name alone when
                // the extra info is null.
                ret = ni.getTypeName() + (ni.getExtraInfo() == null ?
                        "" : " - " + ni.getExtraInfo());

            }
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        if (context == null)
        {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
        {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable())
        {
            return true;
        }
        return false;
    }

    /**
     * 网络是否已连接
     * @param context 上下文
     */
    public static boolean isNetworkConnected(Context context)
    {
        boolean ret = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Requires the active network to be connected, a stricter test than isAvailable in
            // isNetworkAvailable; any exception leaves the result false.
            if (ni != null && ni.isConnected())
            {
                ret = true;
            }
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * 设备当前网络是否已有连接
     * @param context 上下文
     */
    public static boolean hasConnectedNetwork(Context context)
    {
        // Unlike isNetworkConnected, this is true when any listed network is connected, even one
        // that is not the active network.
        NetworkInfo networkInfo = getConnectedNetworkInfo(context);
        return networkInfo != null;
    }
}
