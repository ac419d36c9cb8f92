/*
 * Extends the standard link movement method so that touch-move events are swallowed unless the
 * shared static canScroll flag is set. Every other touch action goes to the normal link handling.
 * getInstance lazily creates one instance and returns it on later calls.
 */
package com.brabevia.kmeditor.widget;

import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class OverLinkMovementMethod extends LinkMovementMethod {
    private static OverLinkMovementMethod sInstance;
    private static Object FROM_BELOW = new NoCopySpan.Concrete();
    /**
     * Static and public, so one switch covers every instance; while it is false, drags on the text
     * are consumed without scrolling.
     */
    public static boolean canScroll = false;

    public OverLinkMovementMethod() {
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if(!canScroll){
                // Returning true reports the move as handled without calling the base class, so it
                // does no scrolling for this event.
                return true;
            }else {
                return super.onTouchEvent(widget, buffer, event);
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }


    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new OverLinkMovementMethod();

        return sInstance;
    }
}
