/*
 * Runs HTTP GET and POST requests and file downloads on background threads, and delivers the
 * results to a listener on the thread that started them. asyncRequest and asyncDownload each store
 * the listener and a new Handler in instance fields. They then start a thread that calls
 * sendGetRequest or sendPostRequest and posts success, failure or progress messages, which
 * handleAsyncMessage turns into listener calls. The send methods return the open response stream
 * and its length only for status 200, and readByteArray or the download loop then drains that
 * stream. Because the listener and handler are shared fields, each new call replaces them for any
 * call still running.
 */
package com.brabevia.kmlib.kmcommon.net;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import app.net.http.HttpStatusException;

public class KMHttpUtil {
	public final static KMLog Log = KMLog.getLog("KMHttpUtil");
	
	public final static String HTTPMETHOD_POST = "POST";
	public final static String HTTPMETHOD_GET = "GET";
	public final static int CONNECT_TIMEOUT = 30 * 1000;

	/**
	 * Holds the open response body and the Content-Length from a 200 response; length is -1 when
	 * the server sends none.
	 */
	private static class RequestInfo{
		public InputStream stream;
		public int length;
	}

	public interface RequestListener {

		void onFailed(int code, String result);

		void onProgress(long total, long current);

		void onSuccess(String result);
	}

	/**
	 * Message codes routed by handleAsyncMessage; a failure message carries the HTTP status in
	 * arg1, which stays 0 when the failure came from an IOException.
	 */
	protected static final int WhatRequestSuccess = 0x1;
	protected static final int WhatRequestFailed = 0x2;
	protected static final int WhatRequestProgress = 0x3;
	private RequestListener m_listener;
	private Handler m_handler;

	/**
	 * Returns true for the three request codes after invoking the matching hook, and false for any
	 * other code; for progress messages arg1 and arg2 are passed straight through as the two
	 * numbers.
	 */
	protected boolean handleAsyncMessage(Message msg) {
		switch (msg.what) {
		case WhatRequestSuccess:
			onSuccess((String) msg.obj);
			return true;
		case WhatRequestFailed:
			onFailed(msg.arg1, (String) msg.obj);
			return true;
		case WhatRequestProgress:
			onProgress(msg.arg1, msg.arg2);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Each hook does nothing when no listener was given, so a null listener is allowed.
	 */
	protected void onSuccess(String response) {
		if (m_listener != null)
			m_listener.onSuccess(response);
	}

	protected void onFailed(int code, String response) {
		if (m_listener != null)
			m_listener.onFailed(code, response);
	}
	protected void onProgress(long total, long current) {
		if (m_listener != null)
			m_listener.onProgress(total, current);
	}

	/**
	 * Shorthand for a GET with no parameters.
	 */
	public void asyncRequest(final String url, final RequestListener listener) {
		asyncRequest(url, HTTPMETHOD_GET, null, listener);
	}

	public void asyncRequest(final String url, final String requestMethod, final Map<String, Object> params,
			RequestListener listener) {

		// Replaced on every call, so messages from an earlier call that has not finished go to the
		// latest listener.
		m_listener = listener;
		// The no-argument Handler binds to the calling thread's Looper, so this method must be
		// called on a thread that has one, and all callbacks run on that thread.
		m_handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				handleAsyncMessage(msg);
			}
		};
		new Thread() {

			@Override
			public void run() {
				try {
					RequestInfo info = null;
					// Method names match case-insensitively; any other method leaves info null, so
					// no message is sent and no callback fires.
					if (requestMethod.equalsIgnoreCase(HTTPMETHOD_GET)) {
						info = sendGetRequest(url, params);
					} else if (requestMethod.equalsIgnoreCase(HTTPMETHOD_POST)) {
						info = sendPostRequest(url, params);
					}
					if (info != null) {
						// A body that fails to read is reported as an IOException, not as empty text.
						byte[] bytes = readByteArray(info.stream);
						if (bytes == null) throw new IOException("read failed");
						// The body is decoded with the platform default charset.
						String result = new String(bytes);
						m_handler.sendMessage(m_handler.obtainMessage(WhatRequestSuccess, result ));
					}
				} catch (HttpStatusException e) {
					Clog.e("KMHttpUtil.asyncRequest() failed for " + url + ":" + e.getMessage());
					// For a status error arg1 holds the HTTP status code, e.g. a 404 reaches
					// onFailed as code 404 with the exception message.
					m_handler.sendMessage(m_handler.obtainMessage(WhatRequestFailed, e.getStatusCode(), 0, e.getMessage()));
				} catch (IOException e) {
					Clog.e("KMHttpUtil.asyncRequest() failed for " + url + ":" + e.getMessage());
					// This two-argument form leaves arg1 at 0, so IO failures reach onFailed with
					// code 0.
					m_handler.sendMessage(m_handler.obtainMessage(WhatRequestFailed, e.getMessage()));
				}
			}

		}.start();
	}

	/**
	 * Downloads url with GET into the file fname under directory fdir, creating the directory
	 * first if it is missing; it shares the listener and handler fields with asyncRequest.
	 */
	public void asyncDownload(final String url,final String fdir, final String fname, RequestListener listener) {

		m_listener = listener;
		m_handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				handleAsyncMessage(msg);
			}
		};
		new Thread() {

			@Override
			public void run() {
				try {
					RequestInfo info = null;
					info = sendGetRequest(url, null);
					
					File file=new File(fdir);  
		  			if(!file.exists()) {
		  				// If the directory still cannot be created, opening the file below throws
		  				// FileNotFoundException, an IOException, and a failure message is sent.
		  				file.mkdirs();  
		  			}
		            String name = fdir + "/"+fname;  
		            int size=0;  
		            // Closes both the response stream and the file on every exit, including a
		            // failed read or write.
		            try (InputStream inStream = info.stream; FileOutputStream fs = new FileOutputStream(name)) {
		            byte[] buffer=new byte[1024*4];  
		            int len;  
		            while((len=inStream.read(buffer))!=-1){  
		                size+=len;  
		                fs.write(buffer, 0, len);  
		                // One message per chunk read: arg1 is the byte count written so far and
		                // arg2 the Content-Length, which is -1 when unknown; a 10000-byte body
		                // read in full 4 KB chunks gives 4096, 8192 and 10000.
		                m_handler.sendMessage(m_handler.obtainMessage(WhatRequestProgress,size,info.length,"") );  
		            }  
		  			fs.flush();  
		            }
					// The success text is a fixed prefix followed by the total byte count.
					String result = "下载成功" + size;
					m_handler.sendMessage(m_handler.obtainMessage(WhatRequestSuccess, result ));
				} catch (HttpStatusException e) {
					Log.i("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
					e.printStackTrace();
					m_handler.sendMessage(m_handler.obtainMessage(WhatRequestFailed, e.getStatusCode(), 0, e.getMessage()));
				} catch (IOException e) {
					Log.e("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
					e.printStackTrace();
					m_handler.sendMessage(m_handler.obtainMessage(WhatRequestFailed, e.getMessage()));
				}
			}

		}.start();
	}
	
	public RequestInfo sendGetRequest(final String url, Map<String, Object> params) throws HttpStatusException, IOException {
		String httpUrl = url;
		String encParams = encodeParameters(params);
		if (!TextUtils.isEmpty(encParams))
			httpUrl = url + (url.contains("?") ? "&" : "?") + encParams;
		Clog.v("REQUEST:" + httpUrl);
		URL u = new URL(httpUrl.toString());

		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setRequestMethod(HTTPMETHOD_GET);
		// getResponseCode sends the request; any code but 200, other 2xx codes included, becomes a
		// HttpStatusException carrying the status message and code.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw HttpStatusException.closing(conn, code);
		}
		RequestInfo info = new RequestInfo();
		info.length = conn.getContentLength();
		info.stream = conn.getInputStream();
		return info;
	}

	/**
	 * Sends the parameters form-encoded as the request body; null or empty params give a
	 * zero-length body with Content-Length 0. The bytes use the platform default charset.
	 */
	public RequestInfo sendPostRequest(final String url, Map<String, Object> params) throws HttpStatusException, IOException {
		byte[] data = encodeParameters(params).toString().getBytes();
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setRequestMethod(HTTPMETHOD_POST);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", String.valueOf(data.length));
		// The body has to be written before getResponseCode, which completes the request and reads
		// the reply.
		conn.getOutputStream().write(data);
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw HttpStatusException.closing(conn, code);
		} else {
			RequestInfo info = new RequestInfo();
			info.length = conn.getContentLength();
			info.stream = conn.getInputStream(); 
			return info;
		}
	}

	/**
	 * Builds key=value pairs joined by & in the map's iteration order, skipping null values, e.g.
	 * {a=1, b=null, c="x y"} gives a=1&c=x+y. A map whose values are all null yields "". The
	 * one-argument encode uses the platform default charset.
	 */
	public String encodeParameters(Map<String, Object> params)
			throws UnsupportedEncodingException {
		if (null == params || params.size() <= 0) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		Set<Entry<String, Object>> entrySet = params.entrySet();
		for (Entry<String, Object> entry : entrySet) {
			if (entry.getValue() == null) {
				continue;
			}
			buf.append(URLEncoder.encode(entry.getKey())).append("=")
					.append(URLEncoder.encode(entry.getValue().toString()));
			buf.append("&");
		}
		// drop the trailing '&'
		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1);
		}
		return buf.toString();
	}


	/**
	 * Drains the stream into memory and closes it; it returns null for a null stream, or after
	 * logging when a read fails.
	 */
	public byte[] readByteArray(InputStream inStream) {
		if (inStream == null) {
			return null;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int n = 0;
			while ((n = inStream.read(buffer)) != -1) {
				bout.write(buffer, 0, n);
			}
			inStream.close();
			byte[] value = bout.toByteArray();
			bout.close();
			return value;
		} catch (IOException e) {
			Log.e("KMHttpUtil.readByteArray() failed for " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
