/*
 * A LinearLayout whose onInterceptTouchEvent simply returns the default LinearLayout result, so
 * touch interception and delivery to child views behave as in a plain LinearLayout.
 */
package com.brabevia.kmlib.kmwidget.hiscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/*
 * onInterceptTouchEvent 不做拦截处理，交给父类默认实现
 */
public class InterceptScrollContainer extends LinearLayout {

    public InterceptScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
