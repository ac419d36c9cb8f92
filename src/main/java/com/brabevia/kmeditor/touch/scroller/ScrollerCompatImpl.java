/*
 * ScrollerCompat backed by a plain android.widget.Scroller; each operation forwards to it.
 */
package com.brabevia.kmeditor.touch.scroller;

import android.content.Context;
import android.widget.Scroller;

public class ScrollerCompatImpl extends ScrollerCompat {

    private Scroller scroller;

    public ScrollerCompatImpl(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public boolean computeScroll() {
        // Returns true while the scroll is still animating, after advancing the current position.
        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY, int gone_x, int gone_y) {
        // Scroller.fling has no overscroll parameters, so the last two arguments are dropped and
        // the fling stops at the min and max bounds.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public void forceFinish(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

}
