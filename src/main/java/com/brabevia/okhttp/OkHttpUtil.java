package com.brabevia.okhttp;

import java.io.File;
import java.util.Map;

import app.net.http.HttpUtil2;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Form POST and file upload; the callback runs on OkHttp's thread.
 */
public class OkHttpUtil extends HttpUtil2 {

    public static void post(String url, Callback callback) {
        post(url, null, callback);
    }

    public static void post(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    form.add(e.getKey(), e.getValue());
                }
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        new OkHttpClient().newCall(request).enqueue(callback);
    }

    // The file goes in the part "file" with type as its file name.
    public static void postFiles(String url, File file, String type, Map<String, String> params, Callback callback) {
        uploadFile(url, file, type, params, callback);
    }
}
