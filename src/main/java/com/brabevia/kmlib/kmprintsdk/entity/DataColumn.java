/*
 * Column description whose display title starts out equal to its field name.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

public class DataColumn {
    public String fldname;  //字段名
    public String title;    //显示标题

    public DataColumn(String name) {
        fldname = name;
        title = name;
    }
}
