/*
 * Downloads a template on its own thread. run asks ImageLoader to save the URL as "__tmp.xlsd" in
 * the app temp directory, and passes itself to a TemplateDownloadCallback, which reads these
 * fields when the download ends.
 */
package com.brabevia.kmeditor.cloud;

import android.content.Context;

import com.brabevia.kmeditor.AppConfig;

import app.net.http.ImageLoader;

class TemplateDownloadThread extends Thread {

    final String url;
    /**
     * Used by the callback to start the editor, so it must be able to start an activity.
     */
    final Context context;
    final String labelName;
    
    TemplateDownloadThread(String url, Context context, String labelName) {
        this.url = url;
        this.context = context;
        this.labelName = labelName;
    }

    @Override
    public void run() {
        ImageLoader.getInstance().downloadFile(url,
                AppConfig.getTempDir(),
                "__tmp.xlsd", new TemplateDownloadCallback(this));
    }
}
