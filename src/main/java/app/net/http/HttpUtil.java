/*
 * Runs HTTP GET and POST requests and file downloads on a new background thread, and reports
 * results to a DownloadCallback on the main thread. Worker threads open the connection through
 * openGet or openPost, which throw HttpStatusException for any status other than 200. They then
 * post Messages to a main-looper Handler, and dispatchMessage routes each by what: 1 success, 2
 * error, 3 progress. Every downloadFile or request call replaces the handler and callback fields,
 * so messages from an earlier call on the same instance reach the latest callback.
 */
package app.net.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.util.FileUtils2;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
	
	public static final Logger LOG = Logger.getLogger("KMHttpUtil");
	
	public interface DownloadCallback {
		void onError(int code, String msg);
		void onProgress(long current, long total);
		void onSuccess(String result);
	}
	
	/**
	 * Pairs the open body stream with the content length, which is -1 when the server sends none.
	 */
	private static class StreamResponse {
		public InputStream stream;
		public int contentLength;
	}

	/**
	 * Bound to the main looper so callbacks run on the UI thread; recreated on each call.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler;
	private DownloadCallback callback;
	
	/**
     * 下载文件
     * 
     * @param url
     *            	下载文件路径
     * @param dir
     *            	存放
     * @param fileName
     *            文件名
     */
    @SuppressLint("HandlerLeak")
	public void downloadFile(final String url, final String dir, final String fileName, DownloadCallback callback) {
    	this.callback = callback;
    	
    	handler = new Handler(Looper.getMainLooper()) {
    		public void handleMessage(Message msg) {
    			HttpUtil.this.dispatchMessage(msg);
    		}
    	};
        new Thread() {  
            public void run() {  
            	Message msg;
        		try {
        			// No query parameters are added. A status other than 200 arrives as
        			// HttpStatusException and becomes an error message carrying that code.
        			StreamResponse resp = openGet(url, null);
            		int totalSize=0;
        			FileUtils2.makeDirectory(dir);
        			// FileOutputStream replaces any existing file at dir/fileName.
        			String path=dir+"/"+fileName;
        			try (InputStream is = resp.stream; FileOutputStream output = new FileOutputStream(path)) {
            		byte[] buffer = new byte[4096];
            		int count;
            		while ((count = is.read(buffer)) != -1) {
            			totalSize+=count;
            			output.write(buffer, 0, count);
            			// Sends one progress message per chunk read: arg1 is the bytes so far and
            			// arg2 the content length. For example, a 10000-byte file gives 4096,
            			// 8192, 10000 of 10000 if each read fills the buffer.
            			handler.sendMessage(handler.obtainMessage(3, totalSize, resp.contentLength, ""));
            		}
            		output.flush();
            		}
                    // The success text is a fixed prefix followed by the byte count.
                    String result="下载成功"+totalSize;
                    handler.sendMessage(handler.obtainMessage(1,	result));
        			// Returning here skips the shared error send below, which both catches prepare
        			// by setting msg.
        			return;
        		} catch (HttpStatusException e) {
            		LOG.warn("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
        			e.printStackTrace();
        			// arg1 carries the HTTP status to onError; the IOException branch leaves arg1
        			// at 0.
        			msg = handler.obtainMessage(2, e.getStatusCode(), 0, e.getMessage());
        		} catch (IOException e) {
            		LOG.info("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
        			e.printStackTrace();
        			msg = handler.obtainMessage(2, e.getMessage());
        		}
        		handler.sendMessage(msg);
            }
        }.start();    
    }
    
    public void get(final String url, DownloadCallback callback) {
    	request(url, "GET", null, callback);
    }
	
	/**
	 * 异步访问HTTP接口，本方法将网络操作放在一个独立线程中执行，并且在另单独一个线程中返回结果
	 */
	@SuppressLint("HandlerLeak")
	public void request(final String url, final String method, final Map<String, Object> params, 
            DownloadCallback callback) {
		this.callback = callback;
		handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				HttpUtil.this.dispatchMessage(msg);
			}
		};
		new Thread() {
			public void run() {
				Message msg = null;
				try {
					StreamResponse resp = null;
					// The method match ignores case. For any other method resp stays null and no
					// message is sent, so the callback is never called.
					if (method.equalsIgnoreCase("GET")) {
						resp = openGet(url, params);
					} else if (method.equalsIgnoreCase("POST")) {
						resp = openPost(url, params);
					}
					if (resp != null) {
						byte[] data = readBytes(resp.stream);
						// readBytes signals a read failure with null; turning that into
						// IOException routes it to the error message.
						if (data == null) throw new IOException("read failed");
						// Bytes are decoded with the platform default charset.
						String result = new String(data);
						handler.sendMessage(handler.obtainMessage(1, result));
					}
					return;
				} catch (HttpStatusException e) {
					Logger.logError("KMHttpUtil.asyncRequest() failed for " + url + ":" + e.getMessage());
					msg = handler.obtainMessage(2, e.getStatusCode(), 0, e.getMessage());
				} catch (IOException e) {
					Logger.logError("KMHttpUtil.asyncRequest() failed for " + url + ":" + e.getMessage());
					msg = handler.obtainMessage(2, e.getMessage());
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Skips keys with null values and removes the trailing &. For example, {a=1, b=null, c=x y}
	 * gives a=1&c=x+y, in the map's iteration order. A null map, an empty map, or a map whose
	 * values are all null gives an empty string.
	 */
	public String buildQuery(Map<String, Object> params) throws UnsupportedEncodingException {
		if (params == null || params.size() <= 0) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getValue() == null) continue;
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append("=");
			sb.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
			sb.append("&");
		}
		if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Runs on the main thread; any other what value is ignored.
	 */
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1: // HTTP 调用正确返回
			String result = (String) msg.obj;
			dispatchSuccess(result);
			break;
		case 2: // HTTP 调用错误返回
			int state = msg.arg1;
			String errmsg = (String) msg.obj;
			dispatchError(state, errmsg);
			break;
		case 3:
			dispatchProgress(msg.arg1, msg.arg2);
			break;
		}
	}

	/**
	 * 用于调用错误返回时处理
	 * 
	 * @param error
	 * @param errorMessage
	 */
	protected void dispatchError(int error, String errorMessage) {
		// With no callback set, the result is dropped; the two dispatchers below work the same
		// way.
		if (callback != null) {
			callback.onError(error, errorMessage);
		}
	}
	
	protected void dispatchProgress(long current, long total) {
		if (callback != null) {
			callback.onProgress(current, total);
		}
	}
	
	protected void dispatchSuccess(String result) {
		if (callback != null) {
			callback.onSuccess(result);
		}
	}

	/**
	 * Reads the whole stream into memory and closes it on success. Returns null for a null stream
	 * or on any IOException.
	 */
	public byte[] readBytes(InputStream is) {
		if (is == null) return null;
		
		ByteArrayOutputStream output = new ByteArrayOutputStream(); 
		byte[] buffer = new byte[4096];
		int count = 0;
		try {
			while ((count = is.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			is.close();
			byte[] data = output.toByteArray();
			output.close();
			return data;
		} catch(IOException e) {
			LOG.info("KMHttpUtil.readByteArray() failed for " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	public StreamResponse openGet(final String url, Map<String, Object> params) throws HttpStatusException, IOException {
		String query = buildQuery(params);
		String requestUrl = url;
		if (!TextUtils.isEmpty(query)) {
			requestUrl += (url.contains("?") ? "&" : "?") + query; 
		}
		Logger.logPlain("REQUEST:" + requestUrl);
		
		URL sUrl = new URL(requestUrl);
		HttpURLConnection conn = (HttpURLConnection) sUrl.openConnection();
		// Only the connect time is limited; getResponseCode sends the request and blocks until the
		// status arrives.
		conn.setConnectTimeout(30 * 1000);
		conn.setRequestMethod("GET");
		
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw HttpStatusException.closing(conn, code);
		}
		StreamResponse resp = new StreamResponse();
		resp.contentLength = conn.getContentLength();
		resp.stream = conn.getInputStream();
		return resp;
	}
	
	public StreamResponse openPost(final String url, Map<String, Object> params) throws HttpStatusException, IOException {
		URL sUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) sUrl.openConnection();
		conn.setConnectTimeout(30 * 1000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		
		// The encoded query is ASCII, so getBytes gives one byte per char and Content-Length
		// matches. An empty map sends a zero-length body.
		byte[] data = buildQuery(params).getBytes();
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", String.valueOf(data.length));
		
		// The body is written before getResponseCode, which then reads the status.
		OutputStream os = conn.getOutputStream();
		os.write(data);
		
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw HttpStatusException.closing(conn, code);
		}
		StreamResponse resp = new StreamResponse();
		resp.contentLength = conn.getContentLength();
		resp.stream = conn.getInputStream();
		return resp;
	}
}
