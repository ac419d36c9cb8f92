/*
 * Serializable base for records mapped to SQLite columns by reflection over public fields
 * annotated with XmlField. Each annotation supplies a column name, a type tag (String, Integer,
 * Float or Boolean) and a def text. savetoDB turns the fields into one parameterised replace
 * statement; loadDB runs a one-row query and setData copies the matching cursor columns back into
 * the fields. tblName is concatenated into every generated statement, so it must hold the table
 * name before these calls. chkResponse separately checks a JSON reply for the success code and
 * shows its message as a toast.
 */
package com.brabevia.kmeditor.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import app.util.JsonWrapper;
import app.util.Logger;
import app.util.ToastUtil;
import app.zennovan.XmlField;
import app.database.DatabaseManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BeanBase implements Serializable {

    /**
     * Starts as an empty string rather than null, so savetoDB does not skip it for being null.
     */
    @XmlField(name = "uuid")
    public String uuid = "";

    @SerializedName("createTime")
    @XmlField(name = "_createtime")
    public String createTime;

    @SerializedName("updateTime")
    @XmlField(name = "updateTime")
    public String updateTime;

    /**
     * isNew, isLoaded and isLoading carry no XmlField annotation, so the reflective load and save
     * methods pass over them.
     */
    public boolean isNew;

    public boolean isLoaded;
    public boolean isLoading;
    protected String tblName;

    /**
     * Joins the names with commas and no spaces, e.g. [a, b, c] gives "a,b,c"; an empty list gives
     * an empty string.
     */
    public String ListStrToStr(List<String> colname) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < colname.size(); i++) {
            if (i > 0) data.append(",");
            data.append(colname.get(i));
        }
        return data.toString();
    }

    /**
     * Logs the raw reply, then reads its code and msg keys; either way a toast is shown, holding
     * only msg on success or the code followed by msg otherwise.
     */
    protected boolean chkResponse(String strbuf) {
        Logger.logPlain("RESPOND:"+strbuf);
        JsonWrapper json = new JsonWrapper(strbuf);
        String code = json.getString("code");
        String msg = json.getString("msg");
        // Only the code "10000" counts as success.
        if (code.equals("10000")) {
            ToastUtil.showText(msg);
            return true;
        }
        ToastUtil.showText("未知错误:" + code + msg);
        return false;
    }

    /**
     * Builds a select of every annotated public field's column name, e.g. columns uuid and
     * updateTime give "select uuid,updateTime from " followed by tblName.
     */
    public String getloadSql() {
        List<String> colname = new ArrayList<String>();
        // getFields returns public fields only, inherited ones included, so a subclass's annotated
        // fields are listed together with uuid, createTime and updateTime; the order of the array
        // is not fixed by reflection.
        Field[] fields = getClass().getFields();
        for (Field field : fields) {
            XmlField annotation = field.getAnnotation(XmlField.class);
            if (annotation == null) continue;
            String dbname = annotation.name();
            colname.add(dbname);
        }
        return "select " + ListStrToStr(colname) + " from " + tblName;
    }

    /**
     * Queries rows whose column itemID equals cond and fills this object from the first match
     * through setData; with no match the fields stay unchanged, and errors are logged, not thrown.
     */
    public void loadDB(String itemID, String cond) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // the value is bound as a parameter instead of being pasted into the SQL
            String sql = "select * from " + tblName + " where " + itemID + "=?";
            db = DatabaseManager.getInstance().getDatabase();
            cursor = db.rawQuery(sql, new String[]{String.valueOf(cond)});
            // Only the first row is used; any further matches are ignored.
            if (cursor.moveToNext()) {
                setData(cursor);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        } finally {
            // Only the cursor is closed here; the database handle is left open.
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Writes this object as one row with replace into, so under SQLite's REPLACE a row that
     * conflicts on a unique key is replaced rather than duplicated; errors are logged, not thrown.
     */
    public void savetoDB()  {
        List<String> colname = new ArrayList<String>();
        List<String> colvalues = new ArrayList<String>();
        Field[] fields = getClass().getFields();
        for (Field field : fields) {
            XmlField annotation = field.getAnnotation(XmlField.class);
            if(annotation==null)continue;
            String dbname = annotation.name();
            String ftype = annotation.type();
            String defaultvalue = annotation.def();
            try {
                Object attr = field.get(this);
                // Null fields are left out of the column list entirely.
                if (attr == null) continue;
                String strval;
                // The type tag picks how the value is read; an unknown tag hits continue, which
                // moves on to the next field rather than just leaving the switch.
                switch (ftype) {
                    case "String":
                        strval = attr.toString();
                        break;
                    case "Integer":
                        strval = String.valueOf(field.getInt(this));
                        break;
                    case "Float":
                        strval = String.valueOf(field.getFloat(this));
                        break;
                    case "Boolean":
                        strval = String.valueOf(field.getBoolean(this));
                        break;
                    default:
                        continue;
                }
                // only values differing from the column default are written
                if(!strval.equals(defaultvalue)) {
                    // E.g. an Integer field holding 0 with def "0" gives strval "0", so that
                    // column is omitted and the table's own default applies on insert.
                    colname.add(dbname);
                    colvalues.add(strval);
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        StringBuilder data = new StringBuilder();
        data.append("replace into ").append(tblName).append(" (").
                append(ListStrToStr(colname)).append(") values (");
        // One ? placeholder per kept value, bound in the same order as colname, e.g. two columns
        // give "replace into t (a,b) values (?,?)".
        for (int i = 0; i < colvalues.size(); i++) {
            if (i > 0) data.append(",");
            data.append("?");
        }
        data.append(")");
        SQLiteDatabase db = null;
        try {
            Logger.logPlain("SQL="+data);
            db = DatabaseManager.getDatabase();
            // With no database open the write is skipped without any message.
            if (db != null) {
                db.execSQL(data.toString(), colvalues.toArray());  // 插入数据
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }



    /**
     * Copies each annotated field from the cursor column of the same name, converting by the type
     * tag; a column missing from the cursor is logged and its field keeps its current value.
     */
    public void setData(Cursor cursor){
        Field[] fields = getClass().getFields();
        for (Field field : fields) {
            XmlField annotation = field.getAnnotation(XmlField.class);
            if(annotation==null)continue;
            String dbname = annotation.name();
            String ftype = annotation.type();
            String defaultvalue = annotation.def();

            try {
                Object value=defaultvalue;

                int colIndex = cursor.getColumnIndex(dbname);
                if (colIndex < 0) {
                    Logger.logPlain("无此列：" + dbname);
                    continue;
                }

                switch (ftype) {
                    case "String":
                        String str = cursor.getString(colIndex);
                        // A SQL NULL text is replaced by the annotation's def string instead of
                        // null.
                        value = (str != null) ? str : defaultvalue;
                        break;
                    case "Integer":
                        value = cursor.getInt(colIndex);
                        break;
                    case "Float":
                        value = cursor.getFloat(colIndex);
                        break;
                    case "Boolean":
                        int val = cursor.getInt(colIndex);
                        // Booleans are stored as integers: any nonzero value reads as true, e.g. 2
                        // gives true and 0 gives false.
                        value =val!=0;
                        break;
                    default:
                        continue;
                }
                // If the tag does not match the field's Java type, set throws; the exception is
                // printed and only this field is skipped.
                field.set(this, value);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
