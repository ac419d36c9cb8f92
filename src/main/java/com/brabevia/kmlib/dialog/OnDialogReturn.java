package com.brabevia.kmlib.dialog;

/**
 * onDailog return value
 * 
 */
public interface OnDialogReturn {

	/**
	 * Called with the entered text on the positive choice; returns a boolean.
	 */
	boolean onPositiveReturn(String text);

}
