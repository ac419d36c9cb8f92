/*
 * Thin wrapper that sends ImageLoader.downloadFile's success, error and progress callbacks to an
 * OnDownloadListener under its own method names.
 */
package com.brabevia.okhttp;

import java.io.File;

import app.net.http.ImageLoader;

/**
 * Downloads a file into a folder (ImageLoader.downloadFile); the listener runs on OkHttp's thread.
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    /**
     * Lazily creates one shared instance on the first call and returns the same one after that.
     */
    public static DownloadUtil get() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * The listener must be non-null, because each forwarded callback calls it directly.
     */
    public void download(String url, String dir, String fileName, final OnDownloadListener listener) {
        ImageLoader.getInstance().downloadFile(url, dir, fileName, new ImageLoader.DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                listener.onDownloadSuccess(file);
            }

            @Override
            public void onError(Exception e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onProgress(int progress) {
                // The progress value is passed through unchanged from ImageLoader.
                listener.onDownloading(progress);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
