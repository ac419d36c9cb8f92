// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): decides which cell borders are drawn (all by default).
package com.brabevia.form.data.format.grid;

import com.brabevia.form.data.CellInfo;

public class BaseGridFormat {
    protected boolean isShowHorizontalLine(int row, int col, CellInfo cellInfo) {
        return true;
    }

    protected boolean isShowVerticalLine(int row, int col, CellInfo cellInfo) {
        return true;
    }

    public boolean showHorizontalLine(int row, int col, CellInfo cellInfo) {
        return isShowHorizontalLine(row, col, cellInfo);
    }

    public boolean showVerticalLine(int row, int col, CellInfo cellInfo) {
        return isShowVerticalLine(row, col, cellInfo);
    }
}
