/*
 * Describes one table column for display, holding its name, its mapped ColumnType and its default
 * value text.
 */
package app.database;

public class TableField {
    private String name;
    private ColumnType type;
    private String defaultValue;

    public enum ColumnType {
        TYPE_STRING,
        TYPE_INTEGER,
        TYPE_FLOAT,
        TYPE_DATE,
        TYPE_TIME,
        TYPE_DATETIME,
        TYPE_BOOLEAN,
        TYPE_PHONENO
    }

    public TableField() {

    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setType(ColumnType type) {
        this.type = type;
    }

    public void setCid(int val) {
    }

    public void setPrimaryKey(Boolean val) {
    }

    public void setNotNull(Boolean val) {
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /*
    取类型名称
     */
    public String getTypeName() {
        // Gives the enum constant name, e.g. "TYPE_INTEGER"; setType must have been called first,
        // or this throws NullPointerException.
        return type.toString();
    }

    public void setName(String val) {
        this.name = val;
    }

    public String getName() {
        return name;
    }
}
