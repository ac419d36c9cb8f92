package app.net.http;

/**
 * Carries the status of a non-200 HTTP response. HttpUtil passes it on as the error code.
 */
public class HttpStatusException extends Exception {
	private int statusCode=-1;
	public  HttpStatusException(String msg,int code){
		super(msg);
		statusCode=code;
	}
	public int getStatusCode() {
		return statusCode;
	}
	
}
