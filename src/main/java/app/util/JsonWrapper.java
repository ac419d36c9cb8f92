package app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read without exceptions: text that is not a JSON object reads as an empty object,
 * and a missing key gives "", 0, null (arrays) or an empty object.
 */
public class JsonWrapper {
    private final JSONObject json;

    public JsonWrapper(String text) {
        JSONObject obj;
        try {
            obj = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            obj = new JSONObject();
        }
        this.json = obj;
    }

    public JsonWrapper(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    /**
     * The whole reply when its "code" is HttpClient's success code or message, else null.
     */
    public static JsonWrapper parseResponse(String text) {
        JsonWrapper jw = new JsonWrapper(text);
        String code = jw.getString("code");
        if ("10000".equals(code) || "OK".equals(code)) {
            return jw;
        }
        MessageLog.logPlain("云端访问未成功:" + jw.getString("msg"));
        return null;
    }

    public boolean hasKey(String key) {
        return json.has(key);
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public String getString(String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public int getInt(String key) {
        return json.optInt(key, 0);
    }

    public long getLong(String key) {
        return json.optLong(key, 0);
    }

    public JSONArray getArray(String key) {
        return json.optJSONArray(key);
    }

    public JsonWrapper getObject(String key) {
        return new JsonWrapper(json.optJSONObject(key));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
