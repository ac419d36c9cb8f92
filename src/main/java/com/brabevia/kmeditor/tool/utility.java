/*
 * Static holders for the installed version and the server host, plus two calls that pass straight
 * through to VersionChecker.
 */
package com.brabevia.kmeditor.tool;

import android.app.Activity;
import android.content.Context;

import com.brabevia.kmeditor.update.VersionChecker;
import com.brabevia.kmlib.kmapi.KMConfig;

/**
 * 旧版界面共用的版本号、服务器地址和版本检查入口
 */
public class utility {
    // 当前安装的版本号，启动时由 KMPermissions 填入
    public static String appVersion = "";
    /**
     * The host from KMConfig, without the trailing slash that serverPath adds.
     */
    public static String serverAddr = KMConfig.KMServerHost;
    // 以 "/" 结尾，后面直接接路径
    public static String serverPath = KMConfig.KMServerHost + "/";

    /**
     * force is passed on unchanged; VersionChecker decides what it does.
     */
    public static void showVersion(Context context, boolean force) {
        VersionChecker.showVersionHistory(context, force);
    }

    public static void CheckVersion(Activity activity, boolean auto) {
        VersionChecker.checkVersionWithPermission(activity, auto);
    }
}
