/*
 * Static helpers for reading cursors and building SQL WHERE text; the result starts with a space,
 * so callers can append it directly after a table name.
 */
package app.database;

import android.database.Cursor;

/**
 * 用于处理一些读游标的简单处理函数
 */
public class CursorHelper {
    public static String getStringOrEmpty(Cursor cursor, String colnName) {
        int ix = cursor.getColumnIndex(colnName);  //如果取错这个返回-1
        String val = "";
        if (ix >= 0) {
            val = cursor.getString(ix);
            if (val == null) val = "";
        }
        return val;
    }

    public static String appendCondition(String where, String condition) {
        if (where == null) where = "";

        // Null or empty conditions leave the text unchanged. Example: ("", "a=1") gives " where
        // a=1", then (" where a=1", "b=2") gives " where a=1 and b=2".
        if (condition != null && !condition.equals("")) {
            where += where.equals("") ? " where " : " and ";
            where += condition;
        }

        return where;
    }

    public static String buildWhereClause(String condition) {
        return appendCondition(null, condition);
    }
}
