package com.brabevia.kmlib.kmcommon.database;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.database.CursorHelper;

/**
 * The kmlib names of app.database.CursorHelper, plus cursor rows as JSON for the sync upload.
 */
public class Cdb extends CursorHelper {

    public static String getString(Cursor cursor, String colnName) {
        return getStringOrEmpty(cursor, colnName);
    }

    /**
     * One object per row from the cursor's position on. Columns whose name starts with "_" are
     * the local sync bookkeeping and stay out, unless addfields names them.
     */
    public static JSONArray CrtoJson(Cursor cursor, List<String> addfields) {
        JSONArray rows = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    if (!name.startsWith("_") || addfields.contains(name)) {
                        row.put(name, cursor.getString(i));
                    }
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows;
    }
}
