/*
 * Vertical wheel picker. It draws the current item centred between two grey lines, with
 * neighbouring rows above and below. Dragging accumulates scrollOffset, and each half-row crossing
 * moves currentItem through setCurrentItem. Changing listeners hear every step. Changed listeners
 * hear code-driven changes at once, but during a drag they get a single report, from the start
 * item to the end item, on finger-up.
 */
package com.brabevia.kmlib.kmwidget.wheelview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器:上下拖动切换当前项,松手后停在最近的一项;cyclic 时首尾相接
 */
public class WheelView extends View {
    /**
     * Sets the measured height: five rows of 64 px each at the default text size of 40 gives 320
     * px.
     */
    private static final int VISIBLE_ITEMS = 5;
    // 文字大小(px)
    public int textSize = 40;
    private WheelAdapter adapter;
    private boolean cyclic;
    private int currentItem;
    /**
     * The pixel shift of the rows during a drag. It is kept within half a row and reset to 0 on
     * release, so the wheel settles on a whole row.
     */
    private float scrollOffset;
    private float lastY;
    private boolean dragging;
    /**
     * Records the item at finger-down, so the final changed report covers the whole drag as one
     * change.
     */
    private int dragStartItem;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelChangedListener> changedListeners = new ArrayList<>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Ignored while the adapter is missing or empty. Setting the current index again notifies no
     * one.
     */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0)
            return;
        if (cyclic) {
            // The double modulo wraps negative indexes too: with 10 items, -1 becomes 9 and 12
            // becomes 2.
            index = ((index % count) + count) % count;
        } else {
            // Without cyclic, the index is clamped to the ends. At item 0, dragging further only
            // reduces scrollOffset.
            index = Math.max(0, Math.min(count - 1, index));
        }
        if (index == currentItem)
            return;
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener l : changingListeners)
            l.onChanged(this, old, index);
        // Changed listeners are held back while dragging, so they are not called on every row the
        // finger passes.
        if (!dragging)
            for (OnWheelChangedListener l : changedListeners)
                l.onChanged(this, old, index);
        invalidate();
    }

    public void addChangedListener(OnWheelChangedListener listener) {
        changedListeners.add(listener);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /**
     * A row is 1.6 times the text size, which leaves room between lines.
     */
    private float itemHeight() {
        return textSize * 1.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (itemHeight() * VISIBLE_ITEMS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() == 0)
            return;
        int count = adapter.getItemsCount();
        float ih = itemHeight();
        float centerY = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, centerY - ih / 2, getWidth(), centerY - ih / 2, paint);
        canvas.drawLine(0, centerY + ih / 2, getWidth(), centerY + ih / 2, paint);
        paint.setTextSize(textSize);
        // k runs from -3 to 3: the five visible rows plus one extra above and below, so a row can
        // slide in during a drag.
        for (int k = -VISIBLE_ITEMS / 2 - 1; k <= VISIBLE_ITEMS / 2 + 1; k++) {
            int index = currentItem + k;
            if (cyclic)
                index = ((index % count) + count) % count;
            else if (index < 0 || index >= count)
                continue;
            String text = adapter.getItem(index);
            // scrollOffset shifts every row together, and row k sits k row-heights from the
            // centre.
            float y = centerY + k * ih + scrollOffset;
            paint.setColor(k == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(text == null ? "" : text, getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragging = true;
                dragStartItem = currentItem;
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                float ih = itemHeight();
                // With a 64 px row, a 40 px drag down passes the 32 px threshold. The offset
                // becomes -24 and the wheel moves up one item.
                while (scrollOffset > ih / 2) {
                    scrollOffset -= ih;
                    setCurrentItem(currentItem - 1);
                }
                while (scrollOffset < -ih / 2) {
                    scrollOffset += ih;
                    setCurrentItem(currentItem + 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting the offset snaps the rows back onto whole positions around the current
                // item.
                scrollOffset = 0;
                dragging = false;
                if (currentItem != dragStartItem)
                    for (OnWheelChangedListener l : changedListeners)
                        l.onChanged(this, dragStartItem, currentItem);
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
