package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.MessageLog;

import java.util.ArrayList;
import java.util.List;

public class TableRepository {
    private Context context;
    private SQLiteDatabase db;
    private boolean autoReopen;
    private String dbPath;   //数据库文件路径，用于自动重新打开

    public TableRepository(SQLiteDatabase db, String path, Context context) {
        this.db = db;
        this.context = context;
        this.dbPath = path;

        autoReopen = true;
    }

    // 将字符串转换为自定义的ColumnType枚举类型
    private TableField.ColumnType toColumnType(String type) {
        // Matching ignores case and falls back to TYPE_STRING, so "VARCHAR(20)" or "NUMERIC"
        // become strings; a null type throws NullPointerException.
        if (type.equalsIgnoreCase("STRING") || type.equalsIgnoreCase("TEXT"))
            return TableField.ColumnType.TYPE_STRING;
        else if (type.equalsIgnoreCase("INTEGER")) return TableField.ColumnType.TYPE_INTEGER;
        else if (type.equalsIgnoreCase("REAL") || type.equalsIgnoreCase("FLOAT") || type.equalsIgnoreCase("DOUBLE"))
            return TableField.ColumnType.TYPE_FLOAT;
        else if (type.equalsIgnoreCase("BOOLEAN") || type.equalsIgnoreCase("BOOL"))
            return TableField.ColumnType.TYPE_BOOLEAN;
        else if (type.equalsIgnoreCase("DATE"))
            return TableField.ColumnType.TYPE_DATE;
        else if (type.equalsIgnoreCase("TIME"))
            return TableField.ColumnType.TYPE_TIME;
        else if (type.equalsIgnoreCase("DATETIME"))
            return TableField.ColumnType.TYPE_DATETIME;
        else if (type.equalsIgnoreCase("PHONENO")) return TableField.ColumnType.TYPE_PHONENO;
        else
            return TableField.ColumnType.TYPE_STRING;
    }

    private boolean isTrue(int val) {
        return (val == 1);
    }

    private void ensureOpen() {
        if (db == null) {  //未打开就自动打开
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        // The constructor sets autoReopen to true, so a closed handle is replaced by a fresh
        // read-write one.
        if (autoReopen && !db.isOpen()) {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    // 执行无返回结果的SQL语句
    //更新和建表
    public void execute(String command) {
        MessageLog.logPlain("Executing statement:" + command);
        ensureOpen();
        try {
            db.execSQL(command);
        } catch (SQLException e) {
            MessageLog.showError(context, e.toString());
            e.printStackTrace();
        }
    }

    //获取TABLE的字段结构
    public List<TableField> getColumns(String tableName) {
        ensureOpen();

        String sql = "pragma table_info(" + tableName + ")";
        Cursor cursor = db.rawQuery(sql, null);
        List<TableField> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            TableField field = new TableField();
            field.setCid(cursor.getInt(0));
            field.setName(cursor.getString(1));
            field.setType(toColumnType(cursor.getString(2)));
            field.setNotNull(isTrue(cursor.getInt(3)));
            // dflt_value is null when the column has no default.
            field.setDefaultValue(cursor.getString(4));
            field.setPrimaryKey(isTrue(cursor.getInt(5)));

            result.add(field);
        }

        cursor.close();
        return result;
    }

    //分页查询
    public List<String[]> queryPage(String tableName, int offset, int limit, boolean plain) {
        ensureOpen();

        String sql;
        // Example: offset 20, limit 10 returns the 21st to 30th rows in scan order. When plain is
        // false, column 0 holds the rowid and the data columns shift by one.
        if (plain)
            sql = "select * from " + tableName + " limit " + limit + " offset " + offset;
        else sql = "select rowid as rowid, * from " + tableName + " limit " + limit + " offset " + offset;

        Cursor cursor = db.rawQuery(sql, null);
        int columnCount = cursor.getColumnCount();
        List<String[]> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            String[] rowData = new String[columnCount];
            for (int i = 0; i < columnCount; i++) {
                // Every cell is read as text, so numbers come back as strings and SQL NULL as
                // null.
                rowData[i] = cursor.getString(i);
            }
            result.add(rowData);
        }
        cursor.close();
        return result;
    }

    // 获取数据库中表名列表
    public String[] getTableNames() {
        ensureOpen();

        String sql = "select name from sqlite_master where type = 'table' order by name";
        Cursor cursor = db.rawQuery(sql, null);
        // One extra slot, because sqlite_master does not list itself and is placed first. With
        // three user tables the array has four entries: "sqlite_master", then the three names
        // sorted by name.
        String[] bzList = new String[cursor.getCount() + 1];

        bzList[0] = "sqlite_master";  //加一个这个也不错

        int no = 1;
        while (cursor.moveToNext()) {
            bzList[no++] = cursor.getString(0);
        }
        cursor.close();
        return bzList;
    }

}
