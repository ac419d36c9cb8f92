/*
 * Holds one row of tblHunanData and moves it between the database, print forms and display text.
 * findByCode reads a row by code through bindCursor, and save writes all five columns back.
 * toPrintFields builds form fields whose keys TEXT1, TEXT2 and CODE are the ones DataPrintAdapter
 * matches when it copies edits back.
 */
package com.brabevia.kmeditor.rfid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseManager;

import app.print.base.progress.FormHtmlBuilder;

import java.util.ArrayList;
import java.util.List;

class DataItem
{
    public String uuid;
    public int id;
    public String code;
    public String text1;
    public String text2;
    public boolean checked;

    public static DataItem findByCode(String code)
    {
        DatabaseManager dbm = DatabaseManager.getInstance();
        Cursor cursor = dbm.query(
                "select * from tblHunanData where code='" + String.valueOf(code).replace("'", "''") + "'");
        DataItem item = null;
        // Only the first matching row is bound; with no match the method returns null.
        while (cursor.moveToNext()) {
            item = new DataItem();
            item.bindCursor(cursor);
            break;
        }
        cursor.close();

        return item;
    }

    public List<FormHtmlBuilder.FormField> toPrintFields()
    {
        List<FormHtmlBuilder.FormField> fields = new ArrayList<>();
        fields.add(new FormHtmlBuilder.FormField("文本1", "TEXT1", text1));
        fields.add(new FormHtmlBuilder.FormField("文本2", "TEXT2", text2));
        fields.add(new FormHtmlBuilder.FormField("编码", "CODE", code));

        return fields;
    }

    public void bindCursor(Cursor cursor) {
        // Columns are read by position, so this relies on the select * order uuid, id, code,
        // text1, text2; checked is reset to false on each bind.
        uuid    = cursor.getString(0);
        id      = cursor.getInt(1);
        code    = cursor.getString(2);
        text1    = cursor.getString(3);
        text2    = cursor.getString(4);
        checked = false;
    }

    public void save()
    {
        SQLiteDatabase db = DatabaseManager.getWritableDatabase();

        // replace into puts this row in place of any existing row it conflicts with on a unique
        // key instead of failing. The values are bound as parameters, so no quoting is needed.
        String sql = "replace into tblHunanData (uuid,id,text1,text2,code) values(?,?,?,?,?)";
        db.execSQL(sql, new Object[] {uuid, id, text1, text2, code});
    }

    @Override
    public String toString() {
        return code + "," + text1 + "," + text2;
    }
}
