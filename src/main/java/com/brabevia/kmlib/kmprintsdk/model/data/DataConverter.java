package com.brabevia.kmlib.kmprintsdk.model.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON打印数据转为XML：[{"k":"v",..},..] 或 {"k":"v",..} 成为 &lt;Data&gt;&lt;item&gt;&lt;k&gt;v&lt;/k&gt;..&lt;/item&gt;..&lt;/Data&gt;
 */
public class DataConverter {
    public static String toXml(String json) {
        StringBuilder sb = new StringBuilder("<Data>");
        try {
            JSONArray items = json.trim().startsWith("[") ? new JSONArray(json) : new JSONArray().put(new JSONObject(json));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                sb.append("<item>");
                for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    sb.append('<').append(k).append('>').append(TextUtils.htmlEncode(item.optString(k))).append("</").append(k).append('>');
                }
                sb.append("</item>");
            }
        } catch (JSONException e) {
            return json;
        }
        return sb.append("</Data>").toString();
    }
}
