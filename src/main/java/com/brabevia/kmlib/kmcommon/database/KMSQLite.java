/*
 * Wraps SQLite access in two layers. Static helpers take an open SQLiteDatabase, catch every
 * Throwable, log it and report failure as null, false, 0 or -1 instead of throwing. Instance
 * methods share one connection from the SQLiteOpenHelper given to createInstance. Most of them
 * reopen it with getWritableDatabase when it is null or closed, and several store their last
 * failure text in errmsg for getmsg().
 */
package com.brabevia.kmlib.kmcommon.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.Toast;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMArrays;
import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmcommon.common.KMTime;

/**
 * Description: 封装数据库操作的基本用法。
 */

public class KMSQLite {
    public static final KMLog Log = KMLog.getLog(KMSQLite.class.getSimpleName());
    public static final KMTime.TimeFormat timeFormat = KMTime.TimeFormat.Second;
    /**
     * Null until createInstance runs; each call replaces it with a new object whose connection is
     * not yet open.
     */
    private static KMSQLite instance = null;
    private Context ct = null;
    private SQLiteOpenHelper dbManager;
    private SQLiteDatabase db;
    /**
     * Holds the latest failure from deleteAll, InsertData, UpdateData or getBySql; it is never
     * reset on success, so it may describe an older call.
     */
    private String errmsg = "";

    /**
     * Empty bind array used wherever callers pass null args.
     */
    static final String[] sBindArgs = {};

    public KMSQLite() {
    }

    private KMSQLite(Context ct, SQLiteOpenHelper mgr) {
        this.ct = ct;
        if (dbManager == null) {
            dbManager = mgr;
        }
    }

    public static void createInstance(Context ct, SQLiteOpenHelper mgr) {
        instance = new KMSQLite(ct, mgr);
    }

    public static KMSQLite getInstance() {
        return instance;
    }

    public String getmsg() {
        return errmsg;
    }

    public static Cursor select(SQLiteDatabase db, String sql) {
        return (select(db, sql, null));
    }

    public static Cursor select(SQLiteDatabase db, String sql, String[] args) {
        try {
            // Returns null instead of throwing, so callers must check it, as exist and scale do.
            return (db.rawQuery(sql, (args == null) ? sBindArgs : args));
        } catch (Throwable ex) {
            Log.e("KMSQLite.select() failed, sql: %s, args: %s. Reason: %s", sql, KMArrays.toString(args), ex.toString());
            return (null);
        }
    }

    public static boolean exist(SQLiteDatabase db, String sql) {
        return (exist(db, sql, null));
    }

    public static boolean exist(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = select(db, sql, args);
        boolean result = ((cursor != null) && (!isEmpty(cursor)));
        if (cursor != null) {
            cursor.close();
        }
        return (result);
    }

    public static boolean isEmpty(Cursor cursor) {
        // Meant for a cursor that has not been moved: at position -1 both tests hold only when
        // there are no rows.
        return ((cursor == null) || ((cursor.isBeforeFirst()) && (cursor.isAfterLast())));
    }

    public static int scale(SQLiteDatabase db, String sql) {
        return (scale(db, sql, null));
    }

    /**
     * Reads column 0 of the first row as an int, e.g. a count(*); no row, a null cursor or an
     * error all give 0, and the cursor is closed in every case.
     */
    public static int scale(SQLiteDatabase db, String sql, String[] args) {
        int result = 0;
        Cursor cursor = select(db, sql, args);
        try {
            if ((cursor != null) && (cursor.moveToNext())) {
                result = cursor.getInt(0);
            }
        } catch (Throwable ex) {
            Log.e("KMSQLite.scale() failed, sql: %s, args: %s. Reason: %s", sql, KMArrays.toString(args), ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (result);
    }

    public static boolean insert(SQLiteDatabase db, String tableName, ContentValues values) {
        try {
            // db.insert returns the new rowid or -1, so only a value above 0 counts as success.
            return (db.insert(tableName, null, values) > 0);
        } catch (Throwable ex) {
            Log.e("KMSQLite.insert(%s) failed, values: %s. Reason: %s", tableName, values.toString(), ex.toString());
            return (false);
        }
    }

    public static int delete(SQLiteDatabase db, String tableName, String whereClause) {
        return (delete(db, tableName, whereClause, null));
    }

    public static int delete(SQLiteDatabase db, String tableName, String whereClause, String[] args) {
        try {
            // An empty where clause becomes "1", which matches every row and still returns the
            // count removed; -1 on failure keeps errors apart from 0 deleted rows.
            return (db.delete(tableName, TextUtils.isEmpty(whereClause) ? "1" : whereClause, (args == null) ? sBindArgs : args));
        } catch (Throwable ex) {
            Log.e("KMSQLite.delete(%s) failed, where: %s, args: %s. Reason: %s", tableName, whereClause, KMArrays.toString(args), ex.toString());
            return (-1);
        }
    }

    public static int update(SQLiteDatabase db, String tableName, ContentValues values, String whereClause) {
        return (update(db, tableName, values, whereClause, null));
    }

    public static int update(SQLiteDatabase db, String tableName, ContentValues values, String whereClause, String[] args) {
        try {
            // Same rule as delete: an empty where updates all rows, and -1 signals an error.
            return (db.update(tableName, values, TextUtils.isEmpty(whereClause) ? "1" : whereClause, (args == null) ? sBindArgs : args));
        } catch (Throwable ex) {
            Log.e("KMSQLite.update(%s) failed, values: %s, where: %s, args: %s. Reason: %s", tableName, values.toString(), whereClause, KMArrays.toString(args), ex.toString());
            return (-1);
        }
    }

    public static boolean schema(SQLiteDatabase db, String sql) {
        return (schema(db, sql, null));
    }

    public static boolean schema(SQLiteDatabase db, String sql, Object[] args) {
        try {
            db.execSQL(sql, (args == null) ? sBindArgs : args);
            return (true);
        } catch (Throwable ex) {
            Log.e("KMSQLite.schema() failed, sql: %s, args: %s. Reason: %s", sql, KMArrays.toString(args), ex.toString());
            return (false);
        }
    }

    public void rebuildTable(String tb) {
        if (db == null || !db.isOpen()) {
            db = dbManager.getWritableDatabase();
        }
        try {
            // A failing drop is only logged; dbManager.onCreate(db) still runs afterwards on the
            // same connection.
            db.execSQL("drop table if exists " + tb);
        } catch (Exception e) {
            Clog.v(e.getMessage());
        }
        dbManager.onCreate(db);
    }

    public void close() {
        db.close();
    }

    public void open() {
        try {
            db = dbManager.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed open leaves db unchanged and is shown to the user as a Toast built from ct,
            // the Context passed to createInstance.
            Toast.makeText(ct, "error:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public SQLiteDatabase getDB() {
        // Opens lazily only when db is null, not when it is closed; on failure db stays null and
        // null is returned.
        if ((db == null) && (dbManager != null)) {
            try {
                db = dbManager.getWritableDatabase();
            } catch (Exception e) {
                Clog.v("联接数据库=" + e.getMessage());
            }
        }
        return (db);
    }

    public SQLiteDatabase getReadableDB() {
        // The readable database is returned but not kept in db, so each call made while db is null
        // asks the helper again.
        if ((db == null) && (dbManager != null)) {
            return (dbManager.getReadableDatabase());
        }
        return (db);
    }

    public int deleteByItem(String tb, String fd, String sv) {
        // Uses db as it is, so the connection must already be open; the value is bound as a
        // parameter, while tb and fd are pasted into the SQL.
        return db.delete(tb, fd + " = ? ", new String[]{sv});
    }

    public boolean deleteAll(String tb) {
        boolean result = true;
        if (db == null || !db.isOpen()) {
            db = dbManager.getWritableDatabase();
        }
        try {
            db.execSQL("DELETE FROM " + tb);
        } catch (Exception e) {
            errmsg = "error:" + e.getMessage();
            result = false;
        }
        return result;
    }

    public boolean InsertData(String sql, String checkSQL) {
        boolean result = false;

        if (db == null || !db.isOpen()) {
            db = dbManager.getWritableDatabase();
        }
        try {
            if (checkSQL != null) {
                Cursor cInsert = getBySql(checkSQL);
                // A row found by checkSQL skips the insert and returns false without touching
                // errmsg; false with errmsg set means the insert itself failed.
                if (cInsert.getCount() > 0) {
                    cInsert.close();
                    return false;
                }
                cInsert.close();
            }
            db.execSQL(sql);
            result = true;
        } catch (Exception e) {
            errmsg = "error:" + e.getMessage();
        }
        return result;
    }

    public boolean UpdateData(String sql) {
        boolean result = true;
        if (db == null || !db.isOpen()) {
            db = dbManager.getWritableDatabase();
        }
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            errmsg = "error:" + e.getMessage();
            result = false;
        }
        return result;
    }

    public Cursor getAll(String tb) {
        if (db == null || !db.isOpen()) {
            db = dbManager.getWritableDatabase();
        }
        return (db.query(tb, null, null, null, null, null, null));
    }

    public Cursor getBySql(String sql) {
        if (db == null || !db.isOpen()) {
            db = dbManager.getWritableDatabase();
        }
        try {
            return (db.rawQuery(sql, null));
        } catch (SQLiteException e) {
            errmsg = "error:" + e.getMessage();
            return (null);
        }
    }

    public Cursor getByItem(String tb, String fd, String sv, String order) {
        // Also relies on db already being open; order goes straight into ORDER BY, and null means
        // no ordering.
        return (db.query(tb, null, fd + " = ? ", new String[]{sv}, null, null, order));
    }

    public Cursor getByMoreItem(String tb, String slt, String[] sv, String order) {
        return (db.query(tb, null, slt, sv, null, null, order));
    }

    //模糊查询用like, getByItemLike是用于模糊搜索
    public Cursor getByItemLike(String tb, String fd, String sv) {
        if (db == null || !db.isOpen()) {
            db = dbManager.getWritableDatabase();
        }
        String where = fd + " like ?";
        // Wrapping sv in % matches it anywhere in fd; any % or _ inside sv also acts as a
        // wildcard.
        return db.query(tb, null, where, new String[]{"%" + sv + "%"}, null, null, null);
    }

    public Cursor get(String sql) {
        // Returns null on failure; it does not reopen db and leaves errmsg unchanged.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (cursor);
    }
}
