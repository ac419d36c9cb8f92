// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): one grid column.
package com.brabevia.form.data.column;

public class Column<T> {
    private final String columnName;

    public Column(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
