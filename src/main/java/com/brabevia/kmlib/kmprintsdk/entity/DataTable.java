/*
 * Holds a table of string cells as a column list and a row list, filled from the first sheet of an
 * .xls/.xlsx workbook, from a list of maps, or from XML, and written back out as XML or to a .dat
 * file under the common data path. Each DataRow stores its cells by column index, so a row's cell
 * positions line up with the Columns list. indexOf turns a field name or title into that index. A
 * cursor, curidx, serves getcurRow and the goto methods, and every loader resets it to 0. toXml
 * and fromXml share one Data/Head/Print layout, which saveLocal and loadLocal use for storage.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

import android.text.TextUtils;

import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMFile;
import com.brabevia.kmlib.kmcommon.common.KMToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataTable {
    private boolean bUrl = false;
    /**
     * Rows in load order, with each row's cell values keyed by the position of their column in
     * Columns; null until data is loaded, and the getters treat null as an empty table.
     */
    private List<DataRow> Rows;
    private List<DataColumn> Columns;
    /**
     * Cursor into Rows; gotoNext and gotoPrev keep it between 0 and the last row, but setCurIdx
     * accepts any value, and getcurRow returns null when it is out of range.
     */
    private int curidx = 0;
    private String sUrl;

    public int getCurIdx() {
        return this.curidx;
    }

    public void setCurIdx(int i) {
        this.curidx = i;
    }

    public int getRowCount() {
        List<DataRow> list = this.Rows;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    public boolean hasdata() {
        List<DataRow> list = this.Rows;
        return list != null && list.size() > 0;
    }

    public void clear() {
        this.Rows = null;
        this.Columns = null;
        this.curidx = 0;
    }

    public void setdata(List<DataRow> list) {
        this.Rows = list;
    }

    public List<DataRow> getdata() {
        return this.Rows;
    }

    public int rowCount() {
        if (this.Rows == null) {
            return 0;
        }
        return this.Rows.size();
    }

    public DataRow getfirstRow() {
        List<DataRow> list = this.Rows;
        if (list == null || list.size() <= 0) {
            return null;
        }
        return this.Rows.get(0);
    }

    public DataRow getcurRow() {
        List<DataRow> list = this.Rows;
        if (list == null || this.curidx < 0 || this.curidx >= list.size()) {
            return null;
        }
        return this.Rows.get(this.curidx);
    }

    public DataRow getrow(int i) {
        List<DataRow> list = this.Rows;
        if (list == null) {
            return null;
        }
        return list.get(i);
    }

    /**
     * Looks a cell up by row index and column name, where the name may match a column's field name
     * or its title through indexOf. When the column is unknown or there are no rows, the name
     * itself comes back, so getrowcell(0, "Qty") on a table without a Qty column gives "Qty".
     */
    public String getrowcell(int i, String str) {
        int indexOf = indexOf(str);
        if (indexOf < 0) {
            return str;
        }
        DataRow row = getrow(i);
        if (row == null) {
            return str;
        }
        return row.get(indexOf);
    }

    public void gotoFirst() {
        this.curidx = 0;
    }

    /**
     * Advances the cursor but never past the last row: with 3 rows, calling this at index 2 leaves
     * it at 2.
     */
    public void gotoNext() {
        this.curidx++;
        if (this.curidx >= this.Rows.size()) {
            this.curidx = this.Rows.size() - 1;
        }
    }

    public void gotoPrev() {
        this.curidx--;
        if (this.curidx < 0) {
            this.curidx = 0;
        }
    }

    /**
     * Loads the table from a workbook file, using row 0 of the first sheet for column titles and
     * the later rows as data, after clearing all earlier rows and columns. Returns false for an
     * empty path, a sheet with no rows or any exception. For a path whose extension is neither
     * .xls nor .xlsx nothing is read, yet an empty row list is set and true returned.
     */
    public boolean setDatasource(String str) {
        clear();
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            ArrayList arrayList = new ArrayList();
            int fileMode = KMFile.getFileMode(str);
            String fileExt = KMFile.getFileExt(str);
            if (".xls".equals(fileExt) || ".xlsx".equals(fileExt)) {
                Workbook mygetWorkbook = KMFile.mygetWorkbook(str, fileExt, fileMode);
                Sheet sheetAt = mygetWorkbook.getSheetAt(0);
                if (sheetAt.getPhysicalNumberOfRows() == 0) {
                    return false;
                }
                Row row = sheetAt.getRow(0);
                int physicalNumberOfCells = row.getPhysicalNumberOfCells();
                this.Columns = new ArrayList();
                for (int i = 0; i < physicalNumberOfCells; i++) {
                    try {
                        Cell cell = row.getCell(i);
                        // Numeric headers go through String.valueOf, so a header cell holding 2015
                        // becomes the title "2015.0".
                        String stringCellValue = cell.getCellType() != Cell.CELL_TYPE_NUMERIC ? cell.getStringCellValue() : String.valueOf(cell.getNumericCellValue());
                        DataColumn dataColumn = new DataColumn(stringCellValue);
                        dataColumn.title = stringCellValue;
                        this.Columns.add(dataColumn);
                    } catch (Exception e) {
                        Clog.v("构造字段名表有错误");
                        break;
                    }
                }
                // Data rows run from sheet row 1 up to row 399 at most, so a sheet whose last row
                // number is 9 gives rows 1 to 9, and a longer sheet is cut at 399 data rows.
                int rowEnd = Math.min(sheetAt.getLastRowNum() + 1, 400);
                // From here the path parameter str is reused to hold each cell's text.
                for (int rowIdx = 1; rowIdx < rowEnd; rowIdx++) {
                    boolean rowHasValue = false;
                    Row sheetRow = sheetAt.getRow(rowIdx);
                    if (sheetRow == null) {
                        continue;
                    }
                    // Only as many cells as the header row has are read; cells further right are
                    // dropped.
                    int cellCount = Math.min(sheetRow.getPhysicalNumberOfCells(), row.getPhysicalNumberOfCells());
                    DataRow dataRow = new DataRow();
                    for (int col = 0; col < cellCount; col++) {
                        boolean cellHasValue = true;
                        Cell dataCell = sheetRow.getCell(col);
                        if (dataCell == null) {
                            cellHasValue = false;
                        } else {
                            switch (dataCell.getCellType()) {
                                case Cell.CELL_TYPE_NUMERIC:
                                    // Numbers keep up to six decimals and lose trailing zeros: 3.0
                                    // becomes "3" and 1.23456789 becomes "1.234568".
                                    str = new DecimalFormat("#.######").format(dataCell.getNumericCellValue());
                                    break;
                                case Cell.CELL_TYPE_STRING:
                                    str = dataCell.getStringCellValue();
                                    break;
                                case Cell.CELL_TYPE_FORMULA:
                                    // A formula cell stores its formula text, not its computed
                                    // value.
                                    str = dataCell.getCellFormula();
                                    break;
                                case Cell.CELL_TYPE_BLANK:
                                default:
                                    str = "";
                                    // Blank cells and unknown types leave no entry in the row.
                                    cellHasValue = false;
                                    break;
                                case Cell.CELL_TYPE_BOOLEAN:
                                    str = String.valueOf(dataCell.getBooleanCellValue());
                                    break;
                                case Cell.CELL_TYPE_ERROR:
                                    // 错误单元格不写入数据行
                                    str = String.valueOf(dataCell.getErrorCellValue());
                                    cellHasValue = false;
                                    break;
                            }
                        }
                        // rowHasValue records whether any cell in the row got a value. Rows with none are
                        // skipped, so row positions here need not match sheet row numbers.
                        if (cellHasValue) {
                            dataRow.put(col, str);
                            rowHasValue = true;
                        }
                    }
                    if (rowHasValue) {
                        dataRow.setSelect(1);
                        arrayList.add(dataRow);
                    }
                }
            }
            setdata(arrayList);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds rows from maps keyed by field name, taking each column's fldname from every map, so a
     * key that a map lacks gives a null cell. The loop starts at index 1, so the first map never
     * becomes a row, and a list holding one map leaves an empty row list.
     */
    public void setData(List<Map<String, String>> list) {
        // Only the rows and the cursor are reset; the columns stay, since they map the new rows.
        this.Rows = null;
        this.curidx = 0;
        if (list == null || list.size() == 0) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (int i = 1; i < list.size(); i++) {
            Map<String, String> map = list.get(i);
            DataRow dataRow = new DataRow();
            for (int col = 0; col < this.Columns.size(); col++) {
                dataRow.put(col, map.get(this.Columns.get(col).fldname));
            }
            dataRow.setSelect(1);
            arrayList.add(dataRow);
        }
        setdata(arrayList);
    }

    /**
     * Replaces all columns, using each string both as the name passed to DataColumn and as the
     * title; rows are left as they are.
     */
    public void setColumns(List<String> list) {
        this.Columns = new ArrayList();
        for (String str : list) {
            DataColumn dataColumn = new DataColumn(str);
            dataColumn.title = str;
            this.Columns.add(dataColumn);
        }
    }

    /**
     * Writes the table as a <Data> element holding one <Head> and then one <Print> per row. Each
     * column's tag comes from its field name, or from its title when the name is empty. "code" or
     * "text" in any case becomes the tag, with the title as its text. Any other name becomes a
     * <Text> element whose text is the name, so a column named Price gives <Text>Price</Text> in
     * the head and <Text>value</Text> in each row. Returns "" with no columns or when serializing
     * fails, and null when no parser can be built.
     */
    public String toXml() {
        if (this.Columns == null) {
            return "";
        }
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            Document newDocument = documentBuilderFactory.newDocumentBuilder().newDocument();
            Element dataElement = newDocument.createElement("Data");
            newDocument.appendChild(dataElement);
            String[] tagNames = new String[this.Columns.size()];
            Element headElement = newDocument.createElement("Head");
            dataElement.appendChild(headElement);
            for (int i = 0; i < this.Columns.size(); i++) {
                DataColumn dataColumn = this.Columns.get(i);
                String name = dataColumn.fldname;
                String content = dataColumn.title;
                if (TextUtils.isEmpty(name)) {
                    name = content;
                }
                if (!TextUtils.isEmpty(name)) {
                    if (name.equalsIgnoreCase("code") || name.equalsIgnoreCase("text")) {
                        tagNames[i] = name;
                    } else {
                        tagNames[i] = "Text";
                        content = name;
                    }
                    Element columnElement = newDocument.createElement(tagNames[i]);
                    columnElement.setTextContent(content);
                    headElement.appendChild(columnElement);
                }
            }
            if (this.Rows != null) {
                for (int row = 0; row < this.Rows.size(); row++) {
                    Element printElement = newDocument.createElement("Print");
                    DataRow dataRow = this.Rows.get(row);
                    for (int col = 0; col < this.Columns.size(); col++) {
                        // Columns with neither a name nor a title got no tag in the head and are
                        // left out of every row, which keeps head and row children in the same
                        // order.
                        if (tagNames[col] == null) {
                            continue;
                        }
                        Element cellElement = newDocument.createElement(tagNames[col]);
                        cellElement.setTextContent(dataRow.get(col));
                        printElement.appendChild(cellElement);
                    }
                    dataElement.appendChild(printElement);
                }
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            try {
                Transformer newTransformer = transformerFactory.newTransformer();
                newTransformer.transform(new DOMSource(newDocument), new StreamResult(byteArrayOutputStream));
                // The bytes become a string through the platform default charset.
                return byteArrayOutputStream.toString();
            } catch (TransformerException e) {
                e.printStackTrace();
                return "";
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getColumnCount() {
        List<DataColumn> list = this.Columns;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    public DataColumn getColumn(int i) {
        List<DataColumn> list = this.Columns;
        if (list == null || i >= list.size()) {
            return null;
        }
        return this.Columns.get(i);
    }

    public String[] FieldNames() {
        List<DataColumn> list = this.Columns;
        if (list == null) {
            return null;
        }
        int size = list.size();
        String[] strArr = new String[size];
        for (int i = 0; i < size; i++) {
            strArr[i] = this.Columns.get(i).fldname;
        }
        return strArr;
    }

    /**
     * Returns the position of the first column whose field name or title equals str exactly, or -1
     * when none matches or there are no columns; str must not be null.
     */
    public int indexOf(String str) {
        if (this.Columns == null) {
            return -1;
        }
        for (int i = 0; i < this.Columns.size(); i++) {
            DataColumn dataColumn = this.Columns.get(i);
            if (str.equals(dataColumn.fldname) || str.equals(dataColumn.title)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the table from XML in the layout toXml writes and returns this. It returns null
     * when the text does not parse or the document's first node has no children, and the table is
     * then left unchanged. If that node's first child is <Head>, each head child becomes a column
     * named after its tag, and every following sibling becomes a row whose child texts fill cells
     * 0, 1, 2 in order. Otherwise every child is a row and no columns are set. Text nodes count
     * too, so whitespace between elements would take up slots.
     */
    public DataTable fromXml(String str) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(str.getBytes());
        DocumentBuilderFactory newInstance = DocumentBuilderFactory.newInstance();
        // 禁止DOCTYPE声明,防止外部实体注入
        try {
            // If the parser does not support this feature, the exception is swallowed and parsing
            // goes on without it.
            newInstance.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            Document parse = newInstance.newDocumentBuilder().parse(byteArrayInputStream);
            Node firstChild = parse.getFirstChild();
            if (firstChild == null || firstChild.getChildNodes().getLength() <= 0) {
                return null;
            }
            this.Columns = new ArrayList();
            this.Rows = new ArrayList();
            this.curidx = 0;
            Node firstNode = firstChild.getFirstChild();
            if (firstNode.getNodeName().equals("Head")) {
                NodeList childNodes = firstNode.getChildNodes();
                int codeCount = 0;
                for (int n = 0; n < childNodes.getLength(); n++) {
                    Node item = childNodes.item(n);
                    String nodeName = item.getNodeName();
                    if (!TextUtils.isEmpty(nodeName)) {
                        // Code columns get numbered titles, so two <Code> heads become Code1 and
                        // Code2.
                        if (nodeName.toLowerCase().equals("code")) {
                            str = nodeName + String.valueOf(codeCount + 1);
                            codeCount++;
                        } else {
                            str = item.getTextContent();
                            if (TextUtils.isEmpty(str)) {
                                str = nodeName;
                            }
                        }
                    } else {
                        // A node without a name gets the title TEXT.
                        str = "TEXT";
                    }
                    DataColumn dataColumn = new DataColumn(nodeName);
                    dataColumn.title = str;
                    this.Columns.add(dataColumn);
                }
                firstChild = firstNode.getNextSibling();
            } else {
                firstChild = firstNode;
            }
            while (firstChild != null) {
                DataRow dataRow = new DataRow();
                NodeList cellNodes = firstChild.getChildNodes();
                for (int col = 0; col < cellNodes.getLength(); col++) {
                    Node cellNode = cellNodes.item(col);
                    String textContent = cellNode.getTextContent();
                    dataRow.put(col, textContent);
                }
                this.Rows.add(dataRow);
                firstChild = firstChild.getNextSibling();
            }
            return this;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves toXml output to <common data path>/<str>.dat after deleting any older file. If the
     * file cannot be created a toast is shown, but the write is still tried, and write errors are
     * only printed.
     */
    public void saveLocal(String str) {
        String xml = toXml();
        String path = KMConfig.getCommonDataPath() + "/" + str + ".dat";
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        if (!KMFile.create(path)) {
            KMToast.show("无法保存数据");
        }
        File file2 = new File(file.getPath());
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file2);
            fileOutputStream.write(xml.getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file that saveLocal writes and loads it through fromXml; an empty result leaves
     * the table as it was.
     */
    public void loadLocal(String str) {
        String loadFileasString = KMFile.loadFileasString(KMConfig.getCommonDataPath() + "/" + str + ".dat");
        if (!TextUtils.isEmpty(loadFileasString)) {
            fromXml(loadFileasString);
        }
    }
}
