package app.net.http;

import i.a0;
import i.b0;
import i.c0;
import i.e0;
import i.f0;
import i.f_2;
import i.g0;
import i.g_2;
import i.v;

import app.util.MessageLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class HttpUtil2 {

    /**
     * A null url makes this a no-op, and a null map adds no extra headers. With a callback, the
     * IOException goes to callback.a; without one it is only printed. Every call builds a new c0.
     */
    public static void httpGet(String url, Map<String, String> map, g_2 callback) {
        c0 mClient = new c0();

        if (url != null) {
            //request headers
            v.a requestData = new v.a();
            if (map != null) {
                for (Map.Entry<String, String> e : map.entrySet()) {
                    requestData.a(e.getKey(), e.getValue());
                }
            }
            v requestHeaders = requestData.b();
            e0.a requestBuilder = new e0.a();
            requestBuilder.g(url);
            requestBuilder.e(requestHeaders);

            //request
            e0 request = requestBuilder.a();
            f_2 call = mClient.t(request);
            try {
                g0 response = call.T();
                if (callback != null) {
                    callback.b(call, response);
                }
            } catch (IOException ex) {
                if (callback != null) {
                    callback.a(call, ex);
                } else {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Parameters with null values are skipped, and url and file are not checked here. Unlike
     * httpGet, the callback is handed to call.U rather than invoked in this method.
     */
    public static void uploadFile(String url, File file, String filename, Map<String, String> param, g_2 callback) {
        c0 mClient = new c0();
        b0.a builder = new b0.a();
        if (param != null) {
            for (String key : param.keySet()) {
                String value = param.get(key);
                if (value != null) {
                    builder.a(key, value);
                }
            }
        }
        builder.e(b0.h_4);
        // The part name is always "file" and the type is application/octet-stream, whatever
        // filename holds.
        builder.b("file", filename, f0.c(a0.f("application/octet-stream"), file));
        e0.a requestBuilder = new e0.a();
        requestBuilder.g(url);
        requestBuilder.e(builder.d());
        e0 request = requestBuilder.a();
        f_2 call = mClient.t(request);
        call.U(callback);
        MessageLog.logPlain(callback+"");
    }
}
