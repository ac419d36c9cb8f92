/*
 * Sends form-encoded POSTs through Apache HttpClient and returns either the response body or a
 * small JSON error object. Each post call rebuilds the client with initHttpClient, which reuses
 * cookies saved from the last 200 response and adds a channel cookie. When the call ends, post
 * shuts the connection manager down. HTTPS sockets come from SystemTrustSocketFactory, a TLS
 * context built with the platform's default managers. The Context passed to post is stored in a
 * field that initHttpClient and getAppName read, so both rely on post setting it first.
 */
package app.net.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.AppPaths;
import app.util.DeviceUtils;
import app.util.Logger;
import app.util.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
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
import org.json.JSONObject;

/**
 * API客户端引擎
 * 
 */
public class ApiClient {
	/**
	 * Rebuilt on every post call, so it only ever serves the request in progress.
	 */
	private DefaultHttpClient httpClient;
	private InputStreamReader reader;
	/**
	 * Taken from the client after a 200 response and given to the next client, so cookies carry
	 * over between post calls on the same instance.
	 */
	private CookieStore cookieStore;
	private Context context;
	
	private void initHttpClient() {
		String logInfo = "";
		try {
			// An empty key store: load(null, null) initialises it with no entries. It only
			// satisfies the SSLSocketFactory constructor, since the subclass creates its sockets
			// from its own SSLContext.
			final KeyStore ks = KeyStore.getInstance(KeyStore
					.getDefaultType());
			ks.load(null, null);
			final SSLSocketFactory ssf = new SystemTrustSocketFactory(ks);

			HttpParams httpParams = new BasicHttpParams();
			// The connection must open within 5 s; SoTimeout then limits each wait for incoming
			// data.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000); // 60s超时断开

			httpParams.setParameter("connection", "keep-alive");
			httpParams.setParameter("charset", "UTF-8");
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", ssf, 443));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
					httpParams, schemeRegistry);
			httpClient = new DefaultHttpClient(manager, httpParams);

			// Skipped until a 200 response has saved a cookie store.
			if (cookieStore != null) {
				httpClient.setCookieStore(cookieStore);
			}

			DeviceUtils.init(context);
			// Added on every init, so the store always carries channel=android alongside any saved
			// cookies.
			BasicClientCookie cookie = new BasicClientCookie("channel",
			"android");
			logInfo += "channel-android"+"\r\n";
			httpClient.getCookieStore().addCookie(cookie);
		} catch (Exception e) {
			// Failures are only logged; logInfo shows whether the cookie step was reached before
			// the exception.
			Logger.logPlain(logInfo + e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	public String post(Context context,String action, RequestParams params) {
		this.context=context;
		initHttpClient();
		String url = AppPaths.buildUrl(action);
		HttpPost request = new HttpPost(url);
		// The header named channel carries the app label from getAppName, while the cookie of the
		// same name is fixed to android.
		request.setHeader("channel", this.getAppName());
		String resultCode;
		String reason;
		try {
			List<BasicNameValuePair> newParams = new ArrayList<BasicNameValuePair>();

			// Each value is turned into a string with toString, and the pairs are sent as UTF-8
			// form data.
			for (Map.Entry<String, Object> param : params.getEntries()) {
				String key = param.getKey();
				String value = param.getValue().toString();
				newParams.add(new BasicNameValuePair(key, value));
			}
			request.setEntity(new UrlEncodedFormEntity(newParams, "UTF-8"));
			Logger.logPlain("R"+url+"："+newParams.toString());
			
			// 发出请求
			HttpResponse httpResponse=httpClient.execute(request);
			
			// 获取响应
			int code = httpResponse.getStatusLine().getStatusCode();
			// Only status 200 returns the raw body. Any other status falls through to the JSON
			// result; for example, 404 gives {"result":"404","reason":""}.
			if (code == 200) {
				// Cookies are saved only on success, before the finally block shuts the manager
				// down.
				cookieStore=httpClient.getCookieStore();
				String html=readResponse(httpResponse.getEntity());
				httpResponse.getEntity().consumeContent();
				return html;
			}
			resultCode = String.valueOf(code);
			reason = "";
		} catch (Exception e) {
			reason = e.getMessage();

			// Aborting releases the request's connection. Any exception, including a read error
			// rethrown by readResponse, yields result code 1001 with the exception message as the
			// reason.
			request.abort();

			resultCode = "1001";
		} finally {
			// Also runs after a successful return, once the body has been read. Every call
			// therefore closes its connections, and the next post builds a fresh client.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Built only for non-200 and failed calls. If the exception message is null,
		// JSONObject.put leaves the reason key out.
		JSONObject result = new JSONObject();
		try {
			result.put("result", resultCode);
			result.put("reason", reason);
		} catch (Exception e) {
		}
		return result.toString();
	}
	
	/**
	 * Reads the label through the application context's package manager, for this app's own
	 * package name.
	 */
	public String getAppName(){
		ApplicationInfo applicationInfo = null;
		PackageManager pm = null;
		try {
			pm = context.getApplicationContext().getPackageManager();
			applicationInfo = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return (String) pm.getApplicationLabel(applicationInfo);
	}

	protected String readResponse(HttpEntity entity) {
		// The content length sizes both the builder and the read buffer. When the server sends no
		// length, the value is -1 and 10000 is used instead. For a 2048-byte body the buffer holds
		// 2048 chars, and the loop reads until read stops returning a positive count.
		int ByteSize = (int) entity.getContentLength();
		if (ByteSize < 0)
			ByteSize = 10000;
		StringBuilder buff = new StringBuilder(ByteSize);
		try {
			reader = new InputStreamReader(entity.getContent(), "UTF-8");
			char[] buffer = new char[ByteSize];
			int len;
			while ((len = reader.read(buffer, 0, ByteSize)) > 0) {
				buff.append(buffer, 0, len);
			}
			// The text passes through StringUtils.unescapeUnicode. On a read error, the exception
			// is rethrown unchecked, so post reports it as 1001.
			return StringUtils.unescapeUnicode(buff.toString());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * An HttpClient SSLSocketFactory whose sockets come from a TLS context initialised with null
	 * managers. With null managers, the JDK falls back to its default key and trust managers.
	 */
	public class SystemTrustSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SystemTrustSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// 使用系统默认的证书校验
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket, which HttpClient then connects itself.
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// Wraps an already connected socket in TLS for the given host and port.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}
	}
}
