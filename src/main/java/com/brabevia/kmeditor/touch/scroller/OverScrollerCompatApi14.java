/*
 * Same OverScroller adapter, except that computeScroll makes exactly one computeScrollOffset call,
 * with no needsReset step.
 */
package com.brabevia.kmeditor.touch.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class OverScrollerCompatApi14 extends OverScrollerCompat {
    
    public OverScrollerCompatApi14(Context context) {
        super(context);
    }
    
    @Override
    public boolean computeScroll() {
        return scroller.computeScrollOffset();
    }

}
