/*
 * ScrollerCompat implementation backed by an OverScroller: fling passes bounds and overscroll
 * distances straight through, and the position, finished state and force-finish calls forward
 * directly. computeScroll can first run one extra offset computation when needsReset is set.
 */
package com.brabevia.kmeditor.touch.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OverScrollerCompat extends ScrollerCompat {

    private boolean needsReset = false;
    protected OverScroller scroller;

    public OverScrollerCompat(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScroll() {
        // While needsReset is set, one extra computeScrollOffset call runs before the one whose
        // result is returned, and the flag clears.
        if (needsReset) {
            scroller.computeScrollOffset();
            needsReset = false;
        }
        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
                maxY, overX, overY);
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
