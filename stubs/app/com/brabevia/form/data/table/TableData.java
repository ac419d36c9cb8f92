// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): a table's name and its tap listener.
package com.brabevia.form.data.table;

import com.brabevia.form.data.column.Column;

public class TableData<T> {
    public interface OnItemClickListener<T> {
        void onClick(Column column, String value, T t, int col, int row);
    }

    protected final String tableName;
    protected OnItemClickListener<T> onItemClickListener;

    public TableData(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnItemClickListener<T> getOnItemClickListener() {
        return onItemClickListener;
    }
}
