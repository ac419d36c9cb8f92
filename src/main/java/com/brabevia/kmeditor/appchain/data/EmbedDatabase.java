/*
 * Static helpers that read and write the tblEmbedCategory and tblEmbedRecord tables through the
 * shared database returned by ModelDatabase.getDatabase(). Each method fetches that database on
 * every call and does nothing when it is null: void methods just return, the int methods return 0,
 * and the query methods return null. Categories and records are both keyed by a "uuid" column.
 * Record rows are filled from a Question, and deleting a record also removes the picture files
 * that Question points to.
 */
package com.brabevia.kmeditor.appchain.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brabevia.kmeditor.appchain.AppEmbedMainActivity;
import com.brabevia.kmeditor.appchain.project.Question;
import com.brabevia.kmeditor.db.ModelDatabase;

import app.util.StringUtils;
import app.util.FileUtils2;

public class EmbedDatabase {

    /**
     * Removes every category row whose uuid equals the given string. Record rows that refer to the
     * category are not touched here.
     */
    public static void deleteCategory(String nedir, AppEmbedMainActivity activity) {

        SQLiteDatabase db = ModelDatabase.getDatabase();
        if (db == null) {
            return;
        }

        db.delete("tblEmbedCategory", "uuid=? ", new String[]{nedir});
    }

    /**
     * The row is deleted first, then each of the three picture URIs (original, getCrPicPath and
     * getBwPicPath) is resolved to a file path and deleted. The row is therefore already gone if a
     * later file step fails.
     */
    public static void deleteRecord(Question question, Context context) {

        SQLiteDatabase db = ModelDatabase.getDatabase();
        if (db == null) {
            return;
        }

        db.delete("tblEmbedRecord", "uuid = ?", new String[]{question.uuid});

        String ort = FileUtils2.getPathFromUri(context, Uri.parse(question.picPath));
        String bw = FileUtils2.getPathFromUri(context, Uri.parse(question.getCrPicPath()));
        String bwPic = FileUtils2.getPathFromUri(context, Uri.parse(question.getBwPicPath()));

        FileUtils2.deleteFileByPath(ort);
        FileUtils2.deleteFileByPath(bw);
        FileUtils2.deleteFileByPath(bwPic);
    }

    /**
     * Stores a new category under the caller-supplied uid and stamps _createtime with the current
     * date-time string.
     */
    public static void insertCategory(String uid, String bname, String bclass, String bgrade,
                                      String bdescription, String bpic, Context context) {
        SQLiteDatabase db = ModelDatabase.getDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", uid);
        values.put("bname", bname);
        values.put("bclass", bclass);
        values.put("bgrade", bgrade);
        values.put("bdescription", bdescription);
        values.put("bpic", bpic);
        values.put("_createtime", StringUtils.currentDateTimeString());

        db.insert("tblEmbedCategory", null, values);
    }

    /**
     * Returns the value of SQLiteDatabase.insert cast to int. That is the new row id, or -1 if the
     * insert failed, while 0 means no database was available. updatetime is set to the current
     * time.
     */
    public static int insertRecord(String uid, Question question, Context context) {

        SQLiteDatabase db = ModelDatabase.getDatabase();
        if (db == null) {
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put("uuid", uid);
        values.put("qid", question.questionId);
        values.put("bid", question.bookId);
        values.put("qname", question.questionName);
        values.put("qcontent", question.questionContent);
        values.put("qnotes", question.questionNotes);
        values.put("qpicpath", question.picPath);
        values.put("qpicstatus", question.picStatus);
        values.put("qrefer", question.questionRefer);
        values.put("updatetime", StringUtils.currentDateTimeString());

        return (int) db.insert("tblEmbedRecord", null, values);
    }

    /**
     * Returns every row and column of the named table. The caller owns the cursor and must close
     * it.
     */
    public static Cursor queryTable(String table, Context context) {
        SQLiteDatabase db = ModelDatabase.getDatabase();
        if (db == null) {
            return null;
        }
        return db.query(table, null, null, null, null, null, null);
    }

    /**
     * Returns only the qid column of rows whose bid equals the given value, from whichever table
     * the caller names.
     */
    public static Cursor queryRecordIds(String table, AppEmbedMainActivity activity, String bid) {
        SQLiteDatabase db = ModelDatabase.getDatabase();
        if (db == null) {
            return null;
        }
        return db.query(table, new String[]{"qid"}, "bid=?", new String[]{bid}, null, null, null);
    }

    /**
     * Overwrites the category's fields and also resets _createtime to the current time, so after
     * an edit that column holds the time of the last update.
     */
    public static void updateCategory(String nedir, String bname, String bclass, String bgrade,
                                      String desc, String picpath, Context context) {
        SQLiteDatabase db = ModelDatabase.getDatabase();
        if (db == null) {
            return;
        }

        String[] args = new String[1];
        args[0] = nedir + "";
        ContentValues values = new ContentValues();
        values.put("bname", bname);
        values.put("bclass", bclass);
        values.put("bgrade", bgrade);
        values.put("bdescription", desc);
        values.put("bpic", picpath);
        values.put("_createtime", StringUtils.currentDateTimeString());
        db.update("tblEmbedCategory", values, "uuid = ? ", args);
    }

    /**
     * Returns the number of rows updated, which is 0 when no row has this uuid. SQLite table names
     * are case-insensitive, so "tblembedrecord" names the same table as tblEmbedRecord. The uuid
     * column itself is not rewritten.
     */
    public static int updateRecord(String uid, Question question, Context context) {

        SQLiteDatabase db = ModelDatabase.getDatabase();
        if (db == null) {
            return 0;
        }

        String[] args = new String[1];
        args[0] = uid + "";
        ContentValues values = new ContentValues();
        values.put("qid", question.questionId);
        values.put("bid", question.bookId);
        values.put("qname", question.questionName);
        values.put("qcontent", question.questionContent);
        values.put("qnotes", question.questionNotes);
        values.put("qpicpath", question.picPath);
        values.put("qpicstatus", question.picStatus);
        values.put("qrefer", question.questionRefer);
        values.put("updatetime", StringUtils.currentDateTimeString());

        return db.update("tblembedrecord", values, "uuid = ? ", args);
    }
}
