/*
 * Horizontal scroll view that passes each scroll change to every registered listener, so other
 * views can follow its scroll position.
 */
package com.brabevia.kmlib.kmwidget.hiscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/*
 * 横向滚动视图：滚动时通知所有监听者，用于表头和各数据行同步滚动
 */
public class MyHScrollView extends HorizontalScrollView {

    /**
     * Listeners are never removed. Adding the same listener twice makes it run twice per scroll.
     */
    private final List<OnScrollChangedListener> listeners = new ArrayList<>();

    public MyHScrollView(Context context) {
        super(context);
    }

    public MyHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnScrollChangedListener(OnScrollChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs after the view's own handling, in the order listeners were added, with the new and
        // old scroll positions.
        for (OnScrollChangedListener listener : listeners) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
