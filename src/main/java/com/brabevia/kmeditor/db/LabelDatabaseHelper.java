/*
 * Creates, and on a version change rebuilds, the SQLite schema for label models, print history,
 * serial counters, sync bookkeeping and several study, project and data tables, all in one file.
 * SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the stored version is below 9 and
 * onDowngrade when it is above. onUpgrade, and onDowngrade from stored versions below 26, run
 * dropAllTables and then createTables, in that order. dropAllTables keeps System and User, which
 * createTables builds with IF NOT EXISTS, so those two keep their rows across a rebuild. Every
 * other table comes back empty except the seeded tblStudentBook rows.
 */
package com.brabevia.kmeditor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabevia.kmeditor.AppConfig;

import app.util.Logger;

public class LabelDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Evaluated once when the class loads, so AppConfig.getDatabaseDir() must already give the
     * intended directory by then. Because the name handed to the helper is a full path, Android
     * opens the file at that path rather than in the app's default database folder.
     */
    private static final String databasePath = AppConfig.getDatabaseDir() + "/km_kmprinter.db";

    public LabelDatabaseHelper(Context context) {
        // The version 9 is compared with the one stored in the file on the first
        // getWritableDatabase or getReadableDatabase call: 0 (a new file) leads to onCreate, lower
        // to onUpgrade, higher to onDowngrade. The framework runs that callback inside a
        // transaction and records version 9 only if the callback returns normally.
        super(context, databasePath, null, 9);
        Logger.logPlain("初始化数据库:" + databasePath);
    }

    /**
     * Every statement runs inside one try block. The first failing statement therefore skips all
     * later ones, and the error is logged and rethrown. Statements written as plain CREATE TABLE need the
     * table to be absent. That holds on a new file and right after dropAllTables, so this method
     * must only run in those two cases.
     */
    private void createTables(SQLiteDatabase db) {
        Logger.logPlain("实施创建数据库！");
        // Since the framework's transaction encloses this call, the rethrow below rolls back every
        // statement already run in this pass, including the drops done just before by
        // dropAllTables, and the stored version keeps its old value.
        try {
            // On a rebuild these IF NOT EXISTS statements find the kept System and User tables and
            // leave them untouched, so a column added to either definition reaches new files only,
            // not upgraded ones.
            db.execSQL("CREATE TABLE IF NOT EXISTS System (_id INTEGER PRIMARY KEY AUTOINCREMENT,system_version TEXT,system_device TEXT,system_produce TEXT,system_phone TEXT);");

            // User_Account is the key, so a plain insert of an account that already has a row is
            // refused.
            db.execSQL("CREATE TABLE IF NOT EXISTS User ("
                    + "userid varchar(100),"
                    + "spotid varchar(100),"
                    + "User_Account varchar(100) PRIMARY KEY,"
                    + "User_Password varchar(100),"
                    + "User_Date varchar(100),"
                    + "User_Flag varchar(10),"
                    + "User_Auto varchar(10)"
                    + ");");

            // 切换用户列表 (personal/ChangeUserActivity)
            db.execSQL("CREATE TABLE IF NOT EXISTS userlogin (user varchar(100), name varchar(100), userid varchar(100), userimg varchar(255), encid varchar(100));");

            // Plain CREATE TABLE, so an existing tbluserlog makes this fail and skips everything
            // after it. Like tblreport, tblprinthis, tblserial, the four project tables and the
            // two Hunan tables, it ends in the six bookkeeping columns _createtime through
            // __updtime. tblprinthis and tblserial declare _createtime and __updtime as long, the
            // others as varchar.
            db.execSQL("CREATE TABLE tbluserlog ("
                    + "uuid varchar(255) primary key,"
                    + "userid varchar(40),op varchar(20),"
                    + "rtime long,"
                    + "msg varchar(255),"
                    + "_createtime varchar(255),"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit varchar(1),"
                    + "__sync varchar(1),"
                    + "__updtime varchar(255)"
                    + ");");

            db.execSQL("CREATE TABLE  IF NOT EXISTS tblreport ("
                    + "uuid varchar(255) primary key,"
                    + "spotid varchar(30),"
                    + "xyz varchar(100),"
                    + "tscode varchar(100),"
                    + "etime varchar(255),"
                    + "eid varchar(30),"
                    + "etype varchar(255),"
                    + "etitle varchar(255),"
                    + "etext text,"
                    + "eattach varchar(255),"
                    + "_createtime varchar(255),"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit varchar(1),"
                    + "__sync varchar(1),"
                    + "__updtime varchar(255)"
                    + ");");



            // SQLite treats declared types only as affinity hints: types containing CHAR or TEXT,
            // bracketed or not, get TEXT affinity, int gets INTEGER, and long gets NUMERIC.
            // modelID has no unique constraint and both ModelInfo indexes below are non-unique, so
            // several rows may share a modelID.
            db.execSQL("CREATE TABLE if not exists [ModelInfo] (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "userid  varchar(20),"
                    + "modelID [nvarchar(50)],"
                    + " LabelName [nvarchar(100)],"
                    + "LabelSize nvarchar(80),"
                    + "LabelRotation int,"
                    + "printParams [ntext],"
                    + "localPath [ntext],"
                    + "localMD5 varchar(100),"
                    + "createdate long,"
                    + "description [ntext],"
                    + "syncflag int default 0,"
                    + "[deleted] int, "
                    + "[shared] int"
                    + ");");

            // Same layout idea as ModelInfo, plus originID, labelPath, dataPath and score. userid
            // is declared varchar(12) here, but SQLite does not enforce declared lengths, so
            // longer ids are stored whole.
            db.execSQL("CREATE TABLE if not exists [tblLabelInfo] ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "userid  varchar(12),"
                    + "modelID [nvarchar(50)],"
                    + " originID [nvarchar(50)],"
                    + " labelName varchar(40),"
                    + "labelPath [nvarchar(100)],"
                    + "dataPath [nvarchar(100)],"
                    + "params ntext,"
                    + "score int,"
                    + "description [ntext],"
                    + "createdate long,"
                    + "[deleted] int, "
                    + "[shared] int"
                    + ");");

            // One history row per uuid, the same uuid LabelManager.saveHistoryRecord uses to name
            // the page image file. serialid allows the longest text of these columns because it
            // receives a 2D barcode's shown text.
            db.execSQL("CREATE TABLE  IF NOT EXISTS tblprinthis ("
                    + "uuid varchar(50) primary key,"
                    + "userid varchar(12),"
                    + "keyid varchar(50),"
                    + "modelID varchar(50),"
                    + "labelID varchar(50),"
                    + "labelspec varchar(255),"
                    + "serialid varchar(1024),"
                    + "printtime varchar(255),"
                    + "printpos varchar(255),"
                    + "printdevice varchar(255),"
                    + "imsi varchar(255),"
                    + "content text,"
                    + "pngpath varchar(255),"
                    + "_createtime long,"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit char(1),"
                    + "__sync char(1),"
                    + "__updtime long"
                    + ");");


            // The composite key allows exactly one attrvalue per attribute name for each model and
            // user pair, for example the single HOMEPOS row LabelManager reads and advances. When
            // an insert omits createdate, SQLite fills it with local time as text in the form
            // YYYY-MM-DD HH:MM:SS.
            db.execSQL("CREATE TABLE if not exists tblLabelAttr ("
                    + "modelID nvarchar(50) NOT NULL,"
                    + " userid  varchar(12) NOT NULL,"
                    + "attrname varchar(20) NOT NULL,"
                    + "attrvalue varchar(100),"
                    + "createdate TIMESTAMP default (datetime('now', 'localtime')),"
                    + "CONSTRAINT key_ PRIMARY KEY (modelID,userid,attrname)"
                    + ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS tblserial ("
                    + "uuid varchar(50) primary key,"
                    + "serialname varchar(100),"
                    + "serialvalue varchar(255),"
                    + "serialformat varchar(255),"
                    + "serialstep integer,"
                    + "_createtime long,"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit char(1),"
                    + "__sync char(1),"
                    + "__updtime long"
                    + ");");

            // dropAllTables lists only entries of type table, and SQLite drops a table's indexes
            // together with it, so these IF NOT EXISTS statements never meet a stale index. The
            // two-column indexes also serve lookups on their first column alone.
            db.execSQL("CREATE INDEX IF NOT EXISTS tblprinthis_idx1 on tblprinthis(keyid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tblprinthis_idx2 on tblprinthis(userid,keyid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ModelInfo_idx1 on ModelInfo(modelID)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ModelInfo_idx2 on ModelInfo(userid,modelID)");
            // These numbered log markers show how far creation got: the last one printed before
            // the logged error tells which block the failing statement was in.
            Logger.logPlain("#####1");

            // tblrecordsync and tblfilesync use IF NOT EXISTS, unlike the project and Hunan
            // tables, so on their own they never stop a rerun.
            db.execSQL("CREATE TABLE  IF NOT EXISTS tblrecordsync (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "syncname varchar(100)," +
                    "tfirst varchar(100)," +
                    "sfirst varchar(100)," +
                    "tlast varchar(100)," +
                    "slast varchar(100)," +
                    "numkeep integer," +
                    "lastcheck varchar(100)" +
                    ");");

            db.execSQL("CREATE TABLE  IF NOT EXISTS tblfilesync (" +
                    "_id varchar(100)," +
                    "fileid varchar(100)," +
                    "filename varchar(100)," +
                    "filepath varchar(100)," +
                    "fileext varchar(100)," +
                    "fileurl varchar(100)," +
                    "filesize integer," +
                    "filednld integer," +
                    "tdnld varchar(100)," +
                    "status integer," +
                    "lastcheck varchar(100)" +
                    ");");

            Logger.logPlain("#####2");

            db.execSQL("CREATE TABLE tblprojectgroup ("
                    + "uuid varchar(255) primary key,"
                    + "userid varchar(12),"
                    + "groupid varchar(20),"
                    + "groupname varchar(200),"
                    + "groupdesp text,"
                    + "groupnum integer,"
                    + "misc text,"
                    + "icon varchar(100),"
                    + "rtime long,"
                    + "_createtime varchar(255),"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit varchar(1),"
                    + "__sync varchar(1),"
                    + "__updtime varchar(255)"
                    + ");");

            db.execSQL("CREATE TABLE tblproject ("
                    + "uuid varchar(255) primary key,"
                    + "userid varchar(40),"
                    + "projectid varchar(20),"
                    + "projectname varchar(200),"
                    + "projectdesp text,"
                    + "rtime long,"
                    + "_createtime varchar(255),"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit varchar(1),"
                    + "__sync varchar(1),"
                    + "__updtime varchar(255)"
                    + ");");

            db.execSQL("CREATE TABLE tblprojectitem ("
                    + "uuid varchar(255) primary key,"
                    + "userid varchar(40),"
                    + "projectid varchar(20),"
                    + "groupid varchar(20),"
                    + "itemid varchar(20),"
                    + "itemname varchar(200),"
                    + "itemdesp text,"
                    + "cardinfo varchar(200),"
                    + "itemnum integer,"
                    + "rtime long,"
                    + "_createtime varchar(255),"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit varchar(1),"
                    + "__sync varchar(1),"
                    + "__updtime varchar(255)"
                    + ");");

            db.execSQL("CREATE TABLE tblprojectatom ("
                    + "uuid varchar(255) primary key,"
                    + "projectid varchar(20),"
                    + "groupid varchar(20),"
                    + "itemid varchar(20),"
                    + "atomid varchar(20),"
                    + "atomname varchar(200),"
                    + "atomdesp text,"
                    + "cardinfo varchar(200),"
                    + "atomnum integer,"
                    + "rtime long,"
                    + "_createtime varchar(255),"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit varchar(1),"
                    + "__sync varchar(1),"
                    + "__updtime varchar(255)"
                    + ");");
            Logger.logPlain("#####3");

            db.execSQL("CREATE TABLE if not exists [tblStudentClass] ("
                    + "classID [nvarchar(50)] PRIMARY KEY,"
                    + " userid  varchar(12),"
                    + "cName [nvarchar(100)],"
                    + "cSize nvarchar(80),"
                    + "cPath [ntext],"
                    + "cMD5 varchar(100),"
                    + "description [ntext],"
                    + "createdate long,"
                    + "[deleted] int, "
                    + "[shared] int"
                    + ");");

            db.execSQL("CREATE TABLE if not exists [tblStudentQuestion] ("
                    + "qID [nvarchar(50)] PRIMARY KEY,"
                    + " userid  varchar(12),"
                    + "qName [nvarchar(100)],"
                    + "qSize nvarchar(80),"
                    + "qPath [ntext],"
                    + "qMD5 varchar(100),"
                    + "qbookid varchar(100),"
                    + "qclass varchar(100),"
                    + "qgrade varchar(100),"
                    + "qgroup varchar(100),"
                    + "qstyle varchar(100),"
                    + "description [ntext],"
                    + "createdate long,"
                    + "[deleted] int, "
                    + "[shared] int"
                    + ");");

            db.execSQL("CREATE TABLE if not exists [tblStudentPhoto] ("
                    + "photoid [nvarchar(50)] PRIMARY KEY,"
                    + " userid  varchar(12),"
                    + "pName [nvarchar(100)],"
                    + "pOrigin varchar(100),"
                    + "pSmall varchar(100),"
                    + "pCurrent varchar(100),"
                    + "description [ntext],"
                    + "createdate long,"
                    + "[deleted] int, "
                    + "[shared] int"
                    + ");");

            db.execSQL("CREATE TABLE if not exists [tblStudentBook] ("
                    + "bookID [nvarchar(50)] PRIMARY KEY,"
                    + " userid  varchar(12),"
                    + "bName [nvarchar(100)],"
                    + "bclass varchar(100),"
                    + "bgrade varchar(100),"
                    + "bgroup nvarchar(100),"
                    + "bstyle nvarchar(100),"
                    + "bPath [ntext],"
                    + "bMD5 varchar(100),"
                    + "description [ntext],"
                    + "createdate long,"
                    + "[deleted] int, "
                    + "[shared] int"
                    + ");");

            // Seeds nine rows with bclass codes 1001 to 1009 and one subject name each, leaving
            // every other column NULL. These inserts have no guard of their own, and a rebuild
            // does not duplicate them only because dropAllTables removes tblStudentBook first.
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1001','语文')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1002','数学')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1003','英语')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1004','物理')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1005','化学')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1006','地理')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1007','历史')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1008','生物')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1009','政治')");

            db.execSQL("CREATE TABLE if not exists [tblSerial] ("
                    + "sID [nvarchar(50)] PRIMARY KEY,"
                    + " userid  varchar(12),"
                    + "sName [nvarchar(100)],"
                    + "sValue nvarchar(80),"
                    + "sFormat nvarchar(80),"
                    + "sStep integer,"
                    + "description [ntext],"
                    + "createdate long,"
                    + "[deleted] int, "
                    + "[shared] int"
                    + ");");

            db.execSQL("CREATE TABLE tblHunanData ("
                    + "uuid varchar(255) primary key,"
                    + "id int,"
                    + "code varchar(100),"
                    + "text1 varchar(200),"
                    + "text2 varchar(200),"
                    + "rtime long,"
                    + "_createtime varchar(255),"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit varchar(1),"
                    + "__sync varchar(1),"
                    + "__updtime varchar(255)"
                    + ");");

            db.execSQL("CREATE TABLE tblHunanLog ("
                    + "uuid varchar(255) primary key,"
                    + "epc varchar(100),"
                    + "rssi varchar(200),"
                    + "loc varchar(200),"
                    + "rtime long,"
                    + "_createtime varchar(255),"
                    + "_userid varchar(255),"
                    + "_action  varchar(255),"
                    + "__submit varchar(1),"
                    + "__sync varchar(1),"
                    + "__updtime varchar(255)"
                    + ");");

            // tblEmbedRecord and tblEmbedCategory declare no key, so duplicate uuid values are
            // accepted, and updateTime has no default, so it stays NULL unless it is written.
            db.execSQL("create table tblEmbedRecord(" +
                    "uuid varchar(100)," +
                    "userid varchar(100)," +
                    "bid varchar(100)," +
                    "qid varchar(100)," +
                    "qname varchar(100)," +
                    "qclass varchar(100)," +
                    "qpicpath varchar(100)," +
                    "qpicstatus int," +
                    "qcontent varchar(100)," +
                    "qrefer varchar(100)," +
                    "qnotes varchar(100)," +
                    "_createtime varchar(100)," +
                    "updateTime TIMESTAMP," +
                    "sync varchar(100)" +
                    ")");

            db.execSQL("create table tblEmbedCategory (" +
                    "uuid varchar(100)," +
                    "userid varchar(100)," +
                    "bid varchar(100)," +
                    "bname varchar(100)," +
                    "bclass varchar(100)," +
                    "bgrade varchar(100)," +
                    "bgroup varchar(100)," +
                    "bstyle varchar(100)," +
                    "bdescription varchar(100)," +
                    "bpic varchar(100)," +
                    "_createtime varchar(100)," +
                    "updateTime TIMESTAMP," +
                    "sync varchar(100)" +
                    ")");

        } catch (Exception e) {
            Logger.logPlain(e.getMessage());
            throw e;
        }
    }

    // drops every table except the system, user and SQLite/Android bookkeeping tables
    private void dropAllTables(SQLiteDatabase db) {
        // The four kept names are compared ignoring case, matching SQLite's case-insensitive table
        // names. sqlite_sequence is SQLite's own AUTOINCREMENT counter table and cannot be
        // dropped, and android_metadata holds the locale row Android writes into the database.
        Logger.logPlain("删除所有已存在的表");
        Cursor cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type ='table'", null);
        while (cursor.moveToNext()) {
            String table = cursor.getString(0);
            if (table.equalsIgnoreCase("System")
                    || table.equalsIgnoreCase("sqlite_sequence")
                    || table.equalsIgnoreCase("User")
                    || table.equalsIgnoreCase("android_metadata")) {
                continue;
            }
            Logger.logPlain("delete " + table);
            // Each drop also removes that table's indexes, for example dropping tblprinthis takes
            // tblprinthis_idx1 and tblprinthis_idx2 with it.
            db.execSQL("drop table " + table);
        }
        cursor.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once on a new file, where no table exists yet, so the plain CREATE TABLE statements
        // succeed and the seed rows go in once.
        createTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logPlain("## 数据库降级了 ##：" + oldVersion + "-->" + newVersion);
        // Only stored versions below 26 are rebuilt. With this helper at version 9, a file at
        // version 12 is dropped and recreated, while one at 30 keeps its tables and rows and is
        // still recorded as version 9 once this returns.
        if (oldVersion == newVersion) {
            return;
        }
        if (oldVersion < 26) {
            dropAllTables(db);
            createTables(db);
            Logger.logPlain("after DnDowngrade");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logPlain("## 数据库升级了 ##：" + oldVersion + "-->" + newVersion);
        // Any older file is rebuilt without migration. Going from 8 to 9, for example, drops
        // models, print history, serials, label attributes and every other table except System and
        // User, then recreates them empty apart from the seeded books.
        if (oldVersion < newVersion) {
            dropAllTables(db);
            createTables(db);
            Logger.logPlain("after Upgradw");
        }
    }
}
