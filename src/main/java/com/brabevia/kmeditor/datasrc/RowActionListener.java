/*
 * Callback for taps and long presses on a list row, identified by position.
 */
package com.brabevia.kmeditor.datasrc;

public interface RowActionListener {

    public void onRowClick(int position);

    public void onRowLongClick(int position);
}
