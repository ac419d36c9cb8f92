package app.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Carries the status of a non-200 HTTP response. HttpUtil passes it on as the error code.
 */
public class HttpStatusException extends Exception {
	private int statusCode=-1;
	public  HttpStatusException(String msg,int code){
		super(msg);
		statusCode=code;
	}
	/**
	 * For a response whose code is not 200: reads its status message, closes its error body and
	 * disconnects, so the connection is not left open.
	 */
	public static HttpStatusException closing(HttpURLConnection conn, int code) throws IOException {
		String message = conn.getResponseMessage();
		InputStream err = conn.getErrorStream();
		if (err != null) err.close();
		conn.disconnect();
		return new HttpStatusException(message, code);
	}
	public int getStatusCode() {
		return statusCode;
	}
	
}
