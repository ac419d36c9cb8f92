package app.table;

/**
 * Read-only key-value pair, filled by the constructor or by Gson.
 */
public class Entry {
    private String key;
    private String value;

    public Entry() {
    }

    public Entry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
