// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): the text a cell shows for its data.
package com.brabevia.form.data.format;

public interface IFormat<T> {
    String format(T t);
}
