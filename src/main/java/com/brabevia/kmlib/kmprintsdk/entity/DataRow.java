/*
 * A row that can be read by position or by name; both getters return an empty string instead of
 * null when nothing matches.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行数据：按列序号的值，以及按名称取值的属性表
 */
public class DataRow {
    public List<String> data = new ArrayList<>();   //各列上的值
    public DataEntity map = new DataEntity();
    private int select = 0;

    public String get(int i) {
        if (i >= 0 && i < data.size()) {
            return data.get(i);
        }
        return "";
    }

    /**
     * The match ignores case and the first hit wins, so with duplicate names the earlier cell's
     * value is returned.
     */
    public String get(String name) {
        if (map != null && map.attrs != null && name != null) {
            for (DataCell cell : map.attrs) {
                if (name.equalsIgnoreCase(cell.getName())) {
                    return cell.getValue();
                }
            }
        }
        return "";
    }

    public void put(int i, String value) {
        while (data.size() <= i) data.add("");
        data.set(i, value);
    }

    public void setSelect(int select) {
        this.select = select;
    }
}
