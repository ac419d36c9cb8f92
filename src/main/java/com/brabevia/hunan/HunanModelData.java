/*
 * Holds one row of tblHunanData plus a selected flag that exists only in memory. load fills it
 * from a cursor whose columns come in the order uuid, id, code, text1, text2. saveDB writes it
 * back, findFromDB looks one up by code, and toString gives the comma form that export writes.
 */
package com.brabevia.hunan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabevia.kmlib.kmcommon.database.KMSQLite;

class HunanModelData {

    public static final String TABLE_NAME = "tblHunanData";

    public String uuid;
    public int m_index;
    public String m_code;
    public String m_text1,m_text2;

    public boolean selected;

    public int getIndex(){ return m_index; }
    public String getData(){ return m_text1 + "/" + m_text2;}

    public HunanModelData()
    {
    }

    /**
     * Columns are read by position, so the cursor must list them in exactly this order. selected
     * is reset because it is never stored.
     */
    public void load(Cursor cursor)
    {
        uuid = cursor.getString(0);
        m_index = cursor.getInt(1);
        m_code = cursor.getString(2);
        m_text1 = cursor.getString(3);
        m_text2 = cursor.getString(4);
        selected = false;
    }

    public void saveDB() {
        // REPLACE overwrites a row that clashes on a unique key instead of failing.
        String strSQL = "replace into "+TABLE_NAME+" (uuid,id,text1,text2,code) values(?,?,?,?,?)";
        SQLiteDatabase db = KMSQLite.getInstance().getDB();
        db.execSQL(strSQL, new Object[]{uuid, m_index, m_text1, m_text2, m_code});
    }

    @Override
    public String toString(){return m_code+","+m_text1+","+m_text2;}

    public static HunanModelData findFromDB(String code)
    {
        String strSQL = "select * from "+TABLE_NAME+ " where code=?";
        Cursor cursor = KMSQLite.getInstance().getDB().rawQuery(strSQL, new String[]{String.valueOf(code)});
        HunanModelData modelData = null;
        // Only the first matching row is read, and null is returned when no row has this code.
        if(cursor.moveToNext())
        {
            modelData = new HunanModelData();
            modelData.load(cursor);
        }
        cursor.close();
        return modelData;
    }


}
