/*
 * ListView that measures itself tall enough for every row when nested inside a ScrollView or
 * another AbsListView, instead of taking the height its parent offers. onMeasure walks up the
 * parent chain once and caches the outcome in measureState. onAttachedToWindow resets the state to
 * 0, so a reattached list checks its new ancestors.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import app.util.Logger;

public class KMListView extends ListView {
    // 0 = not checked yet, 1 = inside a scrolling parent, 2 = not inside one
    protected int measureState;

    static {
        Logger.getLogger("KMListView");
    }

    public KMListView(Context context) {
        this(context, null);
    }

    public KMListView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public KMListView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.measureState = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        this.measureState = 0;
        super.onAttachedToWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int state = this.measureState;
        // The ancestor walk runs only on the first measure after construction or attach; later
        // passes reuse the cached state.
        if (state == 0) {
            ViewParent parent;
            // Set to 2 before the walk, so reaching the root or hitting an exception leaves the
            // list treated as not nested.
            this.measureState = 2;
            try {
                parent = getParent();
                while (true) {
                    if (parent == null) {
                        break;
                    } else if ((parent instanceof ScrollView) || (parent instanceof AbsListView)) {
                        this.measureState = 1;
                        break;
                    } else {
                        parent = parent.getParent();
                    }
                }
            } catch (Throwable unused) {
            }
        }
        // Inside a scrolling parent, measure at full height so all rows are laid out
        if (this.measureState == 1) {
            // Integer.MIN_VALUE has the bit pattern of MeasureSpec.AT_MOST, so the list may take
            // any height up to this large bound whatever the parent's spec.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(536870911, Integer.MIN_VALUE);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
