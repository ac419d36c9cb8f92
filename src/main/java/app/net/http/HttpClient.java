/*
 * Sends POST requests, each on a new thread: url-encoded forms go through RequestTask, which calls
 * OkHttp synchronously, and multipart uploads go through UploadTask, which enqueues the call
 * asynchronously. Each public entry point first checks connectivity. When there is no network, it
 * broadcasts the NoNet ordinal and, on the callback variants, also calls onResponse. Results reach
 * a NetworkCallback: the body text goes to onData, and IO failures go to onResponse with Error.
 * The Handler variant wraps both into Messages, and RequestTask can also cache the body in
 * PrefsHelper under keys built from a tag.
 */
package app.net.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StringUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.ResponseBody;
import okhttp3.FormBody;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * 说明：
 * 1、向服务器请求数据
 */
public class HttpClient {

    /**
     * A response whose code field holds either value counts as success for CloudCallback; both
     * fields are public and mutable, so assigning them changes that check everywhere.
     */
    public static String SUCCESS_CODE = "10000";
    public static String SUCCESS_MESSAGE = "OK";


    /**
     * 表示访问网络的结果
     */
    public enum ResultCode {
        /**
         * Ordinals are used as Message.what and as the broadcast extra: Success is 0, NoNet 1 and
         * Error 2, so reordering the constants changes what receivers get.
         */
        Success, NoNet, Error
    }

    /**
     * 执行网络请求，结果通过Handler返回
     */
    public static void request(final Context context, final String url,
                               final RequestParams params, Handler handler) {
        //检测网络
        if (!NetworkUtil.isNetworkAvailable(context)) {
            // When offline, only the broadcast goes out; the handler gets no message for this
            // request.
            sendNetMessage(context, ResultCode.NoNet.ordinal());
            // 返回
            return;
        }
        // Each call starts its own thread, and the Handler constructor turns the results into
        // Messages sent to the given handler.
        new Thread(new RequestTask(url, params, handler)).start();
    }

    /**
     * 执行网络请求，结果通过回调返回
     */
    public static void requestWithCallback(final Context context, final String url, final RequestParams params, NetworkCallback networkCallback) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            // When offline, the broadcast is sent, and the callback, if present, gets NoNet
            // through onResponse, never through onData.
            sendNetMessage(context, ResultCode.NoNet.ordinal());
            // 网络有问题，直接返回给处理方
            if (networkCallback != null) networkCallback.onResponse("无网络", ResultCode.NoNet);
            return;
        }
        // The tag is null here, so the response is not cached.
        new Thread(new RequestTask(url, params, networkCallback, null)).start();
    }

    /**
     * 上传文件
     */
    public static void upload(final Context context, String url, File file, String fileName, Map<String, Object> params, NetworkCallback networkCallback) {
        //检测网络
        if (!NetworkUtil.isNetworkAvailable(context)) {
            sendNetMessage(context, ResultCode.NoNet.ordinal());
            // 返回
            if (networkCallback != null) networkCallback.onResponse("无网络", ResultCode.NoNet);
            return;
        }

        // The new thread only builds the multipart request; UploadTask then enqueues it, so the
        // listener runs on an OkHttp thread.
        new Thread(new UploadTask(url, file, fileName, params, networkCallback)).start();
    }

    /**
     * Broadcasts the int as the msg extra; with a null context nothing is sent and no error is
     * raised.
     */
    public static void sendNetMessage(Context context, int i) {
        Intent intent = new Intent("com.brabevia.kmeditor.recvnetworkmsg");
        intent.putExtra("msg", i);
        if (context != null) context.sendBroadcast(intent);
    }


    static class UploadTask implements Runnable {
        // 类成员变量
        private String url;
        private File file;
        private String fileName;
        private final Map<String, Object> params;
        private final NetworkCallback listener;

        /**
         * Maps OkHttp outcomes to the listener: a transport failure goes to onResponse with Error
         * and the exception message, while any received body goes to onData whatever the HTTP
         * status.
         */
        private Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) listener.onResponse(e.getMessage(), ResultCode.Error);

            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                if (listener != null) {
                    try {
                        // string() reads the whole body and closes it; a missing body is passed on
                        // as an empty string.
                        String data = body != null ? body.string() : "";
                        listener.onData(data);
                    } catch (IOException e) {
                        // A read failure is reported with the literal ERROR text, which is the
                        // marker NetworkCallback documents.
                        listener.onResponse("ERROR", ResultCode.Error);
                    }
                } else if (body != null) {
                    // Without a listener, the body is closed unread so its connection is released.
                    body.close();
                }
            }
        };

        // 构造方法，用来创建对象
        public UploadTask(String url, File file, String fileName, Map<String, Object> params, NetworkCallback listener) {
            this.params = params;
            this.listener = listener;

            this.url = url;
            this.file = file;
            this.fileName = fileName;
        }

        public void run() {
            Logger.logPlain("HTTP->" + url);

            // A new client is created for each upload, so it shares no connection pool with other
            // requests.
            OkHttpClient client = new OkHttpClient();

            // 组织multipart表单：参数 + 文件
            MultipartBody.Builder b = new MultipartBody.Builder();
            b.setType(MultipartBody.FORM);

            if (params != null) {
                Iterator<String> keyIt = params.keySet().iterator();
                while (keyIt.hasNext()) {
                    String key = keyIt.next();
                    Object value = params.get(key);
                    // Null values are sent as empty parts, unlike RequestTask, which drops them:
                    // {a=null} yields a part named a with empty content.
                    if (value == null) value = "";
                    b.addFormDataPart(key, value.toString());
                }
            }

            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            // The file always goes under the form field name file, with fileName as the filename
            // the server receives.
            b.addFormDataPart("file", fileName, fileBody);
            MultipartBody requestBody = b.build();

            Request.Builder requestBuilder=new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(requestBody);
            Request request= requestBuilder.build();

            // enqueue returns at once, and the outcome arrives later through callback.
            client.newCall(request).enqueue(callback);
        }
    }

    /**
     * Runs one url-encoded POST synchronously on whichever thread calls run, then reports to a
     * NetworkCallback; the class is public, so other code can run it directly.
     */
    public static class RequestTask implements Runnable {

        // 提前声明变量
        private String url;
        private final RequestParams params;
        private final NetworkCallback callback;
        /**
         * Only the Handler constructor assigns this field; the other constructor leaves it null
         * and never uses it.
         */
        private Handler handler;
        /**
         * A non-null tag turns on caching of the response body in run.
         */
        private String tag;

        public RequestTask(String url, RequestParams params, final Handler h) {
            this.url = url;
            this.params = params;
            this.handler = h;
            this.tag = null;

            // Adapts callbacks into Messages: the text goes into the bundle under res and what
            // carries the ResultCode ordinal. A success therefore arrives as 0 with the body, and
            // an IO error as 2 with the exception message.
            this.callback = new NetworkCallback() {
                @Override
                public void onResponse(String data, ResultCode rc) {
                    Bundle bundle = new Bundle();
                    Message msg = new Message();
                    bundle.putString("res", data);
                    msg.setData(bundle);
                    msg.what = rc.ordinal();
                    handler.sendMessage(msg);
                }

                @Override
                public void onData(String data) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("res", data);
                        Message msg = new Message();
                        msg.setData(bundle);
                        msg.what = ResultCode.Success.ordinal();
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Used by the callback path; passing a non-null t makes run store the body in preferences.
         */
        public RequestTask(String url, RequestParams params, NetworkCallback callback, String t) {
            this.url = url;
            this.params = params;
            this.callback = callback;
            this.tag = t;
        }

        @Override
        public void run() {
            String log = "HTTP->" + url;
            // 1 创建请求Request对象
            FormBody.Builder mformBuilder = new FormBody.Builder();
            // 1-2 添加键值对数据
            if (params != null) {
                // The log line includes params.toString(), so all the parameters appear in the
                // log.
                log += ("->" + params.toString());
                Iterator<? extends Map.Entry<String, ?>> it = params.getEntries().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ?> en = it.next();
                    String key = en.getKey();
                    Object value = en.getValue();
                    // Null values are skipped entirely: entries a=1 and b=null send only a=1.
                    if (value == null) continue;
                    mformBuilder.add(key, value.toString());
                }
            }
            Logger.logPlain(log);

            // 1-3 设置请求方式为Post
            FormBody formBody = mformBuilder.build();
            // 1-1 指定请求URL
            Request.Builder mrequestBuilder = new Request.Builder();
            mrequestBuilder.url(url);
            mrequestBuilder.post(formBody);
            Request request = mrequestBuilder.build();

            // 2 创建OkHttpClient对象
            OkHttpClient mOkHttpClient = new OkHttpClient();

            // 3 发送请求数据做网络访问
            Call call = mOkHttpClient.newCall(request);
            Response response;
            try {
                // 同步请求
                response = call.execute();
                ResponseBody body = response.body();
                // The HTTP status is not inspected; whatever body arrives is handed to onData.
                String data = body == null ? "" : body.string();
                // Cache keys are derived from the tag: the tag news writes news_TIME with the
                // current millis string and news_STR with the body. Both are committed before
                // onData runs.
                if (tag != null) {// 缓存返回结果
                    PrefsHelper helper = PrefsHelper.getInstance();
                    helper.putString2(tag + "_TIME", StringUtils.currentTimeMillisString());
                    helper.putString2(tag + "_STR", data);
                    helper.commit();
                }
                // The logged body is shortened through StringUtils.ellipsize with a limit of 100.
                Logger.logPlain("HTTP<-" + StringUtils.ellipsize(data, 100));
                if (callback != null) callback.onData(data);
            } catch (IOException e) {
                Logger.logPlain("HTTP<=" + e.getMessage());
                // Timeouts, connection errors and body read failures all land here as Error with
                // the exception message, and nothing is cached.
                if (callback != null) callback.onResponse(e.getMessage(), ResultCode.Error);
            }
        }

    }

}
