/*
 * Handles the end of a download started by TemplateDownloadThread. On failure it shows a toast; on
 * success it opens LabelEditActivity on the downloaded file as a new copy named after the label.
 * Both outcomes are posted to the main looper, since the loader may call back from another thread.
 */
package com.brabevia.kmeditor.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brabevia.kmeditor.ui.LabelEditActivity;

import app.net.http.ImageLoader;
import app.util.ToastUtil;

import java.io.File;

class TemplateDownloadCallback implements ImageLoader.DownloadCallback {
    /**
     * Provides the context and label name used to build the editor Intent.
     */
    final TemplateDownloadThread thread;

    TemplateDownloadCallback(TemplateDownloadThread thread) {
        this.thread = thread;
    }

    @Override
    public void onProgress(int progress) { }

    @Override
    public void onError(Exception e) {
        new Handler(Looper.getMainLooper()).post(
                () -> ToastUtil.showText("下载失败 请稍后重试!!!"));
    }

    @Override
    public void onSuccess(File file) {
        new Handler(Looper.getMainLooper()).post(
                () -> {
                    ToastUtil.showText("下载完成!!!" + file.getAbsolutePath());
                    Intent intent = new Intent(thread.context, LabelEditActivity.class);
                    intent.putExtra("from", thread.context.getClass().getName());
                    intent.putExtra("name", thread.labelName+"的拷贝");
                    intent.putExtra("xmlpath", file.getAbsolutePath());
                    intent.putExtra("action", "newcopy");
                    thread.context.startActivity(intent);
                });
    }

}
