/*
 * Callbacks detectors use to report drag deltas, flings with start point and velocity, and
 * scaling.
 */
package com.brabevia.kmeditor.touch.gestures;

public interface OnGestureListener {

	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX,
			float velocityY);

	void onScale(float scaleFactor, float focusX, float focusY);

}
