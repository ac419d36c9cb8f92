package com.brabevia.kmlib.kmcommon.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A text table for a receipt printer: each cell is padded with spaces to its column width and
 * each row ends with a line feed.
 */
public class Table {
    private final int[] widths;
    private final List<String[]> rows = new ArrayList<>();

    public Table(int... widths) {
        this.widths = widths;
    }

    public void addRow(String... cells) {
        rows.add(cells);
    }

    public String getTableText() {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) {
            for (int i = 0; i < row.length && i < widths.length; i++) {
                sb.append(String.format("%-" + widths[i] + "s", row[i]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
