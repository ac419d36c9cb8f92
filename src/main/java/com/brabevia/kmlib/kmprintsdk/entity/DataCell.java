/*
 * Immutable name and value pair. DataRow.get(String) finds cells by name, ignoring case.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

public class DataCell {
    private String Name;
    private String Value;

    public DataCell(String name, String value) {
        Name = name;
        Value = value;
    }

    public String getName() {
        return Name;
    }

    public String getValue() {
        return Value;
    }
}
