// Stand-in for the WaveSwipeRefreshLayout library (not served by the registry; its DisplayUtil and
// DropBounceInterpolator stand beside it): pulling the list down past a threshold draws a wave in the wave
// colour, shows a spinner and calls OnRefreshListener.onRefresh until setRefreshing(false).
package com.brabevia.kmeditor.listutil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class WaveSwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ProgressBar progress;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY, pull;

    public WaveSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public WaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        wavePaint.setColor(Color.argb(100, 0, 0, 255));
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        listener = l;
    }

    public void setWaveColor(int color) {
        wavePaint.setColor(color);
        invalidate();
    }

    public void setColorSchemeColors(int... colors) {
        // Only the first colour tints the spinner and any others are ignored, whereas the
        // library's spinner cycles through all the colours given.
        if (colors.length > 0) progress.getIndeterminateDrawable().setTint(colors[0]);
    }

    public void setRefreshing(boolean r) {
        refreshing = r;
        progress.setVisibility(r ? VISIBLE : GONE);
        progress.bringToFront();
        if (!r) pull = 0;
        invalidate();
    }

    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != progress) return !child.canScrollVertically(-1);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        return !refreshing && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - downY > 8 && contentAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                pull = Math.max(0, ev.getY() - downY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean trigger = pull > getHeight() / 6f;
                pull = 0;
                if (trigger) {
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh();
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float h = refreshing ? progress.getHeight() : pull / 2;
        // Draws a plain oval that is half the pull deep, or as deep as the spinner is tall while
        // refreshing, instead of the library's animated wave and bouncing drop.
        if (h > 0) canvas.drawOval(-getWidth() / 4f, -h, getWidth() * 1.25f, h, wavePaint);
    }
}
