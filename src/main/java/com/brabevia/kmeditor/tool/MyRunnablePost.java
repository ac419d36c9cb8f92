/*
 * Runnable that performs a blocking form-encoded POST and reports the reply. It is built with
 * either an AsyncHttpCallback or a Handler. In the Handler case def_callback wraps each result in
 * a Message, with the text under "res" and the status in what, and sends it to that handler. run()
 * encodes the map, executes the call synchronously on its thread, and reports the body with 1 or
 * the exception message with 0.
 */
package com.brabevia.kmeditor.tool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabevia.kmlib.kmcommon.common.Clog;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class MyRunnablePost implements Runnable
{
    private final Map<String, Object> m_map;
    private final Context m_ctx;
    private Handler m_handler;
    private final AsyncHttpCallback m_callBack;
    private String m_Url;

    public MyRunnablePost(Context ctx, String url, Map<String, Object> map, AsyncHttpCallback callback)
    {
        m_map = map;
        m_ctx = ctx;
        m_callBack = callback;
        m_Url = url;
    }

    /**
     * Field initializers run before the constructor body, so m_handler is still unset here; it is
     * read only when back is invoked, after construction. Any exception thrown while sending, such
     * as from a null handler, is printed and swallowed.
     */
    private AsyncHttpCallback def_callback = new AsyncHttpCallback()
    {
        @Override
        public void back(String msg, int err)
        {
            Message message = null;
            try
            {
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

    public MyRunnablePost(Context ctx, String url, Map<String, Object> map, Handler handler)
    {
        m_map = map;
        m_ctx = ctx;
        m_callBack = def_callback;
        m_Url=url;
        m_handler = handler;
    }

    @Override
    public void run()
    {
        Clog.v("HTTP=" + m_Url + "->" + m_map);
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder fb = new FormBody.Builder();
        if (m_map != null) {
            for (Map.Entry<String, Object> entry : m_map.entrySet()) {
                // Every value must be non-null, because toString is called on it directly.
                fb.add(entry.getKey(), entry.getValue().toString());
            }
        }
        FormBody formBody = fb.build();

        Request request = new Request.Builder()
                .url(m_Url)
                .post(formBody)
                .build();
        Call call = client.newCall(request);

        try
        {
            Response res = call.execute();
            // Any response that arrives is reported with status 1, whatever its HTTP status code,
            // and the callback runs on this worker thread.
            m_callBack.back(res.body().string(), 1);
        }
        catch (IOException e)
        {
            // Only an IOException is caught, and the status 0 result carries the exception message
            // as its text.
            m_callBack.back(e.getMessage(), 0);
        }
    }
}
