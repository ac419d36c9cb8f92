// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): a form whose rows are laid out on a fixed number of grid columns, each cell spanning
// several columns and rows; cells fill the free grid places in reading order.
package com.brabevia.form.data.table;

import com.brabevia.form.core.SmartTable;
import com.brabevia.form.data.CellInfo;
import com.brabevia.form.data.format.IFormat;
import com.brabevia.form.data.form.IForm;

import java.util.ArrayList;
import java.util.List;

public class FormTableData<T extends IForm> extends TableData<T> {
    private final int lineSize;
    private final List<CellInfo<T>> cells = new ArrayList<>();
    private final List<int[]> spans = new ArrayList<>();
    private int rowCount;
    private IFormat<T> format;

    private FormTableData(String tableName, int lineSize, T[][] data) {
        super(tableName);
        this.lineSize = lineSize;
        List<boolean[]> used = new ArrayList<>();
        for (int r = 0; r < data.length; r++) {
            int c = 0;
            for (T form : data[r]) {
                int w = form == null ? 1 : Math.max(1, form.getSpanWidthSize());
                int h = form == null ? 1 : Math.max(1, form.getSpanHeightSize());
                while (c < lineSize && taken(used, r, c)) c++;
                if (c >= lineSize) break;
                w = Math.min(w, lineSize - c);
                for (int y = r; y < r + h; y++)
                    for (int x = c; x < c + w; x++) row(used, y)[x] = true;
                CellInfo<T> cell = new CellInfo<>();
                cell.data = form;
                cell.row = r;
                cell.col = c;
                cells.add(cell);
                spans.add(new int[]{w, h});
                rowCount = Math.max(rowCount, r + h);
                c += w;
            }
        }
    }

    private boolean[] row(List<boolean[]> used, int r) {
        while (used.size() <= r) used.add(new boolean[lineSize]);
        return used.get(r);
    }

    private boolean taken(List<boolean[]> used, int r, int c) {
        return r < used.size() && used.get(r)[c];
    }

    public static <T extends IForm> FormTableData<T> create(SmartTable<T> table, String tableName, int lineSize, T[][] data) {
        return new FormTableData<>(tableName, lineSize, data);
    }

    public void setFormat(IFormat<T> format) {
        this.format = format;
    }

    public String format(T t) {
        return format != null ? format.format(t) : (t == null ? "" : t.toString());
    }

    public int getLineSize() {
        return lineSize;
    }

    public int getRowCount() {
        return rowCount;
    }

    public List<CellInfo<T>> getCells() {
        return cells;
    }

    /** Width and height in grid places of the cell at the given index of getCells(). */
    public int[] getSpan(int index) {
        return spans.get(index);
    }
}
