/*
 * Holds one key/value pair, with a lookup that answers only for its own key.
 */
package com.brabevia.kmlib.kmprintsdk.bean;

public class PropCell {
    private String Key;
    private String Value;
    public PropCell(String key, String value) {
        Key = key;
        Value = value;
    }
    public String getName() {
        return Key;
    }
    public String getValue() {
        return Value;
    }
    public String getValue(String name) {
        // Matches case-sensitively and returns null for any other name; a null name throws.
        if (name.equals(Key)) return Value;
        return null;
    }
}
