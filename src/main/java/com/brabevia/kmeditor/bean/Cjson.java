/*
 * Wraps an org.json object so that lookups never throw. A null, empty or unparsable string leaves
 * no object, and each getter then returns its default (empty string, 0, null or false); the same
 * defaults are returned for a missing key or a value that cannot be converted.
 */
package com.brabevia.kmeditor.bean;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cjson {
    private JSONObject json;

    public Cjson(String jsonStr){
        json = null;
        // Parse errors are swallowed, so callers cannot tell a malformed reply from an empty one;
        // both behave as having no keys.
        try {
            if(!TextUtils.isEmpty(jsonStr)) {
                json = new JSONObject(jsonStr);
            }
        }catch (JSONException jerr) {
        }
    }

    public String getStr(String key){
        if(json != null && json.has(key)) {
            try {
                return json.getString(key);
            } catch (JSONException jsonException) {
            }
        }
        return "";
    }

    public int getInt(String key){
        if(json != null && json.has(key)) {
            try {
                return json.getInt(key);
            } catch (JSONException jsonException) {
            }
        }
        return 0;
    }

    public JSONArray getArray(String key){
        if(json != null && json.has(key)) {
            try {
                return json.getJSONArray(key);
            } catch (JSONException jsonException) {
            }
        }
        return null;
    }

    public boolean has(String key){
        if(json != null && json.has(key)) {
            return true;
        }
        return false;
    }

}
