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
                    String n = xmlName(k);
                    sb.append('<').append(n).append('>').append(TextUtils.htmlEncode(item.optString(k))).append("</").append(n).append('>');
                }
                sb.append("</item>");
            }
        } catch (JSONException e) {
            return json;
        }
        return sb.append("</Data>").toString();
    }

    /**
     * A key that is no XML name (a space, a leading digit, markup) has each such character written
     * as _xHHHH_, and an underscore before an x too, so "1d Code" becomes "_x0031_d_x0020_Code";
     * XmlDataModel reads the key back unchanged.
     */
    private static String xmlName(String k) {
        StringBuilder n = new StringBuilder(k.length());
        for (int j = 0; j < k.length(); j++) {
            char c = k.charAt(j);
            if (Character.isLetter(c) || c == '_' && !k.startsWith("x", j + 1) || j > 0 && (Character.isDigit(c) || c == '-' || c == '.')) {
                n.append(c);
            } else {
                n.append("_x").append(Integer.toHexString(0x10000 | c).substring(1)).append('_');
            }
        }
        return n.toString();
    }
}
