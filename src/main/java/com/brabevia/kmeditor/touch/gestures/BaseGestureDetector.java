/*
 * Single-pointer drag and fling detection. A down event starts a VelocityTracker and records the
 * position; moves become onDrag deltas once travel reaches the system touch slop; an up after a
 * drag reports onFling if either velocity axis reaches the minimum fling speed. Positions come
 * only from getX and getY, so subclasses can redirect them to another pointer.
 */
package com.brabevia.kmeditor.touch.gestures;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class BaseGestureDetector implements GestureDetector {

	/**
	 * Position of the last reported drag step; before dragging starts it stays at the down point,
	 * so the slop test measures total travel.
	 */
	float lastX;
	float lastY;
	final float touchSlop;
	final float minFlingVelocity;
	protected OnGestureListener listener;

	private boolean isDragging;
	private VelocityTracker velocityTracker;

	public BaseGestureDetector(Context context) {
		final ViewConfiguration configuration = ViewConfiguration
				.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			velocityTracker = VelocityTracker.obtain();
			if (null != velocityTracker) {
				velocityTracker.addMovement(ev);
			} else {
				Log.i("CupcakeGestureDetector", "Velocity tracker is null");
			}
			lastX = getX(ev);
			lastY = getY(ev);
			isDragging = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final float x = getX(ev);
			final float y = getY(ev);
			final float dx = x - lastX;
			final float dy = y - lastY;
			if (!isDragging) {

				// Example: with a slop of 8, a move of (3, 4) gives 5 and no drag; a later move to
				// (6, 8) from the same down point gives 10, so dragging starts and onDrag receives
				// (6, 8).
				double distance = Math.sqrt(dx * dx + dy * dy);
				isDragging = distance >= touchSlop;
			}
			if (isDragging) {
				listener.onDrag(dx, dy);
				lastX = x;
				lastY = y;
				if (velocityTracker != null) {
					velocityTracker.addMovement(ev);
				}
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			// Recycle Velocity Tracker
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (isDragging) {
				if (velocityTracker != null) {
					lastX = getX(ev);
					lastY = getY(ev);
					velocityTracker.addMovement(ev);
					// 1000 makes the velocities pixels per second, the units of the scaled minimum
					// fling velocity.
					velocityTracker.computeCurrentVelocity(1000);
					float vX = velocityTracker.getXVelocity();
					float vY = velocityTracker.getYVelocity();
					if ((Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity)) {
						// Velocities are passed negated, so the listener receives the opposite
						// sign of the finger's motion.
						listener.onFling(lastX, lastY, -vX,
								-vY);
					}
				}
			}
			if (velocityTracker != null) {

				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		}
		return true;
	}

	@Override
	public void setListener(OnGestureListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isInProgress() {
		return false;
	}

	float getX(MotionEvent e) {
		return e.getX();
	}

	float getY(MotionEvent e) {
		return e.getY();
	}

}
