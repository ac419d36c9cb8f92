/*
 * Offers an app update and installs it. showUpdateDialog shows the versions, size and message with
 * confirm and cancel buttons. Confirming starts ApkDownloadTask, which downloads the APK to a
 * fixed file in the misc directory under a wake lock and a progress dialog, then passes that file
 * to the package installer through installApk. The progress dialog lives in a static field shared
 * by the dialog's cancel wiring and the task's callbacks. A download error appears as a toast
 * instead of an install.
 */
package com.brabevia.kmeditor.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdater {
    /**
     * Created in ApkDownloadTask.onPreExecute and used by onProgressUpdate, onPostExecute and the
     * cancel listener set in showUpdateDialog.
     */
    private static ProgressDialog progressDialog;
    private static Button okButton;
    private static Button cancelButton;

    public static void installApk(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the install screen start from any Context, not only an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Logger.logPlain("安装应用：" + file.getAbsolutePath());
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.brabevia.kmeditor.FileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static void showUpdateDialog(final Context context, String curVersion, String newVersion, String apkSize,
                                        String updateMsg, final String downloadUrl) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        View dialogView = View.inflate(context, R.layout.dialog_versionupdate, null);

        ViewUtil.setTextOfView2(dialogView, R.id.tv_curversion, "当前版本:" + curVersion);
        ViewUtil.setTextOfView2(dialogView, R.id.tv_newversion, "最新版本:" + newVersion);
        ViewUtil.setTextOfView2(dialogView, R.id.tv_size, "文件大小：" + apkSize + "兆");
        ViewUtil.setTextOfView2(dialogView, R.id.tv_msg, updateMsg);
        okButton = dialogView.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mkdir creates only the last path level, so the parent of the misc directory must
                // already exist.
                File file = new File(AppConfig.getMiscDir());
                if (!file.exists()) {
                    file.mkdir();
                }

                final ApkDownloadTask task = new ApkDownloadTask(context);
                // execute() runs onPreExecute on this thread before it returns, so progressDialog
                // is already set when the next line adds the cancel listener.
                task.execute(downloadUrl);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Passing true interrupts the worker; doInBackground also checks
                        // isCancelled() between reads.
                        task.cancel(true);
                    }
                });

                dialog.dismiss();
            }
        });

        cancelButton = dialogView.findViewById(R.id.no);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setView(dialogView);
        // The dialog is not cancelable, so it closes only through its two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The result is null on success and an error text otherwise; onPostExecute installs only when
     * it gets null.
     */
    public static class ApkDownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock wakeLock;

        public ApkDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL passed to execute is used.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                // The same path is rebuilt in onPostExecute for the install, so both must stay
                // identical.
                output = new FileOutputStream(AppConfig.getMiscDir() + "KM.apk");
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Checked after each read of up to 4096 bytes. A cancelled task returns null,
                    // but onCancelled receives it rather than onPostExecute, so no install
                    // follows.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // total is long so total * 100 cannot overflow; for example, 2048 of 4096
                    // bytes reports 50. A length of -1 or 0 skips progress entirely.
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, such as a malformed URL or an I/O error, becomes the toast text.
                return e.toString();
            } finally {
                // Closing runs on every path, including the early returns, and close errors are
                // ignored.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running so the download continues with the screen
            // off. It is released in onPostExecute or onCancelled.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ApkDownloadTask.class.getName());
            wakeLock.acquire();

            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setTitle("正在下载");
            progressDialog.setMessage("请稍后...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The bar starts at 0 and becomes a determinate 0 to 100 bar on the first update; with
            // an unknown length no update arrives.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100); // 设置进度条最大为100
            progressDialog.setProgress(progress[0]); // 设置进度条的值 0-100
        }

        @Override
        protected void onPostExecute(String result) {
            // The wake lock acquired in onPreExecute is released before the result is handled.
            wakeLock.release();
            progressDialog.dismiss();
            if (result != null)
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            else {// 安装应用
                installApk(new File(AppConfig.getMiscDir() + "KM.apk"), context);
            }
        }

        @Override
        protected void onCancelled(String result) {
            // Checked before release, since releasing a wake lock that is not held throws.
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        }
    }
}
