/*
 * Starts HTTP POST requests away from the calling thread, either as form posts or as multipart
 * uploads of one file. Each request method first checks connectivity. When offline, it broadcasts
 * a network intent with extra 1, and a callback variant then reports on the caller's thread. When
 * online, it hands the work to MyRunnablePost or MyRunnablePostFile, each on a new thread.
 * postFiles builds the multipart request itself and enqueues it, so the OkHttp Callback gets the
 * raw response.
 */
package com.brabevia.kmeditor.tool;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.net.http.NetworkUtil;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AsyncHttpUtil
{
    public final static int NETCALL_RETURNMSG = 1;

    public static void requestByPost(final Context ctx, String strUrl, final Map<String, Object> map, final AsyncHttpCallback callback)
    {
        if(NetworkUtil.isNetworkConnected(ctx) == false)
        {
            // The offline callback gets a null msg with status 1, and a delivered reply from
            // MyRunnablePost also carries status 1, so callers tell the two apart by the null msg.
            sendBroadcastReceiverMessage(ctx, 1);
            if(callback != null) {
                callback.back(null, 1);
            }
        }
        else{
            Thread thread = new Thread(new     MyRunnablePost(ctx, strUrl, map, callback));
            thread.start();
        }
    }

    public static void requestByPostFile(final Context ctx, String strUrl,File file,String filename, final Map<String, Object> map, final AsyncHttpCallback callback)
    {
        if(NetworkUtil.isNetworkConnected(ctx) == false)
        {
            sendBroadcastReceiverMessage(ctx, 1);
            if(callback != null) {
                callback.back(null, 1);
            }
        }
        else{
            Thread thread = new Thread(new MyRunnablePostFile(ctx, strUrl,file,filename, map, callback));
            thread.start();
        }
    }

    /*根据post请求方式访问远程web服务器*/
    public static void requestByPost(final Context ctx, String strUrl, final Map<String, Object> map, final Handler handler){
        if(NetworkUtil.isNetworkConnected(ctx) == false){
            sendBroadcastReceiverMessage(ctx, 1);
        }
        else
        {
            Thread thread = new Thread(new     MyRunnablePost(ctx, strUrl, map, handler));
            thread.start();
        }
    }

    public static void sendBroadcastReceiverMessage(Context ctx, int net) {
        // Receivers match on this action string and read the int extra "msg"; with a null ctx the
        // intent is built but never sent.
        Intent intent = new Intent("com.brabevia.kmeditor.recvnetworkmsg");
        intent.putExtra("msg",	net);
        if(ctx!=null) {
            ctx.sendBroadcast(intent);
        }
    }

    public static void postFiles(String actionUrl, File file, String name, Map<String, String> params, Callback mcallback)
    {
        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        if (params != null)
        {
            for (String key : params.keySet())
            {
                // Parameter values are added as given, in the map's iteration order.
                builder.addFormDataPart(key, params.get(key));
            }
        }
        builder.setType(MultipartBody.FORM);
        // The file goes in a part named "file", with name as its upload filename and a generic
        // binary media type.
        builder.addFormDataPart("file", name,RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request.Builder()
                .url(actionUrl)
                .post(builder.build())
                .build();
        Call call = client.newCall(request);
        // enqueue returns at once, and mcallback runs later on an OkHttp worker thread, not the
        // caller's.
        call.enqueue(mcallback);
    }
}
