package app.table;

/**
 * Read-only key-value pair. With no setters here, both fields start null.
 */
public class Entry {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
