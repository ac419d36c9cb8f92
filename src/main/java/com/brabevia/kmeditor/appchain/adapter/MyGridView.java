/*
 * A GridView that takes over a touch sequence once the drag turns vertical. It records the down
 * point, compares each move with it, and remembers in intercepting whether to keep the up event.
 */
package com.brabevia.kmeditor.appchain.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class MyGridView extends GridView {
    // 设置是否启用scrollview响应事件标识
    private int intercepting = 0;
    // 保存云开始滑动的位置
    private float downX = 0, downY = 0;
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event is also passed to onTouchEvent, so the grid handles gestures it does not
        // intercept.
        onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            intercepting = 0;
            return false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float moveX = ev.getX() - downX;
            float moveY = ev.getY() - downY;
            // 纵向滑动时拦截事件
            if (Math.abs(moveX) < Math.abs(moveY)) {
                intercepting = 1;
                return true;
            }
            return false;
        }else if(ev.getAction()==MotionEvent.ACTION_UP){
            // The up event is taken only if a vertical move was seen since the last down.
            return intercepting == 1 ? true : false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
