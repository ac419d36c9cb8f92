/*
 * Holds request parameters in a HashMap. put replaces the value of a duplicate key, and getEntries
 * exposes the map's live entry set in unspecified order.
 */
package app.net.http;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
	Map<String, Object> params = new HashMap<String, Object>();

	public Iterable<? extends Map.Entry<String, Object>> getEntries() {
		return params.entrySet();
	}

	public void put(String key, Object value) {
		params.put(key, value);
	}
	
	public String toString(){
		return params.toString();
	}

}
