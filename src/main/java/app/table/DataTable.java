/*
 * Holds one table of string records and its column settings in memory, fills it from a
 * spreadsheet, a label XML file, a SQLite file or XML text, and stores it in a SQLite database.
 * open must come first: it sets the table name, the save mode and the writable database that
 * saveRow, saveColumns, save, getParam, loadData and loadColumns use. load and parseXml replace
 * rows and columns wholesale, and next, previous and getCurrentRow walk the rows through rowIndex.
 * Values are read by column position or, through getFieldValue, by a column's title or alias.
 * toXml writes the table in the Head-then-records layout that parseXml reads back.
 */
package app.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.db.DatabaseHelper;
import app.label.printer.model.factory.Factory;
import app.util.KMApplication;
import app.util.FileUtils2;
import app.util.MessageLog;
import app.util.StringUtils;

import com.brabevia.kmlib.kmprintsdk.model.parser.DataParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataTable {

    /**
     * Database name last given to openDb and passed on to DatabaseHelper.
     */
    private String dbPath;
    private String tableName;
    /**
     * Save mode from open: 0 makes save store columns and rows as JSON text in tblcolumn and
     * tbldata, and any other value makes it drop and recreate a real table named after tableName.
     */
    private int mode;
    /**
     * Cursor into rows that getCurrentRow reads and next and previous move; reset, parseXml and
     * loadData put it back to 0.
     */
    private int rowIndex = 0;
    /**
     * Null until a loader runs and again after reset; getRowCount and getRow treat null as empty.
     */
    private List<Record> rows;
    /**
     * Column k describes value k of every Record; indexOfColumn matches a column by its title or
     * its alias.
     */
    private List<Settings2> columns;
    /**
     * Writable handle set by openDb; the save, load-from-database and param methods all use it, so
     * open must run before them.
     */
    private SQLiteDatabase db;


    public DataTable() {

    }



    /**
     * Reads only the first sheet. Row 0 gives one Settings2 per cell, with the cell text also set
     * as alias, and later rows become records. Returns false only when no workbook opens or the
     * sheet has no rows.
     */
    private boolean loadExcel(String fileName, String ext, int kind) {
        MessageLog.logPlain("$$$$$$$$$$$$$$$$$$$$$");
        Workbook wb = FileUtils2.openWorkbook(fileName, ext, kind);
        if (wb == null) {
            MessageLog.logPlain("Excel文件" + fileName + "有误");
            return false;
        }
        Sheet sheet = wb.getSheetAt(0);
        int ph = sheet.getPhysicalNumberOfRows();
        if (ph == 0)
            return false;

        Row row = sheet.getRow(0);
        int pn = row.getPhysicalNumberOfCells();

        // the first row holds the column names
        columns = new ArrayList<>();
        // A header cell that throws, such as a missing cell, ends the loop, so only the columns
        // before it are kept, while pn still bounds the data cells read below.
        for (int k = 0; k < pn; k++) {
            try {
                Cell cell = row.getCell(k);
                int cellType = cell.getCellType();
                String fname = "";
                // A numeric header becomes the double's text, so 5 gives "5.0"; every other cell
                // type is read with getStringCellValue.
                if (cellType != Cell.CELL_TYPE_NUMERIC)
                    fname = cell.getStringCellValue();
                else
                    fname = String.valueOf(cell.getNumericCellValue());
                Settings2 setting = new Settings2(fname);
                setting.alias = fname;
                columns.add(setting);
            } catch (Exception e) {
                MessageLog.logPlain("构造字段名表有错误");
                break;
            }
        }
        int nrows = sheet.getLastRowNum() + 1;
        List<Record> rows = new ArrayList<>();
        // At most 400 sheet rows are examined, so data rows 1 to 399 at most are read; a sheet
        // whose last row index is 9 gives nrows 10 and reads rows 1 to 9.
        nrows = Math.min(nrows, 400);
        for (int i = 1; i < nrows; i++) {
            row = sheet.getRow(i);
            if (row == null)
                continue;
            // Cells are read by position from 0 to cnt-1, where cnt is the smaller of the row's
            // physical cell count and the header's, so no value lands beyond the last column.
            int cnt = Math.min(row.getPhysicalNumberOfCells(), pn);

            Record record = new Record();
            // Becomes true once any cell yields a stored value; rows without one are dropped and
            // the kept ones get version 1.
            boolean flag = false;
            for (int k = 0; k < cnt; k++) {
                Cell cell = row.getCell(k);
                if (cell == null)
                    continue;
                String value ="";
                boolean getVal = false;
                // The case numbers are POI's cell types: 0 numeric, 1 string, 2 formula, 3 blank,
                // 4 boolean, 5 error. Error cells are read but not stored, and a formula cell
                // stores its formula text rather than its result.
                switch (cell.getCellType()) {
                    case 0:
                        if (DateUtil.isCellDateFormatted(cell))
                            value = StringUtils.formatDateOnly(cell.getDateCellValue());
                        else {
                            // Up to six decimals with no trailing zeros, so 3.14159265 gives
                            // "3.141593" and 12.0 gives "12".
                            DecimalFormat decf = new DecimalFormat("#.######");
                            value = decf.format(cell.getNumericCellValue());
                        }
                        getVal = true;

                        break;
                    case 1:
                        value = cell.getStringCellValue();
                        getVal=true;
                        break;
                    case 4:
                        value = String.valueOf(cell.getBooleanCellValue());
                        getVal=true;
                        break;
                    case 5:
                        value = String.valueOf(cell.getErrorCellValue());
                        break;
                    case 2:
                        value = cell.getCellFormula();
                        getVal=true;
                    case 3:
                        break;
                }
                if (getVal) {
                    flag = true;
                    record.setValue(k, value);
                }
            }
            if (flag) {
                record.setVersion(1);
                rows.add(record);
            }

        }
        // The local list replaces the field only after every row has been read.
        setRows(rows);
        return true;
    }

    private boolean loadDatabase(String path) {


        return true;
    }

    /**
     * Reads every row of tbldata in the SQLite file at path, ordered by id, through a separate
     * readable connection that is closed here. Each row is built by Record's cursor constructor,
     * and neither the table name nor db is involved. Columns stay unset after load's reset.
     */
    private boolean loadRows(String path) {
        rows = new ArrayList<>();
        SQLiteDatabase rdb = new DatabaseHelper(null, path).getReadableDatabase();
        Cursor cursor = rdb.rawQuery("select * from tbldata order by id", null);
        try {
            while (cursor.moveToNext()) {
                Record row = new Record(cursor);
                rows.add(row);
            }
        } finally {
            cursor.close();
            rdb.close();
        }
        return true;
    }

    private boolean loadText(String path) {

        return true;
    }

    /**
     * Writes rows[index] as JSON under its id with replace into, which overwrites any row that
     * conflicts on a unique key. Any failure, such as an index outside rows, is printed and
     * swallowed.
     */
    public void saveRow(int index) {
        try {
            SQLiteStatement smt = db.compileStatement("replace into tbldata (tblname,rowuuid,jsontext) values(?,?,?)");
            Record row = rows.get(index);
            String json = new Gson().toJson(row);
            String uuid = row.id;
            smt.bindString(1, tableName);
            smt.bindString(2, uuid);
            smt.bindString(3, json);
            smt.executeUpdateDelete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored column list for tableName with one JSON row. The delete and the insert
     * share a transaction, so a failure leaves the earlier row in place.
     */
    public void saveColumns() {
        db.beginTransaction();
        try {
            db.execSQL("delete from tblcolumn where tblname=?", new Object[]{tableName});
            String json = new Gson().toJson(columns);
            SQLiteStatement smt = db.compileStatement("insert into tblcolumn (tblname,jsontext) values (?,?)");
            smt.bindString(1, tableName);
            smt.bindString(2, json);
            smt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            MessageLog.logError("saveColumns: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Copies the settings into a new list, so later changes to the caller's list do not reach
     * columns.
     */
    public void setColumns(List<Settings2> settings) {
        columns = new ArrayList<>();
        columns.addAll(settings);
    }

    /**
     * Closes any earlier handle before opening the new one, so a DataTable keeps at most one
     * connection.
     */
    public void openDb(String databaseName) {
        dbPath = databaseName;
        if (db != null)
            db.close();
        DatabaseHelper dbh = new DatabaseHelper(KMApplication.getLaunchActivity(), dbPath);
        db = dbh.getWritableDatabase();
    }

    public void open(String databaseName, String name,int mode) {
        this.tableName = name;
        this.mode=mode;
        openDb(databaseName);
    }



    /**
     * Loads from a source string chosen by prefix or file extension, and returns false for an
     * empty string or any thrown exception. reset runs first, so after a failure rows and columns
     * are null. An extension that matches none of the cases returns true with nothing loaded.
     */
    public boolean load(String field) {
        reset();
        if(TextUtils.isEmpty(field))
            return false;

        try {
            boolean ret = false;




            // The prefix is cut off before dispatch, so "url:data.db" passes "data.db" to
            // loadRows.
            if (field.startsWith("db:")) {
                ret = loadDatabase(field.substring(3));
            }
            else if (field.startsWith("url:")) {
                ret = loadRows(field.substring(4));
            }
            else {


                // Any other string is a file path. The extension from guessExtension chooses the
                // reader, and the content kind is used only by the spreadsheet reader.
                int kind = FileUtils2.detectContentKind(field);
                String ext = FileUtils2.guessExtension(field);

                if (".xls".equals(ext) || ".xlsx".equals(ext)) {
                    ret = loadExcel(field, ext, kind);
                } else if (".txt".equals(ext)) {
                    ret = loadText(field);
                } else if (".json".equals(ext)) {
                    ret = loadJson(field);
                } else if (".xml".equals(ext)) {
                    ret = loadLabelXml(field);
                }
                else
                    ret=true;

            }
            return ret;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean loadJson(String field) {
        return true;
    }


    /**
     * Parses the file text into entry lists, one per record, with the DataParser from Factory.
     * Returns false when no parser is available or the parse yields no lists.
     */
    private boolean loadLabelXml(String quellen) {
        List<Record> rows = new ArrayList<>();
        String txt = FileUtils2.readFileToString(quellen);
        DataParser reader = Factory.create(DataParser.class);
        if (reader == null)
            return false;

        List<EntryList> elist = reader.parse(txt);
        if (elist == null || elist.size() == 0)
            return false;

        // the keys of the first entry list define the columns
        columns = new ArrayList<>();
        // indexMap records each key's position, so later lists may give their keys in any order.
        EntryList list = elist.get(0);
        Map<String, Integer> indexMap = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            String key = list.getEntry(i).getKey();
            Settings2 setting = new Settings2(key);
            columns.add(setting);
            indexMap.put(key, i);
        }

        for (int i = 0; i < elist.size(); i++) {
            Record row = new Record();
            list = elist.get(i);
            for (int k = 0; k < list.size(); k++) {
                Entry entry = list.getEntry(k);
                String key = entry.getKey();
                // A key absent from the first list gives null here and the unboxing throws, which
                // load turns into false.
                int index = indexMap.get(key);
                String value = entry.getValue();
                row.setValue(index, value);
            }
            rows.add(row);
        }


        setRows(rows);
        return true;
    }

    public void setRows(List<Record> rows) {
        this.rows = rows;
    }

    /**
     * Wraps a name in double quotes and doubles any inner quote, so a"b becomes "a""b" and can be
     * used as an SQLite identifier; a null name becomes the quoted text null.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns "" when there are no columns or the transform fails, and null when no
     * DocumentBuilder can be made.
     */
    public String toXml() {
        if (columns == null)
            return "";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        }

        Document doc = builder.newDocument();
        Element root = doc.createElement("Data");
        doc.appendChild(root);
        // colname[k] is the element name for column k. It stays null for a column with neither
        // title nor alias, and that column is then left out of the head and of every Print
        // element.
        String[] colname = new String[columns.size()];

        Element head = doc.createElement("Head");
        root.appendChild(head);
        for (int k = 0; k < columns.size(); k++) {
            Settings2 setting = columns.get(k);
            String title = setting.title;
            String alias = setting.alias;
            if (TextUtils.isEmpty(title))
                title = alias;
            if (TextUtils.isEmpty(title))
                continue;

            // A title of "code" or "text", in any case, becomes the element name and holds the
            // alias; any other title gives a Text element holding the title. So title "code" with
            // alias "Barcode" gives a code element with text Barcode, and title "Price" gives a
            // Text element with text Price.
            if (title.equalsIgnoreCase("code") || title.equalsIgnoreCase("text")) {
                colname[k] = title;
            } else {
                colname[k] = "Text";
                alias = title;
            }
            Element ele = doc.createElement(colname[k]);
            ele.setTextContent(alias);
            head.appendChild(ele);
        }
        if (rows != null)
            for (int i = 0; i < rows.size(); i++) {
                Element print = doc.createElement("Print");
                Record row = rows.get(i);
                // Each Print element gets one child per named column, holding value j of the
                // record.
                for (int j = 0; j < columns.size(); j++) {
                    if (colname[j] == null)
                        continue;
                    Element ele = doc.createElement(colname[j]);
                    ele.setTextContent(row.getValue(j));
                    print.appendChild(ele);
                }
                root.appendChild(print);
            }


        TransformerFactory tff = TransformerFactory.newInstance();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            Transformer tf = tff.newTransformer();
            tf.transform(new DOMSource(doc), new StreamResult(os));
        } catch (TransformerException e) {
            e.printStackTrace();
            return "";
        }
        // ByteArrayOutputStream.toString decodes with the platform default charset.
        String xml = new String(os.toString());
        return xml;
    }

    /**
     * Titles by position; aliases are not used here.
     */
    public String[] getColumnNames() {
        if (columns == null)
            return null;
        String[] names = new String[columns.size()];
        for (int k = 0; k < names.length; k++)
            names[k] = this.columns.get(k).title;
        return names;
    }

    /**
     * Afterwards getRowCount and getColumnCount return 0 and getCurrentRow returns null.
     */
    public void reset() {
        rows = null;
        columns = null;
        rowIndex = 0;
    }


    /**
     * Reads XML in the layout that toXml writes and replaces columns and rows. Parse errors are
     * logged and leave the table as it was, as does a root with no children.
     */
    public void parseXml(String xml) {
        ByteArrayInputStream inp = new ByteArrayInputStream(xml.getBytes());
        DocumentBuilderFactory dockbf = DocumentBuilderFactory.newInstance();
        try {
            // no DOCTYPE, so no external entities
            dockbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser without this feature
        }
        dockbf.setExpandEntityReferences(false);
        DocumentBuilder docb;
        Document doc;
        try {
            docb = dockbf.newDocumentBuilder();
            doc = docb.parse(inp);
        } catch (ParserConfigurationException e) {
            MessageLog.logError("解析XML为数据表：" + e.getMessage());
            return;
        } catch (SAXException e) {
            MessageLog.logError("解析XML为数据表：" + e.getMessage());
            return;
        } catch (IOException e) {
            MessageLog.logError("解析XML为数据表：" + e.getMessage());
            return;
        }

        // The document's first child is taken as the root, and its children are taken by position,
        // so text nodes between elements would count as children; the input is expected without
        // whitespace between tags.
        Node root = doc.getFirstChild();
        if (root == null)
            return;
        if (root.getChildNodes().getLength() <= 0)
            return;
        columns = new ArrayList<>();
        rows = new ArrayList<>();
        rowIndex = 0;
        // If the first child is Head, its children define the columns and records start at the
        // next sibling; otherwise every child, the first included, is a record and columns stay
        // empty.
        Node head = root.getFirstChild();
        if (head.getNodeName().equals("Head")) {
            NodeList nlist = head.getChildNodes();
            int code_index = 0;
            for (int i = 0; i < nlist.getLength(); i++) {
                Node node = nlist.item(i);
                String name = node.getNodeName();
                String alias = "";
                if (!TextUtils.isEmpty(name)) {
                    alias = name;
                    // Each code column gets its name plus a running number as alias, such as code1
                    // and code2, so several code columns stay distinct for indexOfColumn. Other
                    // columns take their text as alias and fall back to the element name.
                    if (alias.toLowerCase().equals("code")) {
                        code_index += 1;
                        alias = name + code_index;
                    } else {
                        String txt = node.getTextContent();
                        if (!TextUtils.isEmpty(txt))
                            alias = txt;
                    }
                } else
                    alias = "TEXT";

                Settings2 st = new Settings2(name);
                st.alias = alias;
                columns.add(st);
            }

            root = head.getNextSibling();
        } else
            root = head;
        while (root != null) {
            Record row = new Record();
            NodeList lst = root.getChildNodes();
            for (int i = 0; i < lst.getLength(); i++) {
                Node node = lst.item(i);
                // Child i fills value i, matching head column i by position, not by element name.
                row.setValue(i, node.getTextContent());
            }
            rows.add(row);
            root = root.getNextSibling();
        }
    }

    /**
     * Returns the stored value for tbl and name after StringUtils.rotateDigits, or "1" when none
     * is stored, and writes the returned value back with replace into, so the next call starts
     * from this result. Any database error is logged and gives "".
     */
    public String getParam(String tbl,String name) {
        String key = "";
        try {
            Cursor cursor = db.rawQuery("select paramval from tblparam where tblname=? and paramname=?", new String[]{tbl, name});
            if (cursor.moveToNext()) {
                key = cursor.getString(0);
                key = StringUtils.rotateDigits(key);
            } else
                key = "1";
            cursor.close();
            SQLiteStatement smt = db.compileStatement("replace into tblparam (tblname,paramname,paramval) values (?,?,?)");
            smt.bindString(1, tbl);
            smt.bindString(2, name);
            smt.bindString(3, key);
            smt.executeUpdateDelete();
            return key;
        }
        catch (Exception ex){
            MessageLog.logError("getParam: " + ex.getMessage());
            key = "";
        }
        return key;
    }

    /**
     * Looks first in the record's map value for field, then in the column whose title or alias
     * equals field. When neither exists the field name itself comes back, so "Price" with no such
     * column returns "Price".
     */
    public String getFieldValue(Record record, String field){
        String val=record.getMapValue(field);
        if(val!=null)
            return val;
        int index=indexOfColumn(field);
        if(index<0)
            return field;
        return record.getValue(index);
    }

    public Settings2 getColumn(int index) {
        if (columns == null || index >= columns.size())
            return null;
        return columns.get(index);
    }

    public int getColumnCount() {
        return columns != null ? columns.size() : 0;
    }

    public List<Settings2> getColumns() {
        return columns;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Record getRow(int index) {
        if (rows == null || index < 0 || index >= rows.size())
            return null;
        return rows.get(index);
    }

    public Record getCurrentRow() {
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size())
            return null;
        return rows.get(rowIndex);
    }

    public List<Record> getRows() {
        return rows;
    }

    /**
     * A row index out of range also returns the field name, the same fallback that getFieldValue
     * uses.
     */
    public String getValueAt(int rowIndex, String field) {
        Record row = getRow(rowIndex);
        if (row == null)
            return field;

        return getFieldValue(row,field);
    }

    /**
     * Stops at the last row instead of running past it; with an empty list rowIndex becomes -1,
     * which getCurrentRow treats as no row.
     */
    public void next() {
        rowIndex++;
        if (rowIndex >= rows.size())
            rowIndex = rows.size() - 1;
    }

    /**
     * Stops at the first row.
     */
    public void previous() {
        rowIndex--;
        if (rowIndex < 0)
            rowIndex = 0;
    }

    /**
     * Rebuilds the table from the database: columns through loadColumns, then every tbldata row
     * for tableName in _id order, each parsed from JSON.
     */
    public void loadData() {
        MessageLog.logVerbose("####", "装入数据");
        loadColumns();
        rows = new ArrayList<>();
        rowIndex = 0;
        Cursor cursor = db.rawQuery("select rowuuid,jsontext from tbldata " +
                " where tblname=? " +
                " order by _id", new String[]{String.valueOf(tableName)});
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(0);
            String json = cursor.getString(1);
            Record row = new Gson().fromJson(json, Record.class);
            // The rowuuid column sets the id, overriding whatever the JSON held.
            row.id = uuid;
            rows.add(row);
        }
        cursor.close();
    }

    /**
     * When no row is stored, columns ends as an empty list rather than null, so getColumnCount
     * returns 0.
     */
    public void loadColumns() {
        columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("select jsontext from tblcolumn where tblname=?", new String[]{String.valueOf(tableName)});
        if (cursor.moveToNext()) {
            String json = cursor.getString(0);
            Type pt = new TypeToken<List<Settings2>>() {
            }.getType();
            columns = new Gson().fromJson(json, pt);
        }
        cursor.close();
    }

    /**
     * Returns the first column whose title or alias equals name exactly, case included, or -1 when
     * none matches or columns is null.
     */
    public int indexOfColumn(String name) {
        if (columns == null)
            return -1;
        for (int i = 0; i < columns.size(); i++) {
            Settings2 st = columns.get(i);
            if (name.equals(st.title) || name.equals(st.alias))
                return i;
        }
        return -1;
    }

    public int getRowCount() {
        return rows == null ? 0 : rows.size();
    }

    /**
     * Writes the whole table for tableName and returns false after printing any exception.
     */
    public boolean save() {
        try {

            // Mode 0 rewrites the column list and every row as JSON. Rows without an id first get
            // a new random UUID, which stays on the Record.
            if (mode == 0) {
                db.execSQL("delete from tblcolumn where tblname=?", new Object[]{tableName});
                String json = new Gson().toJson(columns);
                SQLiteStatement smt = db.compileStatement("insert into tblcolumn (tblname,jsontext) values (?,?)");
                smt.bindString(1, tableName);
                smt.bindString(2, json);
                smt.executeUpdateDelete();


                db.execSQL("delete from tbldata where tblname=?", new Object[]{tableName});
                smt = db.compileStatement("insert into tbldata (tblname,rowuuid,jsontext) values(?,?,?)");
                for (int i = 0; i < rows.size(); i++) {
                    Record rec = rows.get(i);
                    if (rec.id == null)
                        rec.id = StringUtils.randomUuid();
                    json = new Gson().toJson(rec);
                    smt.bindString(1, tableName);
                    smt.bindString(2, rec.id);
                    smt.bindString(3, json);
                    smt.executeInsert();
                }
            } else {
                // rebuild a real table named after the data table
                db.execSQL("drop table if exists " + quoteIdentifier(tableName));
                // One column per setting, named by its quoted title with its mode text as the
                // quoted declared type, and one ? per column in the insert; two columns give
                // values(?,?).
                StringBuilder sb1 = new StringBuilder("create table " + quoteIdentifier(tableName) + "(");
                StringBuilder sb2 = new StringBuilder("insert into " + quoteIdentifier(tableName) + " values(");
                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0) {
                        sb1.append(",");
                        sb2.append(",");
                    }
                    sb1.append(quoteIdentifier(columns.get(i).title));
                    String colType = String.valueOf(columns.get(i).mode);
                    if (!TextUtils.isEmpty(colType)) {
                        sb1.append(" ");
                        sb1.append(quoteIdentifier(colType));
                    }
                    sb2.append("?");
                }
                sb1.append(")");
                sb2.append(")");
                db.execSQL(sb1.toString());
                SQLiteStatement smt = db.compileStatement(sb2.toString());
                // Value j of each row is bound to parameter j+1, so every record must yield a
                // value for every column.
                for (int i = 0; i < rows.size(); i++) {
                    for (int j = 0; j < columns.size(); j++)
                        smt.bindString(j + 1, rows.get(i).getValue(j));
                    smt.executeInsert();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


}
