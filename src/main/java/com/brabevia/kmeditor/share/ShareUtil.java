/*
 * Helpers for handing files to other apps: checking whether a package is installed, and sending
 * one file through the system share chooser. shareFile wraps a path in a list for shareFiles,
 * which accepts only one file. shareFiles turns it into a content URI through FileProvider on
 * Android 7.0 and later, and guesses its MIME type from media metadata.
 */
package com.brabevia.kmeditor.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtil {
    public static boolean isAppInstalled(Context context, String packagename) {
        // A null or empty name counts as not installed, without querying the package manager.
        if (packagename == null || "".equals(packagename)) {
            return false;
        }

        try {
            // No flags, so apps removed with their data kept are not matched.
            context.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String getMimeType(String path) {
        String mimeType = "*/*";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (path != null) {
            try {
                retriever.setDataSource(path);
                mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (RuntimeException e) {
            }
        }
        // Release is attempted whether or not reading succeeded, and any failure is ignored.
        try {
            retriever.release();
        } catch (Exception e) {
        }

        return mimeType;
    }

    public static void shareFile(Context context, String path) {
        List<String> pathList = new ArrayList<String>();
        pathList.add(path);

        shareFiles(context, pathList);
    }

    public static void shareFiles(Context context, List<String> pathList) {

        // With more than one path, a toast is shown and nothing is shared. An empty list throws at
        // get(0).
        if (pathList.size() > 1){
            ToastUtil.showText("同时只能分享一个文件");
            return;
        }
        File file = new File(pathList.get(0));
        Uri fileUri; // 文件uri路径
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 这里应和FileProvider中的配置的一致
            fileUri = FileProvider.getUriForFile(context.getApplicationContext(), "com.brabevia.kmeditor.FileProvider", file);
        }
        else {
            fileUri = Uri.fromFile(file);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);

        //过滤文件格式
        intent.setType(getMimeType(file.getAbsolutePath()));
        // NEW_TASK lets the chooser start even when context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(Intent.createChooser(intent, "分享到："));
    }
}
