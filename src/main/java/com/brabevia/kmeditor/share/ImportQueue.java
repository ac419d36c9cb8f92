/*
 * Holds process-wide import state in static fields: the selected import type and a list of pending
 * file paths, plus a URL download helper that feeds that list. Dialogs fill the list, replacing it
 * with a single path in single-select mode, and other code reads it through peekFirstPending,
 * hasPending and getPendingFiles. The list is created lazily, so getPendingFiles returns null
 * until something has been added or cleared.
 */
package com.brabevia.kmeditor.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;

import app.net.http.HttpUtil;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ImportQueue {

    /**
     * Null until the first addPendingFile or clearPending call.
     */
    private static ArrayList<String> pendingFiles;
    /**
     * Written by ImportDialog.show and shared by every reader until the next show.
     */
    public static ImportType importType;

    public enum ImportType {ASUNKNOWN, ASLABELFILE, ASDATAFILE, ASAPPFILE, ASTEXTCONTENT, ASELEMENT, INTODATABASE};

    /**
     * Downloads url into the temp directory under a random name. On success, it either makes the
     * result the only pending file or opens the preview with the "data", "istmp" and "url" extras.
     */
    public static void downloadFile(Context context, Dialog dialog, boolean singleSelect, String url) {
        // 获取文件后缀名，默认.xls
        String path = Uri.parse(url).getPath();
        if (path == null) path = "";
        // Comparing against the last slash ignores dots in directory names: for "/v1.2/data", the
        // dot is at 3 and the slash at 5, so ".xls" is used.
        int pos = path.lastIndexOf(".");
        // The extension comes from the last dot in the final segment of the URL path, defaulting to ".xls". For example
        // "a/b.csv" gives "<uuid>.csv".
        String ext = pos > path.lastIndexOf("/") ? path.substring(pos) : ".xls";
        String fname = StringUtils.randomUuid() + ext;
        // Built from the same directory and name as the request, and passed on after success.
        String targetpath = AppConfig.getTempDir() + fname;

        HttpUtil httpUtil = new HttpUtil();
        // 下载到临时目录
        httpUtil.downloadFile(url, AppConfig.getTempDir(), fname, new HttpUtil.DownloadCallback() {
            @Override
            public void onProgress(long totalSize, long downloadSize) {

            }

            @Override
            public void onSuccess(String filePath) {
                ToastUtil.showTextDuration("下载完成", 1);
                if (singleSelect){
                    clearPending();
                    addPendingFile(targetpath);
                }  else {
                    Intent intent = new Intent(Intent.ACTION_CALL); // 启动界面
                    intent.setClass(context, KMFileImportPreviewActivity.class);
                    intent.putExtra("data", targetpath);
                    intent.putExtra("istmp", true);
                    intent.putExtra("url", url);
                    context.startActivity(intent);
                }

                // The dialog is dismissed on success. On error it stays visible.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage) {

                // Errors leave the pending list untouched and the dialog open.
                ToastUtil.showText(StringUtils.getResourceString(context, R.string.data_down_fail) + ":" + errorMessage);
            }
        });
    }
    public static void addPendingFile(String pathname) {
        if (pendingFiles == null) {
            pendingFiles = new ArrayList<>();
        }

        pendingFiles.add(pathname);
    }

    public static void clearPending() {
        // Assigns a new empty list rather than clearing the old one, so a list returned earlier by
        // getPendingFiles keeps its entries.
        pendingFiles = new ArrayList<>();
    }

    public static List<String> getPendingFiles() {
        // Returns the live list, which may be null. Changes made by the caller change the queue
        // itself.
        return pendingFiles;
    }

    /**
     * Returns null when the list is empty or has never been created.
     */
    public static String peekFirstPending() {
        if ((pendingFiles != null) && (pendingFiles.size() > 0)) {
            return pendingFiles.get(0);
        }
        return null;
    }

    public static boolean hasPending() {
        if ((pendingFiles != null) && (pendingFiles.size() > 0)) {
            return true;
        }

        return false;
    }
}
