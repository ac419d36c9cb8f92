/*
 * Static data-access layer over one shared SQLite database holding model metadata (ModelInfo),
 * print history (tblprinthis) and per-model, per-user attributes (tblLabelAttr). init stores the
 * Context and opens the database. Every other public method first calls openDatabase, which lazily
 * obtains the handle through LabelDatabaseHelper, DatabaseManager and KMSQLite. When no handle can
 * be had, a method quietly returns null, an empty list or nothing. The static database field is
 * the one piece of state all methods share. Writes bind parameters into compiled statements, and
 * reads map cursor rows into BeanModel or BeanPrintRecord.
 */
package com.brabevia.kmeditor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.bean.BeanPrintRecord;
import com.brabevia.kmlib.kmcommon.common.Clocation;
import com.brabevia.kmlib.kmcommon.database.KMSQLite;

import app.database.CursorHelper;
import app.database.DatabaseManager;
import app.util.KMApplication;
import app.util.Logger;
import app.util.Md5Utils;
import app.util.StringUtils;
import app.element.Label;
import app.table.XlsdCodec;
import app.print.progress.ConfirmDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ModelDatabase {
    /**
     * Held weakly so this static class does not keep the Context alive; openDatabase reads it only
     * while no handle is cached.
     */
    private static WeakReference<Context> contextRef;
    /**
     * Cached handle; null means not yet opened or cleared by close, and the next openDatabase call
     * fills it again.
     */
    private static SQLiteDatabase database;

    /**
     * Returns the first print-history row whose uuid matches, mapped by BeanPrintRecord.setData.
     * It returns null when the database is unavailable or nothing matches, and closes the cursor
     * on both branches.
     */
    public static BeanPrintRecord findPrintRecord(String uuid) {
        if (!openDatabase()) {
            return null;
        } else {
            String sql = BeanPrintRecord.sql + " where uuid=?";
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(uuid)});
            if (cursor.moveToFirst()) {
            BeanPrintRecord record = new BeanPrintRecord();
            record.setData(cursor);
            cursor.close();
            return record;
            } else {
                cursor.close();
                return null;
            }
        }
    }

        /**
         * Must run before any other call: until contextRef is set, openDatabase returns false and
         * every read or write here does nothing.
         */
        public static void init(Context context) {
        contextRef = new WeakReference<>(context);
        openDatabase();
        Logger.logPlain(database != null ?
                "数据库启动成功:" + database.getPath() :
                "数据库启动失败");
    }

    /**
     * Does not close the handle itself; it only drops the cache, so the next method call fetches a
     * handle again through openDatabase.
     */
    public static void close() {
        database = null;
    }

    /**
     * Parses the label file, hashes it with Md5Utils and passes its id, name, size, rotation,
     * density and description to insertModel. A null label is logged and skipped. Any exception
     * from parsing, hashing or the insert is logged and swallowed, so the caller cannot tell
     * whether a row was written.
     */
    public static void saveModelFile(String userId, String filePath, int syncFlag) {
        try {
            Label label = XlsdCodec.loadFile(filePath);
            if (label == null) {
                Logger.logPlain("文件" + filePath + "格式错误");
                return;
            }

            String modelId = label.modelId;
            String labelName = label.name;
            String labelSize = label.getSizeString();
            String description = label.description;
            // The label's printDensity is stored in the printparams column.
            insertModel(userId, modelId, labelName, labelSize,
                    label.printer.rotation, label.printDensity,
                    filePath, Md5Utils.md5(new File(filePath)), description, syncFlag);
        } catch (Exception e) {
            Logger.logVerbose("DBSaveModelFileInfo", e.getMessage());
        }

    }

    /**
     * Writes one ModelInfo row per modelid by deleting the old one first, so re-saving a model
     * replaces it and resets createdate to now. A null description or an empty or null userId is
     * stored as an empty string.
     */
    public static void insertModel(String userId, String modelId, String labelName, String labelSize, int rotation, int printParams, String localPath, String localMd5, String description, int syncFlag) {
        if (!openDatabase()) {
            return;
        }

        String descriptionValue = description == null ? "" : description;
        userId = TextUtils.isEmpty(userId) ? "" : userId;
        database.execSQL("delete from ModelInfo where modelid=?", new Object[]{String.valueOf(modelId)});

        String insertSql = "insert into ModelInfo (modelid,labelname,labelsize,labelrotation,printparams,localpath,localMD5,createdate,userid,description,syncflag)values(?,?,?,?,?,?,?,?,?,?,?)";
        long now = System.currentTimeMillis();
        try (SQLiteStatement statement = database.compileStatement(insertSql)) {
            // Android's bindString throws on null, so modelId, labelSize and localMd5 must be
            // non-null; only description and userId are normalised above.
            statement.bindString(1, modelId);
            // Name and path are stored after StringUtils.deleteForbidQuotes, so stored text can
            // differ from the label's own values.
            statement.bindString(2, StringUtils.deleteForbidQuotes(labelName));
            statement.bindString(3, labelSize);
            statement.bindLong(4, rotation);
            statement.bindLong(5, printParams);
            statement.bindString(6, StringUtils.deleteForbidQuotes(localPath));
            statement.bindString(7, localMd5);
            statement.bindLong(8, now);
            statement.bindString(9, userId);
            statement.bindString(10, descriptionValue);
            statement.bindLong(11, syncFlag);
            statement.executeInsert();
        }
    }

    /**
     * Appends one print-history row stamped with the current time, the location from
     * Clocation.getxyz and the application's user id.
     */
    public static void insertPrintRecord(String uuid, String modelId, String labelId, String labelSpec, String serialId, String pngPath, String printDevice, String keyId, String content) {
        if (!openDatabase()) {
            return;
        }

        String location = Clocation.getxyz();
        AppKMEditor app = (AppKMEditor) KMApplication.getApplication();
        String userId = app.getUserId_2();
        // A null or empty printDevice is recorded as NOPRINTER.
        String device = TextUtils.isEmpty(printDevice) ? "NOPRINTER" : printDevice;
        String insertSql = "insert into tblprinthis (uuid,modelid,labelid,labelspec,serialid,printtime,printpos,printdevice,imsi,userid,pngpath,keyid,content) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try (SQLiteStatement statement = database.compileStatement(insertSql)) {
            statement.bindString(1, uuid);
            statement.bindString(2, modelId);
            statement.bindString(3, labelId);
            statement.bindString(4, labelSpec);
            statement.bindString(5, serialId);
            statement.bindLong(6, System.currentTimeMillis());
            statement.bindString(7, location);
            statement.bindString(8, device);
            // The imsi column is always written as an empty string.
            statement.bindString(9, "");
            statement.bindString(10, userId);
            statement.bindString(11, StringUtils.deleteForbidQuotes(pngPath));
            statement.bindString(12, keyId);
            statement.bindString(13, StringUtils.deleteForbidQuotes(content));
            statement.executeInsert();
        } catch (Exception e) {
            ConfirmDialog.showMessage("保存打印记录失败：" + e.getMessage());
        }

    }

    /**
     * listUnsyncedModels treats syncflag values of 1 or less as pending, so this flag decides
     * whether a model is picked up there; an unknown modelId changes nothing, silently.
     */
    public static void updateSyncFlag(String modelId, int syncFlag) {
        if (!openDatabase()) {
            return;
        }

        String sql = "update ModelInfo set syncflag=? where modelid=?";
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            statement.bindLong(1, syncFlag);
            statement.bindString(2, modelId);
            statement.execute();
        }
    }

    /**
     * description must be non-null because it is bound with bindString; the count of updated rows
     * is ignored.
     */
    public static void updateDescription(String modelId, String description) {
        if (!openDatabase()) {
            return;
        }

        String sql = "update ModelInfo set description=? where modelID=?";
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            statement.bindString(1, description);
            statement.bindString(2, modelId);
            statement.executeUpdateDelete();
        }
    }

    /**
     * Stamps the current millisecond time as a numeric literal, which moves the model later in
     * listUnsyncedModels' createdate ordering.
     */
    public static void updateCreateDate(String modelId) {
        if (!openDatabase()) {
            return;
        }

        String sql = "update ModelInfo set createdate=" + System.currentTimeMillis() + " where modelID=?";
        database.execSQL(sql, new Object[]{String.valueOf(modelId)});
    }

    public static void updateRotationAndParams(String modelId, int rotation, int printParams) {
        if (!openDatabase()) {
            return;
        }

        String sql = "update ModelInfo set labelrotation = ?,printparams=? where modelid=?";
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            statement.bindLong(1, rotation);
            statement.bindLong(2, printParams);
            statement.bindString(3, modelId);
            statement.execute();
        }
    }

    /**
     * Unlike insertModel, localPath is stored exactly as given, without deleteForbidQuotes.
     */
    public static void updateUserAndPath(String modelId, String userId, String localPath) {
        if (!openDatabase()) {
            return;
        }

        String sql = "update ModelInfo set userid=?,localpath = ? where modelID=?";
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            statement.bindString(1, userId);
            statement.bindString(2, localPath);
            statement.bindString(3, modelId);
            statement.executeUpdateDelete();
        }
    }

    /**
     * Removes only the ModelInfo row; the model's tblLabelAttr and print-history rows stay.
     */
    public static void deleteModel(String modelId) {
        if (!openDatabase()) {
            return;
        }

        String sql = "delete from ModelInfo where modelID=?";
        database.execSQL(sql, new Object[]{String.valueOf(modelId)});
    }

    /**
     * Maps the first matching row through BeanModel.getRecord, or returns null when there is none
     * or the database is unavailable.
     */
    public static BeanModel findModel(String modelId) {
        if (!openDatabase()) {
            return null;
        }

        BeanModel model = new BeanModel();
        String sql = BeanModel.sql + " where ModelId=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(modelId)});
        if (cursor.moveToFirst()) {
            model.getRecord(cursor);
            cursor.close();
            return model;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Returns null only when the database is unavailable; otherwise it always returns a BeanModel,
     * whose fields stay unset when no row matches, so callers must check a field such as modelid.
     */
    public static BeanModel findModelByLabelName(String labelName) {
        if(!openDatabase()) {
            return null;
        } else {
            BeanModel model = new BeanModel();
            if(!openDatabase()) {
                return model;
            } else {
                String sql = "select modelID,labelName,labelSize,labelRotation,localPath,createdate,description from ModelInfo where labelName=?";
                Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(labelName)});
                // If several models share a name, only the first row in cursor order is used.
                if(cursor.moveToFirst()) {
                    model.modelid = cursor.getString(0);
                    model.labelName = cursor.getString(1);
                    model.labelSize = cursor.getString(2);
                    model.labelRotation = cursor.getInt(3);
                    model.localPath = cursor.getString(4);
                    // labelDate receives createdate read as text, so it holds a millisecond count,
                    // not a formatted date.
                    model.labelDate = cursor.getString(5);
                    model.description = cursor.getString(6);
                }

                cursor.close();
                return model;
            }
        }
    }

        // Opens the shared database on first use; returns whether it is available.
        private static boolean openDatabase() {
        if (database != null) {
            return true;
        } else if (contextRef == null) {
            return false;
        } else {
            String dbPath = AppConfig.getDatabaseDir() + "/km_kmprinter.db";
            // The existence check only logs; opening proceeds either way.
            if (!new File(dbPath).exists()) {
                Logger.logPlain("数据库" + dbPath + "尚不存在");
            }

            LabelDatabaseHelper helper = new LabelDatabaseHelper(contextRef.get());

            // Both DatabaseManager and KMSQLite are initialised with the same helper, and the
            // handle is taken from DatabaseManager. If this throws, database stays null, false is
            // returned, and the next call tries again.
            try {
                 DatabaseManager.init(contextRef.get(), helper);
                KMSQLite.createInstance(contextRef.get(), helper);
                database = DatabaseManager.getDatabase();
            } catch (Exception e) {
                Logger.logError("初始数据库" + e.getMessage());
            }

            return database != null;
        }
    }

    /**
     * Gives other code the raw shared handle, or null when it cannot be opened.
     */
    public static SQLiteDatabase getDatabase() {
        return openDatabase() ? database : null;
    }

    /**
     * Returns the value of the first matching attribute row; null means either no such attribute
     * or no database, and callers cannot tell which.
     */
    public static String getLabelAttr(String modelId, String userId, String attrName) {
        if (!openDatabase()) {
            return null;
        } else {
            String[] args = new String[]{modelId, userId, attrName};
            Cursor cursor = database.rawQuery("select attrvalue from tblLabelAttr where modelid=? and userid=? and attrname=?", args);
            if (cursor.moveToNext()) {

                String value = cursor.getString(0);
                cursor.close();
                return value;
            } else {
                cursor.close();
                return null;
            }
        }
    }

    // sortOrder: 0 = unsorted, 1 = ascending, anything else = descending
    public static List<BeanModel> queryModels(int limit, String[] userIds, String filter, String orderBy, int sortOrder) {
        List<BeanModel> list = new ArrayList<>();
        if (!openDatabase()) {
            return list;
        } else {
            String sql = BeanModel.sql;
            // The caller's filter and orderBy are joined into the SQL text as given; only the user
            // ids are bound as parameters.
            filter = CursorHelper.buildWhereClause(filter);
            int i;
            List<String> args = new ArrayList<>();
            // userIds must be non-null; an empty array adds no user condition, so models of every
            // user match. For example, {"a","b"} appends (userid=? or userid=?) with args a and b.
            if (userIds.length > 0) {
                StringBuilder builder = new StringBuilder("(");

                for (i = 0; i < userIds.length; ++i) {
                    builder.append(i == 0 ? "userid=?" : " or userid=?");
                    args.add(String.valueOf(userIds[i]));
                }

                builder.append(")");
                filter = CursorHelper.appendCondition(filter, builder.toString());
            }

            sql = sql + filter;
            // With sortOrder 2, an empty orderBy and limit 20, the tail becomes " order by _id
            // DESC limit 20"; sortOrder 0 adds no ordering and ignores orderBy.
            if (sortOrder != 0) {
                sql = sql + " order by ";
                sql = sql + (TextUtils.isEmpty(orderBy) ? "_id" : orderBy);
                sql = sql + (sortOrder == 1 ? "" : " DESC");
            }

            if (limit > 0) {
                sql = sql + " limit " + limit;
            }

            try {
                // Passes null instead of an empty array when no user ids were bound.
                Cursor cursor = database.rawQuery(sql, args.isEmpty() ? null : args.toArray(new String[0]));

                while (cursor.moveToNext()) {
                    BeanModel model = new BeanModel();
                    model.getRecord(cursor);
                    list.add(model);
                }

                cursor.close();
            } catch (SQLiteException e) {
                Logger.logPlain("列标签：" + e.getMessage());
            }

            return list;
        }
    }

    public static BeanModel findModelByIdAndUser(String modelId, String userId) {
        if (!openDatabase()) {
            return null;
        }

        // An empty or null userId matches on modelId alone; otherwise both must match.
        String selection = "modelId = ?";
        String[] selectionArgs = new String[]{String.valueOf(modelId)};
        if (!TextUtils.isEmpty(userId)) {
            selection = selection + " and userid = ?";
            selectionArgs = new String[]{String.valueOf(modelId), userId};
        }

        BeanModel model = null;
        // Reads only a subset of columns; the cursor indexes below follow this projection, not the
        // order of the setters.
        Cursor cursor = database.query("ModelInfo", new String[]{"modelId", "userid", "labelname", "localMD5", "localPath", "syncflag", "createdate"}, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            // Any mapping exception is swallowed after model is created, so a partly filled model
            // can be returned; null means no row matched or the database is unavailable.
            try {
                model = new BeanModel();
                model.setmodelId(cursor.getString(0));
                // The userid column is stored through setZone.
                model.setZone(cursor.getString(1));
                model.setLabelName(cursor.getString(2));
                model.setLocalMd5(cursor.getString(3));
                model.setFlag(cursor.getInt(5));
                model.setFilePath(cursor.getString(4));
                model.setFileTime(StringUtils.formatDateTimeMillis(cursor.getLong(6)));
                model.setCloudTime("");
            } catch (Exception e) {
            }
        }

        cursor.close();
        return model;
    }

    public static List<BeanModel> listUnsyncedModels(String userId, int limit) {
        List<BeanModel> list = new ArrayList<>();
        if (!openDatabase()) {
            return list;
        } else {
            // Rows with syncflag 1 or less for this user count as pending, oldest createdate
            // first; a limit of 0 or less returns all of them.
            String sql = BeanModel.sql + " where syncflag <= 1 and userid=? order by createdate";
            if (limit > 0) {
                sql = sql + " limit " + limit;
            }

            try {
                Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(userId)});

                while(cursor.moveToNext()) {
                    BeanModel model = new BeanModel();
                    model.getRecord(cursor);
                    list.add(model);
                }

                cursor.close();
            } catch (SQLiteException e) {
                Logger.logPlain("列标签：" + e.getMessage());
            }

            return list;
        }
    }

    public static void saveLabelAttr(String modelId, String userId, String attrName, String attrValue) {
        if (!openDatabase()) {
            return;
        }

        String[] args = new String[]{modelId, userId, attrName, attrValue};
        // replace into lets SQLite overwrite a row that collides on a uniqueness constraint of
        // tblLabelAttr; without one it adds another row, and getLabelAttr reads the first match.
        database.execSQL("replace into tblLabelAttr (modelid,userid,attrname,attrvalue) values(?,?,?,?)", args);
    }
}
