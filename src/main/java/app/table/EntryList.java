/*
 * Keeps Entry objects in insertion order and looks up values by key, ignoring case.
 */
package app.table;

import java.util.ArrayList;
import java.util.List;

public class EntryList {
    private List<Entry> entries = new ArrayList<Entry>();

    /**
     * The given key and every entry key must be non-null. The first case-insensitive match wins,
     * and null means no key matched.
     */
    public String findValue(String key) {
        String s = key.toUpperCase();
        for (Entry entry : entries) {
            if (s.equals(entry.getKey().toUpperCase())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public void add(Entry entry) {
        entries.add(entry);
    }

    public Entry getEntry(int index) {
        return entries.get(index);
    }

    public int size() {
        return entries.size();
    }
}
