package com.brabevia.kmlib.kmwidget.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter interface for wheel
 */
public interface WheelViewAdapter {
	/**
     * Gets items count
     * @return the count of wheel items
     */
    public int getItemsCount();
	/**
     * Gets a wheel item view by index.
     * @param index the item index
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to*
     * @return the wheel item view
     */
    public View getItem(int index, View convertView, ViewGroup parent);
	/**
     * Gets a wheel empty item view or null.
     * convertView the old view to reuse if possible
     * parent the parent that this view will eventually be attached to*
     * @return the empty item text or null
     */
    public View getEmptyItem(View convertView, ViewGroup parent);
    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * @param observer the object that gets notified when the data set changes.
     */
    public void registerDataSetObserver(DataSetObserver observer);
    /**
     * Unregister an observer that has previously been registered
     * @param observer the object to unregister
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
