/*
 * Checks the server for a newer app version and shows local version history. checkVersion posts
 * the current version to the update endpoint. When the reply marks an update, it either broadcasts
 * the details (automatic checks) or opens AppUpdater's dialog on the main thread (manual checks).
 * checkVersionWithPermission requests storage permission before running the check. getVersionName
 * supplies the version string with a leading v, and showVersionHistory displays a bundled text
 * asset in a dialog.
 */
package com.brabevia.kmeditor.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.JsonWrapper;
import app.util.Logger;
import app.util.ToastUtil;
import app.print.progress.ConfirmDialog;
import app.permission.PermissionCallback;
import app.permission.StoragePermission;
import app.crypto.PrinterManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class VersionChecker {
    private static int latestStatus;

    private static void checkVersion(final Context context, final boolean auto) {
        RequestParams p = new RequestParams();
        final String version = getVersionName(context);
        // getVersionName always prefixes v, so it is stripped here; for example, v1.2.3 is sent as
        // 1.2.3.
        p.put("version", version.startsWith("v")? version.substring(1): version);
        p.put("type", "1");
        HttpClient.requestWithCallback(context, AppConfig.serverUrl + "/update", p, new NetworkCallback() {
            @Override
            public void onResponse(String errMsg, HttpClient.ResultCode resultCode) {
                // Failure path: a toast and a verbose log entry are its only effects.
                ToastUtil.showText("网络问题，检查版本失败");
                Logger.logVerbose("versionCheck", errMsg);
            }

            @Override
            public void onData(String info) {
                JsonWrapper jo = new JsonWrapper(info);
                // isLatest 1 leads to the up-to-date branch and 0 to the update branch; any other
                // value does nothing.
                latestStatus = jo.getInt("isLatest");
                String name = jo.getString("name");
                String size = jo.getString("size");
                String msg = jo.getString("msg");
                String url = jo.getString("url");
                if (latestStatus == 1) {
                    // Automatic checks stay silent when the app is current.
                    if (!auto)
                        ToastUtil.showText("当前版本为最新版本！！");
                } else if (latestStatus == 0) {
                    if (auto) {
                        Intent intent = new Intent();
                        // The broadcast carries the version with its v prefix, unlike the request
                        // parameter.
                        intent.putExtra("version", version);
                        intent.putExtra("name", name);
                        intent.putExtra("size", size);
                        intent.putExtra("msg", msg);
                        intent.putExtra("url", url);
                        intent.setAction("com.brabevia.kmeditor.version");
                        // Sent through the activity field of PrinterManager's instance rather than
                        // through context.
                        PrinterManager.getInstance().activity.sendBroadcast(intent);
                    } else {
                        // Posted to the main looper because the dialog inflates and shows views,
                        // which must happen on the UI thread.
                        new Handler(Looper.getMainLooper()).post(() -> AppUpdater.showUpdateDialog(context, version, name, size, msg, url));
                    }

                }
            }
        });
    }

    public static void checkVersionWithPermission(final Activity activity, final boolean auto) {
        StoragePermission.request(activity, new PermissionCallback() {
            @Override
            public void onResult(boolean success) {
                // The check runs when onResult fires; onDenied instead shows a dialog pointing to
                // the app's permission settings.
                checkVersion(activity, auto);
            }

            @Override
            public void onDenied() {
                ConfirmDialog.show("在设置-应用-e维护-权限中开启存储权限，以正常使用文件目录等功能");
            }
        });
    }

    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The result always starts with v; if the package lookup fails, it is just v.
        return "v" + versionName;
    }

    public static void showVersionHistory(Context context, boolean force) {
        try {
            // With force, history is shown only when update.txt exists in the user app directory,
            // and the file is deleted so it shows once. Without force, history always shows.
            if (force) {
                String path = AppConfig.getUserAppDir() + "/update.txt";
                File file = new File(path);
                if (!file.exists())
                    return;
                file.delete();
            }
            InputStream in = context.getAssets().open("versionhistory.txt");
            // The whole asset is read into one buffer sized by available().
            int length = in.available();

            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();
            // The asset text is decoded as GB2312.
            String res = new String(buffer, "gb2312");
            if (res.length() == 0) {
                ToastUtil.showText("未找到版本历史记录！");
                return;
            }
            final Dialog dialog = new Dialog(context, R.style.dialog);
            View view = View.inflate(context, R.layout.versionhistory, null);
            ViewUtil.setTextOfView(view, R.id.textVersion, res);

            ViewUtil.setOnClickListener(view, R.id.btnclose, v -> dialog.cancel());
            dialog.setContentView(view);
            dialog.setCancelable(true);
            // Back cancels the dialog but a touch outside does not; the close button also cancels.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(dialog1 -> {

            });
            dialog.show();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
