/*
 * Extends the base detector to follow one chosen pointer among several. Before delegating each
 * event it updates the active pointer id and converts it to an index, which the overridden getX
 * and getY read, so the base class's drag and fling math follows the tracked finger.
 */
package com.brabevia.kmeditor.touch.gestures;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import com.brabevia.kmeditor.touch.MotionEventUtil;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MultiPointerGestureDetector extends BaseGestureDetector {

    /**
     * -1 equals MotionEvent.INVALID_POINTER_ID, meaning no pointer is tracked.
     */
    private int activePointerId = -1;
    private int activePointerIndex = 0;

    public MultiPointerGestureDetector(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_POINTER_UP:

                final int pointerIndex = MotionEventUtil.getPointerIndex(ev.getAction());
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // The active pointer went up; continue tracking the other one
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
        }
        // With no active pointer, id 0 is looked up; findPointerIndex gives -1 when the id is
        // absent.
        activePointerIndex = ev.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);
        return super.onTouchEvent(ev);
    }

    @Override
    float getX(MotionEvent e) {
        // If the stored index is not valid for this event, the first pointer's position is used.
        try {
            return e.getX(activePointerIndex);
        } catch (Exception e1) {
            return e.getX();
        }
    }

    @Override
    float getY(MotionEvent e) {
        try {
            return e.getY(activePointerIndex);
        } catch (Exception e1) {
            return e.getY();
        }
    }
}
