/*
 * LinearLayoutManager whose horizontal scrolling can be switched off through a static flag shared
 * by all instances.
 */
package com.brabevia.kmeditor.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ScrollLinearLayoutManager extends LinearLayoutManager {

    // switches scrolling off for every instance while false
    public static boolean scrollEnabled = true;

    public ScrollLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Only horizontal scrolling is affected. When the flag is true, the base class decides.
     */
    @Override
    public boolean canScrollHorizontally() {
        if (!scrollEnabled) {
            return false;
        }
        return super.canScrollHorizontally();
    }
}
