/*
 * Checks a server for a newer build of the app and walks the user through downloading and
 * installing it with a chain of dialogs. check builds a version URL from the app name, checkUpdate
 * fetches it asynchronously and parses it into VersionInfo, and its versionCode is then compared
 * with the installed one. A newer version leads, through an optional mobile-data warning, to a
 * download prompt; accepting it enqueues the APK with DownloadManager and registers
 * DownLoadAppReceiver, which installs the file when the matching download finishes. updateDialog
 * holds the current dialog and updateStage records the step. requestId and downloadReceiver are
 * static, so a new download replaces the previous download and its receiver across instances.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;
import com.brabevia.kmlib.kmcommon.net.KMNetUtil;
import com.brabevia.kmlib.kmcommon.view.KMAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class KMCheckUpdate {
    public static final KMLog Log = KMLog.getLog("KMCheckUpdate");


    /**
     * updateStage takes these values as literals: 1 while checking, 2 at the mobile-data prompt, 3
     * at the download prompt, 4 while downloading and 5 when no update exists.
     */
    private static final int Stage_NoUpdate = 5;
    private static final int Stage_Download = 4;
    private static final int Stage_CheckDownload = 3;
    private static final int Stage_CheckWifi = 2;
    private static final int Stage_CheckUpdate = 1;
    /**
     * The dialog for the current step; each later step dismisses it if it is showing and puts its
     * own dialog here.
     */
    private AlertDialog updateDialog;
    /**
     * Stays 0 until the first check shows its dialog.
     */
    private int updateStage = 0;
    /**
     * DownloadManager id of the latest enqueued APK, 0 before any. It is static so a later
     * instance can remove the earlier download, and so the receiver can tell its own broadcast
     * apart.
     */
    private static long requestId;
    /**
     * The one registered completion receiver, or null once it has handled its download.
     */
    private static BroadcastReceiver downloadReceiver;
    private static final String APK_EXT = ".apk";
    /**
     * Base for both the version file and the APK: with appName "app" the version is read from
     * URL_HEAD + "app_V.html" and the APK from URL_HEAD + "app.apk".
     */
    private static final String URL_HEAD = KMConfig.serverUrl("http://www.vendor.example/android/");
    private static final String URL_TAIL = "_V.html";
    private String appName;
    private VersionInfo newVersion;

    public KMCheckUpdate() {
    }

    public void check(Context context) {
        // The app name is derived from the package name through KMClass.getSimpleName.
        check(context, KMClass.getSimpleName(context.getPackageName()));
    }

    public void check(Context context, String appname) {
        // A null context or empty name returns silently, with no toast or dialog.
        if (context == null || TextUtils.isEmpty(appname)) {
            return;
        }
        // Without a network the user only gets a toast; no request or dialog is started.
        if (!KMNetUtil.isNetworkAvailable(context)) {
            KMToast.show(context, R.string.kmview_msg_not_open_network, Toast.LENGTH_LONG);
            return;
        }
        // Kept because updateApp later builds the APK URL and the download title from it.
        this.appName = appname;
        this.checkUpdate(URL_HEAD + appname + URL_TAIL, context);
    }

    private void checkUpdate(String urlStr, final Context context) {
        // The checking dialog is shown before the request, so the callbacks always find
        // updateDialog set when they dismiss or replace it.
        this.showCheckUpdateDialog(context);
        try {
            new KMHttpUtil().asyncRequest(urlStr, new KMHttpUtil.RequestListener() {
                public void onSuccess(String response) {
                    // Stored on the instance because the Wi-Fi dialog's callback and startDownload
                    // read it from the field.
                    KMCheckUpdate.this.newVersion = VersionInfo.parseVersion(response);
                    PackageInfo info = KMApplication.getPackageInfo(context);
                    if (info != null && newVersion != null && !newVersion.isEmpty()) {
                        // Only a strictly greater versionCode counts as an update; e.g. installed
                        // 12 and server 12 goes to the no-update dialog.
                        if (info.versionCode < newVersion.versionCode) {
                            // On any connection other than Wi-Fi the user must confirm before the
                            // download prompt appears.
                            if (!KMNetUtil.isWifi(context))
                                showCheckWifiDialog(context);
                            else
                                showCheckDownloadDialog(context, newVersion);
                        } else {
                            KMCheckUpdate.this.setNoUpdateStage(context);
                        }
                    } else {
                        // A null parse result (bad JSON or an all-empty object) or missing package
                        // info only closes the checking dialog.
                        KMCheckUpdate.Log.e("Failed to check update for invalid version info!");
                        updateDialog.dismiss();
                    }
                }

                @Override
                public void onProgress(long totalBytes, long curBytes) {
                }

                @Override
                public void onFailed(int errNo, String errString) {
                    // A failed request closes the dialog and shows an HTTP error toast.
                    updateDialog.dismiss();
                    KMToast.show(context, R.string.kmview_msg_error_requesthttp, Toast.LENGTH_LONG);
                }
            });
        } catch (Exception e) {
            // An exception while starting the request is only logged and leaves the checking
            // dialog as it is.
            KMCheckUpdate.Log.e("KMCheckUpdate.checkUpdate() failed for " + e.getMessage());
            e.printStackTrace();
        }

    }

    private void showCheckUpdateDialog(Context context) {
        // Stage 1 is what the later dialogs test to see whether the user closed this one before
        // the response came in.
        this.updateStage = 1;
        this.updateDialog = KMAlertDialog.show(context, context.getString(R.string.kmview_title_update), context.getString(R.string.kmview_msg_check_update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int position) {
            }
        });
        KMAlertDialog.setButtonContent(this.updateDialog, -2, context.getString(R.string.kmview_str_closeCheck));
    }

    private void showCheckWifiDialog(final Context context) {
        if (this.updateDialog != null) {
            // Skips the step when the check is still at stage 1 but its dialog is no longer
            // showing, so closing the checking dialog ends the flow; at any other stage it goes
            // on.
            if (this.updateStage != 1 || this.updateDialog.isShowing()) {
                this.updateStage = 2;
                if (this.updateDialog.isShowing()) {
                    this.updateDialog.dismiss();
                }

                // The first listener moves on to the download prompt; the second leaves the flow
                // at stage 2.
                this.updateDialog = KMAlertDialog.showYesNo(context, context.getString(R.string.kmview_title_update), context.getString(R.string.kmview_msg_check_wifi), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int position) {
                        KMCheckUpdate.this.showCheckDownloadDialog(context, KMCheckUpdate.this.newVersion);
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int position) {
                    }
                });
            }
        }
    }

    private void showCheckDownloadDialog(final Context context, VersionInfo newVersion) {
        if (this.updateDialog != null) {
            // Same rule as the Wi-Fi step: once the checking dialog is closed, no download prompt
            // appears.
            if (this.updateStage != 1 || this.updateDialog.isShowing()) {
                this.updateStage = 3;
                if (this.updateDialog.isShowing()) {
                    this.updateDialog.dismiss();
                }

                String msgView = context.getString(R.string.kmview_msg_updateInfo);

                this.updateDialog = KMAlertDialog.showOKCancel(context, context.getString(R.string.kmview_title_update), msgView, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int position) {
                        // The progress dialog replaces the prompt first; startDownload then
                        // registers the receiver and enqueues the file.
                        KMCheckUpdate.this.showDownloadDialog(context);
                        KMCheckUpdate.this.startDownload(context);
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int position) {
                    }
                });
                KMAlertDialog.setButtonContent(this.updateDialog, -1, context.getString(R.string.kmview_str_download));
            }
        }
    }

    private void showDownloadDialog(Context context) {
        // Unlike the earlier steps there is no stage-1 test, since it is reached only from the
        // download prompt's button.
        if (this.updateDialog != null) {
            this.updateStage = 4;
            if (this.updateDialog.isShowing()) {
                this.updateDialog.dismiss();
            }

            this.updateDialog = KMAlertDialog.show(context, context.getString(R.string.kmview_title_update), context.getString(R.string.kmview_msg_download), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int position) {
                }
            });
            KMAlertDialog.setButtonContent(this.updateDialog, -2, context.getString(R.string.kmview_str_downloadInBack));
        }
    }

    private void setNoUpdateStage(Context context) {
        if (this.updateDialog != null) {
            // Stage 5 replaces the checking dialog with the no-update message.
            this.updateStage = 5;
            if (this.updateDialog.isShowing()) {
                this.updateDialog.dismiss();
            }

            this.updateDialog = KMAlertDialog.show(context, context.getString(R.string.kmview_title_update), context.getString(R.string.kmview_msg_no_update), 5, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int position) {
                }
            });
        }
    }

    private void startDownload(Context context) {
        if (context != null) {
            // The receiver is registered before the download is enqueued, so the completion
            // broadcast cannot arrive before a receiver exists.
            this.registerDownloadBroadcast(context);
            this.updateApp(URL_HEAD + this.appName + APK_EXT, this.newVersion, context);
        }
    }

    /**
     * Registered on the application context so the receiver outlives the screen that started the
     * check.
     */
    private void registerDownloadBroadcast(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        intentFilter.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
        // A receiver left from an earlier download is unregistered before the new one replaces it,
        // keeping at most one registered.
        if (KMCheckUpdate.downloadReceiver != null) {
            context.getApplicationContext().unregisterReceiver(KMCheckUpdate.downloadReceiver);
        }
        KMCheckUpdate.downloadReceiver = new DownLoadAppReceiver();
        context.getApplicationContext().registerReceiver(KMCheckUpdate.downloadReceiver, intentFilter);
    }

    private boolean updateApp(String apkURL, VersionInfo versionInfo, Context context) {
        // An empty URL or missing version info returns false without enqueuing anything.
        if (apkURL != null && !apkURL.isEmpty() && versionInfo != null) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkURL));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            // Any Throwable from allowScanningByMediaScanner is ignored so the download still goes
            // ahead.
            try {
                request.allowScanningByMediaScanner();
            } catch (Throwable e) {
            }

            request.setTitle(context.getString(R.string.kmview_start_update_title, new Object[]{this.appName}));
            // The file name carries the new versionCode, e.g. com.example.app.12.apk in the public
            // Downloads folder, so each version gets its own file.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, context.getPackageName()
                    + "." + versionInfo.versionCode + ".apk");
            long id = dm.enqueue(request);
            // When the new id differs from the stored one, the earlier download is removed from
            // DownloadManager before the id is replaced, so only the latest request is tracked.
            if (id != KMCheckUpdate.requestId) {
                if (KMCheckUpdate.requestId != 0L) {
                    dm.remove(KMCheckUpdate.requestId);
                }
                KMCheckUpdate.requestId = id;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Version data read from the server's JSON; keys absent from it leave versionCode at 0 and the
     * strings null.
     */
    public static class VersionInfo {
        private static final String VERSION_CODE = "versionCode"; //版本号
        private static final String VERSION_NAME = "versionName"; //版本名
        private static final String DESCREPTION = "description"; //备注
        public int versionCode;
        public String versionName;
        public String description;

        public VersionInfo() {
        }

        /**
         * Empty means versionCode 0 and both strings null or empty; parseVersion and onSuccess
         * treat that as having no data.
         */
        public boolean isEmpty() {
            return this.versionCode == 0 && TextUtils.isEmpty(this.versionName) && TextUtils.isEmpty(this.description);
        }

        public static VersionInfo parseVersion(String source) {
            try {
                JSONObject json = new JSONObject(source);
                VersionInfo versionInfo = new VersionInfo();
                // Each key is optional, e.g. {"versionCode":13} alone gives a non-empty result.
                if (json.has(VERSION_CODE)) {
                    // A value that cannot be read as an int throws JSONException, so the whole
                    // parse returns null.
                    versionInfo.versionCode = json.getInt(VERSION_CODE);
                }

                if (json.has(VERSION_NAME)) {
                    versionInfo.versionName = json.getString(VERSION_NAME);
                }

                if (json.has(DESCREPTION)) {
                    versionInfo.description = json.getString(DESCREPTION);
                }

                // An object with none of the three keys, or only empty values, also yields null.
                return versionInfo.isEmpty() ? null : versionInfo;
            } catch (JSONException e) {
                e.printStackTrace();
                KMCheckUpdate.Log.e("Error to Parse the JsonString : " + source);
                return null;
            }
        }
    }

    private void install(Context context, Uri apkUri) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(268435456);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // Hands the downloaded file to the system with the package-archive MIME type, which opens
        // the install screen.
        context.startActivity(intent);
    }

    /**
     * An inner class, so it can dismiss the dialog of the KMCheckUpdate instance that registered
     * it.
     */
    class DownLoadAppReceiver extends BroadcastReceiver {
        DownLoadAppReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            DownloadManager dManager;
            if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // -1 is the value used when the broadcast carries no download id.
                long ID = intent.getLongExtra("extra_download_id", -1L);
                // Broadcasts for other downloads, including an earlier replaced one, are ignored.
                if (ID == KMCheckUpdate.requestId) {
                    // Only the currently registered receiver unregisters itself and clears the
                    // static field.
                    if (KMCheckUpdate.downloadReceiver == this) {
                        context.getApplicationContext().unregisterReceiver(this);
                        KMCheckUpdate.downloadReceiver = null;
                    }
                    if (KMCheckUpdate.this.updateDialog != null && KMCheckUpdate.this.updateDialog.isShowing()) {
                        KMCheckUpdate.this.updateDialog.dismiss();
                    }

                    // A null URI, e.g. for a download that failed, skips installation.
                    Uri apkUri = dManager.getUriForDownloadedFile(ID);
                    if (apkUri != null) {
                        KMCheckUpdate.this.install(context, apkUri);
                    }
                }
            }

        }
    }
}
