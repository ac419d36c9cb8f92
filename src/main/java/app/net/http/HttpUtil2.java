package app.net.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.util.MessageLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class HttpUtil2 {

    /**
     * A null url makes this a no-op, and a null map adds no extra headers. With a callback, the
     * IOException goes to callback.onFailure; without one it is only printed. Every call builds a new OkHttpClient.
     */
    public static void httpGet(String url, Map<String, String> map, Callback callback) {
        OkHttpClient mClient = new OkHttpClient();

        if (url != null) {
            //request headers
            FormBody.Builder requestData = new FormBody.Builder();
            if (map != null) {
                for (Map.Entry<String, String> e : map.entrySet()) {
                    requestData.add(e.getKey(), e.getValue());
                }
            }
            FormBody requestHeaders = requestData.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(requestHeaders);

            //request
            Request request = requestBuilder.build();
            Call call = mClient.newCall(request);
            try {
                Response response = call.execute();
                if (callback != null) {
                    callback.onResponse(call, response);
                } else {
                    response.close();
                }
            } catch (IOException ex) {
                if (callback != null) {
                    callback.onFailure(call, ex);
                } else {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Parameters with null values are skipped, and url and file are not checked here. Unlike
     * httpGet, the callback is handed to call.enqueue rather than invoked in this method.
     */
    public static void uploadFile(String url, File file, String filename, Map<String, String> param, Callback callback) {
        OkHttpClient mClient = new OkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        if (param != null) {
            for (String key : param.keySet()) {
                String value = param.get(key);
                if (value != null) {
                    builder.addFormDataPart(key, value);
                }
            }
        }
        builder.setType(MultipartBody.FORM);
        // The part name is always "file" and the type is application/octet-stream, whatever
        // filename holds.
        builder.addFormDataPart("file", filename, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(builder.build());
        Request request = requestBuilder.build();
        Call call = mClient.newCall(request);
        call.enqueue(callback);
        MessageLog.logPlain(callback+"");
    }
}
