/*
 * Holds one row as positional string values plus a key/value EntryList, along with a random id and
 * an integer version. A row is built from a Cursor, from an EntryList, or empty and then filled
 * with setValue.
 */
package app.table;

import android.database.Cursor;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Record {   //一条记录

    public String id = StringUtils.randomUuid();

    public List<String> values = new ArrayList<String>();   //各列上的值
    public EntryList map = new EntryList();


    private int version = 0;

    public Record() {
    }

    //cursor可以理解为查找的一条记录
    public Record(Cursor cursor) {
        if (cursor == null) {
            return;  //空游标
        }

        // Reads every column of the cursor's current row as a string, in column order.
        int len = cursor.getColumnCount();
        for (int i = 0; i < len; i++) {
            values.add(cursor.getString(i));
        }
    }

    public Record(EntryList map) {
        this.map = map;
    }


    //属性方法

    public String getValue(int i) {
        // An index past the end returns "" instead of throwing.
        if (values.size() > i) {
            return values.get(i);
        } else {
            return "";
        }
    }

    public String getMapValue(String key) {
        if (map == null) {
            return "";
        }

        // Returns null when no key matches, unlike the "" returned when the map itself is null.
        return map.findValue(key);
    }

    public int getVersion() {
        return version;
    }


    public void setVersion(int version) {
        this.version = version;
    }

    //集合的方法


    public void setValue(int i, String value) {
        while (values.size() <= i) values.add("");

        // The loop above pads the list with "" first. For example, with two values, setValue(4,
        // "x") adds indexes 2 to 4 and then sets index 4.
        values.set(i, value);

    }

    //返回一个合并的字符串，values的值+map的值
    public String toQueryString() {
        // For values [a, b] and map {k=v} this builds "a,b,k=v": each value is followed by a
        // comma, and each entry is appended as key=value.
        StringBuilder sb = new StringBuilder();

        //values
        if (values.size() > 0) {
            for (String s : values) {
                sb.append(s).append(",");
            }
        }

        //map
        int len = map.size();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                Entry entry = map.getEntry(i);
                sb.append(entry.getKey()).append("=").append(entry.getValue());
            }
        }

        return sb.toString();


    }


}
