/*
 * An image view shown in a window added through WindowManager that drags its own window with the
 * finger. On down it records the raw screen point and the window's x and y. Each move sets the
 * window to that start plus the raw finger delta and applies it with updateViewLayout. Raw
 * coordinates are used because the view itself moves under the finger.
 */
package com.brabevia.kmeditor.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 悬浮窗图标：手指拖动时跟随移动窗口位置
 */
public class FloatingWindowView extends AppCompatImageView {
    private float downRawX, downRawY;
    private int downX, downY;

    public FloatingWindowView(Context context) {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a WindowManager window the view behaves as a plain image view.
        if (!(getLayoutParams() instanceof WindowManager.LayoutParams))
            return super.onTouchEvent(event);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                break;
            case MotionEvent.ACTION_MOVE:
                params.x = downX + (int) (event.getRawX() - downRawX);
                params.y = downY + (int) (event.getRawY() - downRawY);
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.updateViewLayout(this, params);
                break;
        }
        // Every event, drag or not, is still passed to the superclass.
        return super.onTouchEvent(event);
    }
}
