/*
 * Creates and migrates an SQLite schema at version 8. The schema has a description table, a column
 * table and a data table holding JSON text per table name, plus a name/value parameter table.
 * Unique indexes are set on (tblname, paramname) and on (tblname, rowuuid). Upgrading from an
 * older version adds rowuuid to the data table, fills it from _id, and then creates its index.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.MessageLog;

public class DatabaseHelper extends SQLiteOpenHelper {

	String SQL_CREATE_DESCRIPTION = "create table if not exists tbldescription (_id integer primary key autoincrement,"
			+ "tblname varchar(20),title varchar(128),format varchar(2048),style integer default 0)";

	String SQL_CREATE_COLUMN = "create table if not exists tblcolumn (_id integer primary key autoincrement,"
			+ "tblname varchar(20),jsontext varchar(2048))";
	
	String SQL_CREATE_DATA = "create table if not exists tbldata (_id integer primary key autoincrement,"
			+ "rowuuid varchar(32),tblname varchar(20),jsontext varchar(2048))";
	
	String SQL_CREATE_PARAM = "create table if not exists tblparam (tblname varchar(20),"
			+ "paramname varchar(100),paramval varchar(100))";
	
	String SQL_CREATE_PARAM_INDEX = "create Unique Index tblParam_idx1 on tblparam(tblname,paramname)"; 
	
	/**
	 * SQLite table names are case-insensitive, so tblData refers to tbldata.
	 */
	String SQL_CREATE_DATA_INDEX = "create Unique Index tblData_idx1 on tblData(tblname,rowuuid)"; 


	public DatabaseHelper(Context context, String name) {
		// Version 8 matches the threshold tested in onUpgrade.
		super(context, name, null, 8);
	}



	@Override
	public void onCreate(SQLiteDatabase db) {
		MessageLog.logVerbose("####","onCreate");
		// If a statement fails, the rest are skipped and the stack trace is printed. The open
		// still completes.
		try {
			db.execSQL(SQL_CREATE_DESCRIPTION);
			db.execSQL(SQL_CREATE_COLUMN);
			db.execSQL(SQL_CREATE_DATA);
			db.execSQL(SQL_CREATE_PARAM);
			db.execSQL(SQL_CREATE_PARAM_INDEX);
			db.execSQL(SQL_CREATE_DATA_INDEX);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MessageLog.logVerbose("####","onUpgrade");
		// Filling rowuuid from _id gives each existing row a distinct value before the unique
		// index is built.
		if(oldVersion < 8){//旧数据库
			try {
				//修改tbldata表，增加uuid字段
				db.execSQL("alter table tblData add rowuuid varchar(32)");

				//初始化uuid字段，设置为rowid
				db.execSQL("update tblData set rowuuid=_id");


				//为tbldata增加rowuuid做unique index
				db.execSQL(SQL_CREATE_DATA_INDEX);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
