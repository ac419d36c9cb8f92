/*
 * Runnable that uploads one file plus form fields as a multipart POST. run() only builds the
 * request and enqueues it with OkHttp, so it returns at once. myok3callback later delivers the
 * result on an OkHttp thread. Results go either to the supplied AsyncHttpCallback or to
 * def_callback, which forwards them to the Handler as a Message with the text under "res" and the
 * status in what. A body read successfully is reported with 1. A transport failure or a failed
 * body read is reported with 0.
 */
package com.brabevia.kmeditor.tool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class MyRunnablePostFile implements Runnable {
    private final Map<String, Object> m_map;
    private File m_file;
    private String m_filename;
    private final Context m_ctx;
    private Handler m_handler;
    private final AsyncHttpCallback m_callBack;
    private String m_Url;

    public MyRunnablePostFile(Context ctx, String url,File file ,String filename,Map<String, Object> map, AsyncHttpCallback callback) {
        m_map = map;
        m_ctx = ctx;
        m_callBack = callback;
        m_Url = url;
        m_file = file;
        m_filename=   filename;

    }

    /**
     * The initializer runs before the constructor body assigns m_handler, so the handler is looked
     * up only when a result arrives. Send errors are printed and swallowed.
     */
    private AsyncHttpCallback def_callback = new AsyncHttpCallback() {
        @Override
        public void back(String msg, int err) {
            Message message = null;
            try {
                Bundle msgData = new Bundle();
                msgData.putString("res", msg);
                message = new Message();
                message.setData(msgData);
                message.what = err;
                m_handler.sendMessage(message);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public MyRunnablePostFile(Context ctx, String url,File file ,String filename,Map<String, Object> map, Handler handler) {
        m_map = map;
        m_ctx = ctx;
        m_callBack = def_callback;
        m_Url = url;
        m_handler = handler;
        m_file = file;
        m_filename=   filename;

    }

    @Override
    public void run() {
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        if (m_map != null)
        {
            for (String key : m_map.keySet())
            {
                m_map.get(key);
                // Each map value must be non-null, since its toString becomes the part's value.
                builder.addFormDataPart(key, m_map.get(key).toString());
            }
        }
        builder.setType(MultipartBody.FORM);
        final MediaType fileType = MediaType.parse("application/octet-stream");
        // The file is read when OkHttp writes the request body, not here, so it must still exist
        // after run() returns.
        builder.addFormDataPart("file", m_filename,RequestBody.create(fileType, m_file));
        Request request = new Request.Builder()
                .url(m_Url)
                .post(builder.build())
                .build();
        Call call = client.newCall(request);
        // The request runs asynchronously, and myok3callback receives the outcome on an OkHttp
        // thread.
        call.enqueue(myok3callback);
    }

    private Callback myok3callback= new Callback()
    {
        @Override
        public void onFailure(Call call, IOException e)
        {
            // A callback constructor given a null callback leaves m_callBack null, and results are
            // then dropped silently.
            if (m_callBack != null)
            {
                m_callBack.back( e.getMessage(), 0);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException
        {
            if (m_callBack != null)
            {
                try
                {
                    m_callBack.back( response.body().string(), 1);
                } catch (IOException e) {
                    // A failure while reading the body is reported as the literal text "ERROR"
                    // with 0, not with the exception message.
                    m_callBack.back( "ERROR", 0);
                }
            }
        }
    };
}
