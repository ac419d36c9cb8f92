/*
 * Defines the schema of the app's local SQLite database and lets Android's SQLiteOpenHelper build
 * or migrate it. Each table's CREATE statement is a string constant. Version 13 and a file path
 * from KMConfig go to the helper. When the file is first opened, onCreate runs every statement in
 * one pass and seeds nine default book rows. When an older file is opened, onUpgrade runs only the
 * steps for versions above the stored one. Asking to open a file marked with a newer version goes
 * to the superclass's downgrade handling.
 */
package com.brabevia.kmeditor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;

/**
 * 功能描述：打印相关数据表格
 */

public class KMModelLabelDBSqlite extends SQLiteOpenHelper {
    /**
     * 数据库版本
     */
    private static final int version = 13;
    /**
     * 数据库名称
     */
    private static final String DB_NAME = KMConfig.getDatabasePath() + "/km_kmprinter.db";

    /**
     * 系统属性设置
     */
    private static final String sqlSystem = "CREATE TABLE IF NOT EXISTS System (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "system_version TEXT" +
            ",system_device TEXT" +
            ",system_produce TEXT" +
            ",system_phone TEXT" +
            ");";

    /**
     * 用户登录信息设置
     */
    private static final String sqlUser = "CREATE TABLE IF NOT EXISTS User (userid varchar(100)" +
            ",spotid varchar(100)" +
            ",User_Account varchar(100) PRIMARY KEY" +
            ",User_Password varchar(100)" +
            ",User_Date varchar(100)" +
            ",User_Flag varchar(10)" +
            ",User_Auto varchar(10)" +
            ");";

    /**
     * Has no IF NOT EXISTS, so executing it against a database that already holds tbluserlog
     * throws; it is only run from onCreate, where the file is new.
     */
    private static final String sqltbluserlog = "CREATE TABLE tbluserlog (" +
            "uuid varchar(255) primary key" +
            ",userid varchar(40)" +
            ",op varchar(20)" +
            ",rtime long" +
            ",msg varchar(255)" +
            ",_createtime varchar(255)" +
            ",_userid varchar(255)" +
            ",_action  varchar(255)" +
            ",__submit varchar(1)" +
            ",__sync varchar(1)" +
            ",__updtime varchar(255)" +
            ");";

    /**
     * 上报信息
     */
    private String sqltblreport = "CREATE TABLE  IF NOT EXISTS tblreport (" +
            "uuid varchar(255) primary key" +
            ",spotid varchar(30)" +
            ",xyz varchar(100)" +
            ",tscode varchar(100)" +
            ",etime varchar(255)" +
            ",eid varchar(30)" +
            ",etype varchar(255)" +
            ",etitle varchar(255)" +
            ",etext text" +
            ",eattach varchar(255)" +
            ",_createtime varchar(255)" +
            ",_userid varchar(255)" +
            ",_action  varchar(255)" +
            ",__submit varchar(1)" +
            ",__sync varchar(1)" +
            ",__updtime varchar(255)" +
            ");";

    /**
     * 模板表
     */
    private static final String sqltblModelInfo = "CREATE TABLE if not exists [ModelInfo] (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT" +
            ",userid  varchar(12)" +
            ",modelID [nvarchar(50)]" +
            ", LabelName [nvarchar(100)]" +
            ",LabelSize nvarchar(80)" +
            ",LabelRotation int" +
            ",printParams int" +
            ",localPath [ntext]" +
            ",localMD5 varchar(100)" +
            ",localSize long" +
            ",description [ntext]" +
            ",createdate long" +
            ",[deleted] int" +
            ", [shared] int" +
            ");";

    /**
     * 标签记录表
     */
    private static final String sqltblLabelInfo = "CREATE TABLE if not exists [LabelInfo] (" +
            "userid  varchar(12)" +
            ",modelID [nvarchar(50)]" +
            ", labelID [nvarchar(50)]" +
            ", params ntext" +
            ",score int" +
            ",description [ntext]" +
            ",createdate long" +
            ",[deleted] int" +
            ", [shared] int" +
            ");";

    /**
     * 打印记录表
     */
    private static final String sqltblprinthis = "CREATE TABLE  IF NOT EXISTS tblprinthis (" +
            "uuid varchar(50) primary key" +
            ",userid varchar(12)" +
            ",modelID varchar(255)" +
            ",labelID varchar(50)" +
            ",labelspec varchar(255)" +
            ",serialid varchar(255)" +
            ",printtime varchar(255)" +
            ",printpos long" +
            ",printdevice varchar(255)" +
            ",imsi varchar(255)" +
            ",pngpath varchar(255)" +
            ",_createtime long" +
            ",_userid varchar(255)" +
            ",_action  varchar(255)" +
            ",__submit char(1)" +
            ",__sync char(1)" +
            ",__updtime long" +
            ");";

    /**
     * 项目表(最上级) 一个项目：项目分组，下一级又分项目；树结构：100 1.1-1.2-1.3
     */
    private static final String sqltblProject = "CREATE TABLE tblproject (" +
            "uuid varchar(255) primary key" +
            ",userid varchar(40)" +
            ",projectid varchar(20)" +
            ",projectname varchar(200)" +
            ",projectdesp text" +
            ",rtime long" +
            ",_createtime varchar(255)" +
            ",_userid varchar(255)" +
            ",_action  varchar(255)" +
            ",__submit varchar(1)" +
            ",__sync varchar(1)" +
            ",__updtime varchar(255)" +
            ");";
    /**
     * 项目分组表
     */
    private static final String sqltblProjectGroup = "CREATE TABLE tblprojectgroup (" +
            "uuid varchar(255) primary key" +
            ",userid varchar(12)" +
            ",groupid varchar(20)" +
            ",groupname varchar(200)" +
            ",groupdesp text" +
            ",groupnum integer" +
            ",projectid varchar(20)" +
            ",rtime long" +
            ",_createtime varchar(255)" +
            ",_userid varchar(255)" +
            ",_action  varchar(255)" +
            ",__submit varchar(1)" +
            ",__sync varchar(1)" +
            ",__updtime varchar(255)" +
            ");";
    /**
     * 项目框架表
     */
    private static final String sqltblProjectItem = "CREATE TABLE tblprojectitem (" +
            "uuid varchar(255) primary key" +
            ",userid varchar(40)" +
            ",projectid varchar(20)" +
            ",groupid varchar(20)" +
            ",itemid varchar(20)" +
            ",itemname varchar(200)" +
            ",itemdesp text" +
            ",cardinfo varchar(200)" +
            ",itemnum integer" +
            ",rtime long" +
            ",_createtime varchar(255)" +
            ",_userid varchar(255)" +
            ",_action  varchar(255)" +
            ",__submit varchar(1)" +
            ",__sync varchar(1)" +
            ",__updtime varchar(255)" +
            ");";
    /**
     * 项目原子表
     */
    private static final String sqltblProjectAtom = "CREATE TABLE tblprojectatom (" +
            "uuid varchar(255) primary key" +
            ",projectid varchar(20)" +
            ",groupid varchar(20)" +
            ",itemid varchar(20)" +
            ",atomid varchar(20)" +
            ",atomname varchar(200)" +
            ",atomdesp text" +
            ",cardinfo varchar(200)" +
            ",atomnum integer" +
            ",rtime long" +
            ",_createtime varchar(255)" +
            ",_userid varchar(255)" +
            ",_action  varchar(255)" +
            ",__submit varchar(1)" +
            ",__sync varchar(1)" +
            ",__updtime varchar(255)" +
            ");";
    /**
     * 同步记录：第一条最早同步记录，上一次同步记录tlast, slast
     */
    private static final String sqltblrecordsync = "CREATE TABLE  IF NOT EXISTS tblrecordsync (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT" +
            ",syncname varchar(100)" +
            ",tfirst varchar(100)" +
            ",sfirst varchar(100)" +
            ",tlast varchar(100)" +
            ",slast varchar(100)" +
            ",numkeep integer" +
            ",lastcheck varchar(100)" +
            ");";

    /**
     * 文件同步
     */
    private static final String sqltblfilesync = "CREATE TABLE  IF NOT EXISTS tblfilesync (" +
            "_id varchar(100)" +
            ",fileid varchar(100)" +
            ",filename varchar(100)" +
            ",filepath varchar(100)" +
            ",fileext varchar(100)" +
            ",fileurl varchar(100)" +
            ",filesize integer" +
            ",filednld integer" +
            ",tdnld varchar(100)" +
            ",status integer" +
            ",lastcheck varchar(100)" +
            ");";
    /**
     * 班级
     */
    private static final String sqltblStudentClass = "CREATE TABLE if not exists [tblStudentClass] (" +
            "classID [nvarchar(50)] PRIMARY KEY" +
            ", userid  varchar(12)" +
            ",cName [nvarchar(100)]" +
            ",cSize nvarchar(80)" +
            ",cPath [ntext]" +
            ",cMD5 varchar(100)" +
            ",description [ntext]" +
            ",createdate long" +
            ",[deleted] int" +
            ", [shared] int" +
            ");";
    /**
     * 密封答题卡
     */
    private static final String sqltblStudentQuestion = "CREATE TABLE if not exists [tblStudentQuestion] (" +
            "qID [nvarchar(50)] PRIMARY KEY" +
            ", userid  varchar(12)" +
            ",qName [nvarchar(100)]" +
            ",qSize nvarchar(80)" +
            ",qPath [ntext]" +
            ",qMD5 varchar(100)" +
            ",qbookid varchar(100)" +
            ",qclass varchar(100)" +
            ",qgrade varchar(100)" +
            ",qgroup varchar(100)" +
            ",qstyle varchar(100)" +
            ",description [ntext]" +
            ",createdate long" +
            ",[deleted] int" +
            ", [shared] int" +
            ");";
    /**
     * 书
     */
    private static final String sqltblStudentBook = "CREATE TABLE if not exists [tblStudentBook] (" +
            "bookID [nvarchar(50)] PRIMARY KEY" +
            ", userid  varchar(12)" +
            ",bName [nvarchar(100)]" +
            ",bclass varchar(100)" +
            ",bgrade varchar(100)" +
            ",bgroup nvarchar(100)" +
            ",bstyle nvarchar(100)" +
            ",bPath [ntext]" +
            ",bMD5 varchar(100)" +
            ",description [ntext]" +
            ",createdate long" +
            ",[deleted] int" +
            ", [shared] int" +
            ");";
    /**
     * 照片
     */
    private static final String sqltblStudentPhoto = "CREATE TABLE if not exists [tblStudentPhoto] (" +
            "photoid [nvarchar(50)] PRIMARY KEY" +
            ", userid  varchar(12)" +
            ",pName [nvarchar(100)]" +
            ",pOrigin varchar(100)" +
            ",pSmall varchar(100)" +
            ",pCurrent varchar(100)" +
            ",description [ntext]" +
            ",createdate long" +
            ",[deleted] int" +
            ", [shared] int" +
            ");";

    /**
     * 序列号
     */
    private static final String sqltblSerial = "CREATE TABLE if not exists [tblSerial] (" +
            "sID [nvarchar(50)] PRIMARY KEY" +
            ", userid  varchar(12)" +
            ",sName [nvarchar(100)]" +
            ",sValue nvarchar(80)" +
            ",sFormat nvarchar(80)" +
            ",sStep integer" +
            ",description [ntext]" +
            ",createdate long" +
            ",[deleted] int" +
            ", [shared] int" +
            ");";

    /**
     * Like tbluserlog this has no IF NOT EXISTS; in onUpgrade it runs inside its own try with an
     * empty catch, so a "table already exists" error there is dropped and the upgrade goes on.
     */
    private static final String sqltblHunanData = "CREATE TABLE tblHunanData (" +
            "uuid varchar(255) primary key" +
            ",id int" +
            ",code varchar(100)" +
            ",text1 varchar(200)" +
            ",text2 varchar(200)" +
            ",rtime long" +
            ",_createtime varchar(255)" +
            ",_userid varchar(255)" +
            ",_action  varchar(255)" +
            ",__submit varchar(1)" +
            ",__sync varchar(1)" +
            ",__updtime varchar(255)" +
            ");";
    /**
     * Created in onCreate and by the version-13 step of onUpgrade; the rtime column is declared
     * "long", which SQLite's type-affinity rules map to NUMERIC.
     */
    private static final String sqltblHunanLog = "CREATE TABLE tblHunanLog (" +
            "uuid varchar(255) primary key" +
            ",epc varchar(100)" +
            ",rssi varchar(200)" +
            ",loc varchar(200)" +
            ",rtime long" +
            ",_createtime varchar(255)" +
            ",_userid varchar(255)" +
            ",_action  varchar(255)" +
            ",__submit varchar(1)" +
            ",__sync varchar(1)" +
            ",__updtime varchar(255)" +
            ");";

    /**
     * 初始化数据库
     *
     * @param context 上下文
     */
    public KMModelLabelDBSqlite(Context context) {
        // Passing null as the factory selects the default cursor factory, and version (13) is what
        // the helper compares with the version stored in the file to choose onCreate, onUpgrade or
        // onDowngrade. DB_NAME is a static final built from KMConfig.getDatabasePath() when the
        // class loads, so that path must be available before this class is first used.
        super(context, DB_NAME, null, version);
        // The database is not opened here; onCreate or onUpgrade only run later, when a readable
        // or writable database is first requested from this helper.
        Clog.v("！初始化数据库:" + DB_NAME);
    }

    /**
     * 创建数据库
     *
     * @param db 数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by the helper only when the file has no stored version, so every table is created
        // fresh here, including the tables that older installs get through onUpgrade.
        Clog.v("实施创建创建数据库！");
        // One try covers all statements: if any of them throws, the remaining statements in this
        // block do not run, and the exception is only logged.
        try {

            // System and the other tables declared with IF NOT EXISTS would not fail if the table
            // were already present.
            db.execSQL(sqlSystem);
            // User_Account is the primary key, so one row exists per account name; a second insert
            // with the same account fails unless the caller replaces.
            db.execSQL(sqlUser);
            // This statement has no IF NOT EXISTS; on a new file that is fine, but it would end
            // the whole block if the table were somehow already there.
            db.execSQL(sqltbluserlog);
            db.execSQL(sqltblreport);
            // ModelInfo is the only table here apart from System and tblrecordsync with an INTEGER
            // PRIMARY KEY AUTOINCREMENT, so its _id values are assigned by SQLite and not reused.
            db.execSQL(sqltblModelInfo);
            db.execSQL(sqltblLabelInfo);
            // tblprinthis keys rows by a caller-supplied uuid and stores _createtime and __updtime
            // as "long" rather than the varchar used by the other sync-style tables.
            db.execSQL(sqltblprinthis);
            Clog.v("#####1");
            // None of the project tables declare foreign keys, so creating the group table before
            // the project table has no effect on the result; they are linked only by the
            // projectid, groupid and itemid text columns.
            db.execSQL(sqltblProjectGroup);
            db.execSQL(sqltblProject);
            db.execSQL(sqltblProjectItem);
            db.execSQL(sqltblProjectAtom);
            Clog.v("#####2");
            // tblrecordsync keeps, per syncname, the first and last sync values in tfirst/sfirst
            // and tlast/slast.
            db.execSQL(sqltblrecordsync);
            db.execSQL(sqltblfilesync);
            Clog.v("#####3");
            // tblStudentClass, tblStudentQuestion and tblStudentBook are also created by the
            // version 5 and version 10 steps of onUpgrade, which older installs take instead of
            // this path.
            db.execSQL(sqltblStudentClass);
            db.execSQL(sqltblStudentQuestion);
            db.execSQL(sqltblStudentBook);
            // These seed inserts give only bclass and bname, so bookID stays NULL in these rows;
            // the matching inserts in onUpgrade supply a bookID from KMString.genUUID(). The nine
            // rows use bclass codes 1001 to 1009, one per subject name.
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1001','语文')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1002','数学')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1003','英语')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1004','物理')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1005','化学')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1006','地理')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1007','历史')");
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1008','生物')");
            // The //v11 to //v13 markers tie the three tables below to the onUpgrade steps with
            // the same version thresholds, keeping a fresh install at the same schema as an
            // upgraded one.
            db.execSQL("insert into tblStudentBook (bclass,bname) values('1009','政治')");
            //v11
            db.execSQL(sqltblSerial);
            //v12
            db.execSQL(sqltblHunanData);
            //v13
            db.execSQL(sqltblHunanLog);
        } catch (Exception e) {
            // Only the message is logged; the helper still records version 13 as applied, since
            // the exception does not leave this method.
            Clog.v(e.getMessage());
        }
    }

    /**
     * 按照版本号进行数据库更新
     *
     * @param db         数据库
     * @param oldVersion 老版本号
     * @param newVersion 新版本号
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Steps are cumulative and checked in ascending order: for example, oldVersion 9 skips
        // this block and runs the steps for versions below 10, 11, 12 and 13, while oldVersion 12
        // runs only the version-13 step. newVersion is not consulted; each step depends only on
        // oldVersion.
        if (oldVersion < 5) {
            // Each step has its own try, so a failure in one step does not stop the later ones.
            try {
                // Both statements use IF NOT EXISTS, so re-running this step on a file that
                // already holds these tables does nothing.
                db.execSQL(sqltblStudentClass);
                db.execSQL(sqltblStudentQuestion);
            } catch (Exception e) {
            }
        }
        // For any install older than version 10, tblStudentBook and tblStudentPhoto are created
        // and the nine default books are inserted.
        if (oldVersion < 10) {
            try {
                // Because of IF NOT EXISTS this does not fail if tblStudentBook already exists,
                // and the inserts below then still add their rows to it.
                db.execSQL(sqltblStudentBook);
                db.execSQL(sqltblStudentPhoto);
                //添加默认书数据
                db.execSQL("insert into tblStudentBook (bookID,bclass,bname) values('" + KMString.genUUID() + "','1001','语文')");
                // Each insert calls KMString.genUUID() separately, so each seeded book gets its
                // own bookID value for the primary key.
                db.execSQL("insert into tblStudentBook (bookID,bclass,bname) values('" + KMString.genUUID() + "','1002','数学')");
                db.execSQL("insert into tblStudentBook (bookID,bclass,bname) values('" + KMString.genUUID() + "','1003','英语')");
                db.execSQL("insert into tblStudentBook (bookID,bclass,bname) values('" + KMString.genUUID() + "','1004','物理')");
                db.execSQL("insert into tblStudentBook (bookID,bclass,bname) values('" + KMString.genUUID() + "','1005','化学')");
                db.execSQL("insert into tblStudentBook (bookID,bclass,bname) values('" + KMString.genUUID() + "','1006','地理')");
                db.execSQL("insert into tblStudentBook (bookID,bclass,bname) values('" + KMString.genUUID() + "','1007','历史')");
                db.execSQL("insert into tblStudentBook (bookID,bclass,bname) values('" + KMString.genUUID() + "','1008','生物')");
                db.execSQL("insert into tblStudentBook (bookID,bclass,bname) values('" + KMString.genUUID() + "','1009','政治')");

            } catch (Exception e) {
                // A failure part-way through this block leaves the statements before it applied
                // and skips the rest of this step only; the message is logged and the later steps
                // still run.
                Clog.v(e.getMessage());
            }
        }
        //更新序列号
        if (oldVersion < 11) {
            // From version 11 the serial-number table tblSerial exists; with IF NOT EXISTS and an
            // empty catch this step is harmless on a file that already has it.
            try {
                db.execSQL(sqltblSerial);
            } catch (Exception e) {
            }
        }
        // The version-12 step adds tblHunanData, whose statement has no IF NOT EXISTS, so an
        // existing table makes execSQL throw and the empty catch ignores it.
        if (oldVersion < 12) {
            try {
                db.execSQL(sqltblHunanData);
            } catch (Exception e) {
            }
        }
        // The version-13 step matches the current version constant, so after it runs the file is
        // at the schema that onCreate produces for new installs.
        if (oldVersion < 13) {
            try {
                db.execSQL(sqltblHunanLog);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 返回降级操作
     *
     * @param db         数据库
     * @param oldVersion 老版本号
     * @param newVersion 新版本号
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delegates to SQLiteOpenHelper's default, which throws an SQLiteException instead of
        // opening a file whose stored version is above 13.
        super.onDowngrade(db, oldVersion, newVersion);
    }

}
