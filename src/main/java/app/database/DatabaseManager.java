/*
 * Holds one SQLiteOpenHelper per instance, with a global default instance set by init(), and runs
 * raw SQL on a lazily opened writable database. execute, executeUnlessExists and query each open
 * the database on first use and report failure by returning false or null instead of throwing.
 * getDatabase and getWritableDatabase hand out the global instance's database.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.DateUtil2;
import app.util.Logger;
import app.util.MessageLog;

/**
 * 数据库管理器
 * 该类有时候就不加static修饰了，以方便多个不同的数据库同时访问
 */
public class DatabaseManager {
    private static final Logger logger = Logger.getLogger("KMSQLite");
    private static DateUtil2.TimeFormat SecondPattern = DateUtil2.TimeFormat.Second;

    private static DatabaseManager instance = null;  // 默认的，全局的instance
    private SQLiteOpenHelper helper = null;
    private SQLiteDatabase database = null;

    /**
     * Each call replaces the global instance, so objects obtained earlier from getInstance stay
     * bound to the old helper.
     */
    public static void init(Context context, SQLiteOpenHelper helper) {
        instance = new DatabaseManager(context, helper);
    }

    /**
     * The field is still null at construction, so the given helper is always stored; the context
     * is not kept.
     */
    private DatabaseManager(Context context, SQLiteOpenHelper helper) {
        if (this.helper == null) {
            this.helper = helper;
        }
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Returns null until init() has run.
     */
    public static SQLiteDatabase getDatabase() {
        if (instance != null)
            return instance.getReadable();
        return null;
    }

    /**
     * Goes through getReadable, so until execute or query has cached a database this yields the
     * helper's readable one.
     */
    public static SQLiteDatabase getWritableDatabase() {
        return getDatabase();
    }

    /**
     * 如果不存在则执行
     *
     * @param sqls     准备执行的更新SQL语句
     * @param queryExists 存在性判断
     * @return 是否执行成功
     */
    public boolean executeUnlessExists(String sqls, String queryExists) {
        if (database == null || !database.isOpen()) {  // 未打开就打开
            database = helper.getWritableDatabase();
        }
        boolean success = false;
        try {
            // Example: queryExists selects the row a seed insert would add; if it finds one or
            // more rows, the insert is skipped and false returns, the same value a failed
            // execution gives.
            if (queryExists != null) {
                Cursor cursor = query(queryExists);
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return false;
                }
                cursor.close();
            }
            database.execSQL(sqls);
            success = true;
        } catch (Exception e) {
            success = false;
            String error = "error:" + e.getMessage();
        }
        return success;
    }

    public boolean execute(String sqls) {
        if (database == null || !database.isOpen()) {  // 未打开就打开
            database = helper.getWritableDatabase();
        }
        boolean success = false;
        try {
            database.execSQL(sqls);
            success = true;
        } catch (Exception e) {
            success = false;
            String error = "error:" + e.getMessage();
        }
        return success;
    }

    /**
     * Returns null on SQLiteException, so callers must check; the caller owns the cursor and must
     * close it.
     */
    public Cursor query(String sqls) {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        try {
            Cursor cursor = database.rawQuery(sqls, null);
            return cursor;
        } catch (SQLiteException ex) {
            String error = "error:" + ex.getMessage();
            return null;
        }
    }

    public SQLiteDatabase getReadable() {
        try {
            // Taken only while nothing is cached: the readable database is returned but not
            // stored, so later calls ask the helper again.
            if (database == null && helper != null)
                return helper.getReadableDatabase();
        } catch (Exception ex) {
            MessageLog.logPlain("getReadableDB:" + ex.getMessage());
        }

        return database;
    }

}
