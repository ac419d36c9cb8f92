/*
 * Wraps a column name so columns compare by name; fromNames builds one item per name, in list
 * order.
 */
package app.core.base.model.column;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据列（按名称比较）
 */
public class ColumnItem {
    public final String name;

    public ColumnItem(String name) {
        this.name = name;
    }

    public static List<ColumnItem> fromNames(List<String> names) {
        List<ColumnItem> items = new ArrayList<>();
        for (String name : names)
            items.add(new ColumnItem(name));
        return items;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null name into "null", so a null name equals another null name
        // and also the literal name "null"; hashCode agrees.
        return o instanceof ColumnItem && String.valueOf(name).equals(String.valueOf(((ColumnItem) o).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }
}
