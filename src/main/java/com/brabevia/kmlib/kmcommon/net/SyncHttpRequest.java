/*
 * Sends a blocking form POST through an Apache HttpClient and returns either the response body or
 * a small JSON error record. doRequest first calls initParams, which builds a fresh client with
 * HTTP and HTTPS schemes and seeds its cookie store with device cookies. It then adds device
 * headers, posts the parameters as UTF-8 form data, and shuts the client's connection manager down
 * afterwards. The cookie store from the last 200 response is kept in a field and handed to the
 * next client, so cookies carry over between calls on the same instance. The work runs on the
 * caller's thread.
 */
package com.brabevia.kmlib.kmcommon.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.Ctm;
import com.brabevia.kmlib.kmcommon.common.KMString;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class SyncHttpRequest {

    /**
     * Set by getResponse on each read; only that method uses it.
     */
    private InputStreamReader m_inputStreamReader;
    private DefaultHttpClient m_httpClient;
    /**
     * Saved only after a 200 response and reused by initParams for the next client.
     */
    private CookieStore m_cookieStore;
    /**
     * Stored by doRequest before initParams and read by getApplicationName.
     */
    private Context m_ctx;

    //post提交
    public String doRequest(Context ctx, String url, Hashtable<String, Object> params) {
        // On 200 the decoded body is returned as is; otherwise the result is JSON such as
        // {"result":"404","reason":""} for a non-200 status, or
        // {"result":"1001","reason":<exception message>} when anything in the try throws.
        m_ctx = ctx;
        initParams();
        String szResult = "";

        url = KMConfig.normalApp(url);
 
        HttpPost post = new HttpPost(url);

        String reason = "";

        // Set after initParams has run, since that method calls Ctm.init with the stored context.
        post.setHeader("bcookie", Ctm.getLocalMacAddress());
        post.setHeader("software", "cfdts-" + Ctm.SYSTEM_VERSION_NAME);
        post.setHeader("platform", "android-" + Ctm.SDK_RELEASE);
        // getApplicationName reads the app label through m_ctx.
        post.setHeader("channel", getApplicationName());

        try {
            // parms
            List<NameValuePair> parms = new ArrayList<NameValuePair>();
            Set set = params.entrySet();
            Iterator ite = set.iterator();
            while (ite.hasNext()) {
                Map.Entry entry = (Map.Entry) ite.next();
                // A null value throws here inside the try, so it ends as a "1001" result rather
                // than being skipped.
                parms.add(new BasicNameValuePair((String) entry.getKey(), entry.getValue().toString()));
            }
            post.setEntity(new UrlEncodedFormEntity(parms, HTTP.UTF_8));

            // If initParams failed before building a client, the field may be null, and the
            // resulting exception is reported as "1001".
            HttpResponse response = m_httpClient.execute(post);
            int nCode = response.getStatusLine().getStatusCode();
            if (nCode == HttpStatus.SC_OK) {
                // Only a 200 response updates the saved cookie store.
                m_cookieStore = m_httpClient.getCookieStore();
                String res = getResponse(response.getEntity());
                // Finishes the entity after its text has been read, before the manager is shut
                // down in finally.
                response.getEntity().consumeContent();
                return res;
            } else {
                szResult = String.valueOf(nCode);
            }
        } catch (Exception e) {
            reason = e.getMessage();
            // abort cancels the request's connection before the manager is shut down in finally.
            post.abort();
            szResult = "1001";
        } finally {
            if (m_httpClient != null) {
                // Runs on every path, including the 200 return, so each client serves one request
                // and initParams must build a new one next time.
                m_httpClient.getConnectionManager().shutdown();
            }
        }
        // Reached only on non-200 and exception paths; putting string values does not fail, so the
        // empty catch leaves the object as built.
        JSONObject jsonArray = new JSONObject();
        try {
            jsonArray.put("result", szResult);
            jsonArray.put("reason", reason);

        } catch (Exception e) {

        }
        return jsonArray.toString();
    }

    /**
     * Builds the client for a single request: an empty trust store for the socket factory, 5 s
     * connect and 60 s read timeouts, and schemes for http on port 80 and https on port 443.
     */
    private void initParams() {
        String key = "";
        try {
            KeyStore trustStore = null;
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes the store as empty; a store from getInstance alone
            // throws when used before loading.
            trustStore.load(null, null);
            SSLSocketFactoryEx sf = new SSLSocketFactoryEx(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 60000);
            params.setParameter("connection", "keep-alive");
            params.setParameter("charset", HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            m_httpClient = new DefaultHttpClient(ccm, params);
            // Restores cookies kept from the previous 200 response before the device cookies are
            // added.
            if (m_cookieStore != null) {
                m_httpClient.setCookieStore(m_cookieStore);
            }

            // key only collects text for the log line in the catch below.
            key = "bcookie," + Ctm.getLocalMacAddress() + "\r\n";
            Ctm.init(m_ctx);
            // Four cookies are added, bcookie, software, platform and channel, with values built
            // from Ctm fields.
            BasicClientCookie cookie = new BasicClientCookie("bcookie", Ctm.getLocalMacAddress());
            m_httpClient.getCookieStore().addCookie(cookie);
            BasicClientCookie software = new BasicClientCookie("software", "zidonglicai-" + Ctm.SYSTEM_VERSION_NAME);
            key += "software,zidonglicai-" + Ctm.SYSTEM_VERSION_NAME + "\r\n";

            m_httpClient.getCookieStore().addCookie(software);
            BasicClientCookie platform = new BasicClientCookie("platform", Ctm.MODEL + " " + Ctm.SDK_RELEASE);
            key += "platform-" + Ctm.SDK_RELEASE + "\r\n";
            m_httpClient.getCookieStore().addCookie(platform);
            BasicClientCookie channel = new BasicClientCookie("channel", "android");
            key += "channel-android\r\n";

            m_httpClient.getCookieStore().addCookie(channel);

        } catch (Exception e) {
            // Any failure is only logged; depending on where it happens, m_httpClient is unchanged
            // or holds the new client with fewer cookies.
            Clog.v(key + e.getMessage());
        }
    }

    void WriteCookie(HttpPost post) {
    }

    /**
     * Socket factory whose two createSocket overrides open sockets from its own TLS context
     * instead of the parent's.
     */
    public class SSLSocketFactoryEx extends SSLSocketFactory {
        /**
         * Initialized after super(truststore) returns and before the constructor body calls init;
         * getInstance can throw NoSuchAlgorithmException, which the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // platform default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                UnknownHostException {
            // Wraps an existing connected socket in TLS; autoClose decides whether closing the TLS
            // socket also closes the underlying one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket, which the caller connects later.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Reads the label of the app that owns m_ctx; m_ctx must be set, which doRequest does before
     * calling it.
     */
    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = m_ctx.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(m_ctx.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    // 获取请求得输入流
    protected String getResponse(HttpEntity entity) {
        // The long length is cast to int, and it is -1 when the length is unknown, in which case
        // the buffer size falls back to 10000 chars.
        int cnt = (int) entity.getContentLength();
        int size = cnt;
        if (size < 0)
            size = 10 * 1000;
        StringBuffer sb = new StringBuffer(size);

        try {
            m_inputStreamReader = new InputStreamReader(entity.getContent(), HTTP.UTF_8);
            // The read buffer has the expected length as its size; with Content-Length 0 the
            // buffer is empty, read returns 0, the loop stops and the text is empty.
            char[] tmp = new char[size];
            int l;
            while ((l = m_inputStreamReader.read(tmp, 0, size)) > 0) {
                sb.append(tmp, 0, l);
            }
            return KMString.decodeUnicode(sb.toString());
        } catch (Exception e) {
            // A read error is rethrown unchecked, so doRequest reports it as "1001".
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
