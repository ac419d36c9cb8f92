/*
 * Keeps named SerialNumber objects in a hash map so they can be found by name and refreshed
 * together.
 */
package app.element;

import java.util.HashMap;
import java.util.Map;

public class ElementRegistry {
    private Map<String,SerialNumber> elements = new HashMap<>();
    /**
     * refresh runs on every stored entry in hash-map order, which need not match insertion order.
     */
    public void refreshAll(){
        for (SerialNumber entry : elements.values()) {
            entry.refresh();
        }
    }
    /**
     * Returns null for a name that was never registered.
     */
    public SerialNumber getElement(String name){
        return elements.get(name);
    }
    /**
     * Registering an existing name replaces its earlier entry.
     */
    public void putElement(String name,SerialNumber sn){
        elements.put(name,sn);
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
