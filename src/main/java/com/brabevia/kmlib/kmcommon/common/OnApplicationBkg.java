/*
 * Declares two no-argument callbacks, onBackground and onFront, for implementers to provide.
 */
package com.brabevia.kmlib.kmcommon.common;

public interface OnApplicationBkg {
	void onBackground();
	void onFront();
}
