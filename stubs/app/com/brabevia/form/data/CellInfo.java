// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): where a tapped or drawn cell sits.
package com.brabevia.form.data;

public class CellInfo<T> {
    public T data;
    public String value;
    public int row;
    public int col;
}
