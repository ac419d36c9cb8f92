/*
 * Common interface for touch detectors: events go in, gestures reach the attached listener.
 */
package com.brabevia.kmeditor.touch.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);

	boolean isInProgress();

	void setListener(OnGestureListener listener);

}
