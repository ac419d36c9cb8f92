/*
 * Row of the tblLabelInfo table. The static sql lists the columns in the order getRecord reads
 * them by position, and saveRecord writes the fields back through a compiled statement with bound
 * parameters.
 */
package com.brabevia.kmeditor.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import app.util.StringUtils;
import app.database.DatabaseManager;

/**
 *  保存的label数据
 */
public class BeanLabel {
    /**
     * Column order must match the indices in getRecord, 0 for _id through 10 for createdate;
     * reordering one breaks the other.
     */
    public static String sql = "select _id,LabelName,userid,modelID,originID,labelPath,dataPath,params,score,description,createdate from tblLabelInfo";
    public int _id;
    //标签名称
    public String LabelName;
    public String labelPath = "";
    //数据路径
    public String dataPath = "";
    //参数
    public String params = "";
    public int score;//分数
    //文件描述
    public String description = "";
    //生成时间
    public long createdate;
    public String modelID;          //标签模型ID
    public String originID;     //原始标签
    public String userid = "";

    /**
     * Expects a cursor from the static sql already positioned on a row, and reads by index, not by
     * name.
     */
    public void getRecord(Cursor cursor) {
        //tblLabelInfo
        _id = cursor.getInt(0);
        LabelName = cursor.getString(1);
        userid = cursor.getString(2);
        modelID = cursor.getString(3);
        originID = cursor.getString(4);

        labelPath = cursor.getString(5);
        dataPath = cursor.getString(6);
        params = cursor.getString(7);
        score = cursor.getInt(8);
        description = cursor.getString(9);
        createdate = cursor.getLong(10);

        // A null or empty params column is normalised to an empty string.
        if(TextUtils.isEmpty(params)){
            params = "";
        }

    }

    /**
     * Omits _id from the column list and binds createdate to the current time in milliseconds,
     * ignoring the field; returns without writing if no database is open.
     */
    public void saveRecord() {
        SQLiteDatabase sqldb = DatabaseManager.getDatabase();
        if(sqldb==null)return;
        String sql = "replace into tblLabelInfo (LabelName,userid,modelID,originID," +
                "labelPath,dataPath,params,score,description,createdate)" +
                "values(?,?,?,?,?,?,?,?,?,?)";
        // try-with-resources closes the statement even if binding or the insert throws; the
        // exception still reaches the caller.
        try (SQLiteStatement stat = sqldb.compileStatement(sql)) {
            // Android's bindString throws on null, so LabelName, userid, modelID, originID,
            // labelPath, dataPath and description must be non-null before saving.
            stat.bindString(1, LabelName);
            stat.bindString(2, userid);
            stat.bindString(3, modelID);
            stat.bindString(4, originID);
            stat.bindString(5, labelPath);
            stat.bindString(6, dataPath);
            stat.bindString(7, StringUtils.stripSpecialChars(params));
            stat.bindLong(8, score);
            stat.bindString(9, description);
            stat.bindLong(10, System.currentTimeMillis());
            stat.executeInsert();
        }
    }
}
