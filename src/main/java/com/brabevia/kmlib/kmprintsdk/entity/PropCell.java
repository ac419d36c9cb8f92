/*
 * Holds one name/value pair; getValue(propname) gives the value only when propname equals the name
 * exactly, and null otherwise.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

public class PropCell {
    private String Key;
    private String Value;

    public PropCell(String name, String value) {
        Key = name;
        Value = value;
    }

    public String getName() {
        return Key;
    }

    public String getValue() {
        return Value;
    }

    public String getValue(String propname) {
        if (propname.equals(Key))
            return Value;
        else
            return null;
    }
}
