/*
 * Scroll picker that draws each Bitmap item into a rectangle chosen by the draw mode, then can
 * shrink that rectangle about its centre according to how far the item is from the middle of the
 * picker. onSizeChanged and setDrawMode set the extent of viewRect or itemRect across the scroll
 * axis. drawItem sets the extent along the scroll axis from each item's start offset and the item
 * size. The Rect fields are reused on every draw, so drawItem depends on the cross-axis values
 * that were set earlier.
 */
package com.brabevia.kmeditor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.brabevia.kmeditor.StyleableAttrs;

import java.util.List;

public class BitmapScrollPicker extends ScrollPickerView<Bitmap> {
    // draw modes: 1 fills the item, 2 centers the bitmap, 3 uses a fixed item size
    private int drawMode = 2;
    /**
     * When minScale and maxScale are both 1, no scaling is applied.
     */
    private float minScale = 1;
    private float maxScale = 1;
    private int viewWidth, viewHeight;
    private int itemWidth = -1;
    private int itemHeight = -1;
    /**
     * Source rectangle of the bitmap. left and top stay 0, and right and bottom are set to each
     * bitmap's size.
     */
    private Rect bitmapRect = new Rect();
    /**
     * One axis is set on resize or mode change, and the other is set per item in drawItem.
     */
    private Rect viewRect = new Rect();
    private Rect itemRect = new Rect();
    private Rect drawRect = new Rect();

    public BitmapScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BitmapScrollPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * Attributes are read by their index in StyleableAttrs.BitmapScrollPicker: 0 itemHeight, 1
     * drawMode, 2 itemWidth, 3 maxScale, 4 minScale. Missing attributes keep the field defaults.
     */
    private void readAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray a = getContext().obtainStyledAttributes(attributeSet, StyleableAttrs.BitmapScrollPicker);
            drawMode = a.getInt(1, drawMode);
            itemWidth = a.getDimensionPixelOffset(2, itemWidth);
            itemHeight = a.getDimensionPixelOffset(0, itemHeight);
            minScale = a.getFloat(4, minScale);
            maxScale = a.getFloat(3, maxScale);
            a.recycle();
        }
    }

    /**
     * left is the item's start along the scroll axis and size is the slot length. Mode 1 stretches
     * the bitmap over the whole slot, mode 3 centres a fixed itemWidth or itemHeight box in the
     * slot, and any other mode keeps the bitmap's aspect ratio.
     */
    @Override
    public void drawItem(Canvas canvas, List<Bitmap> dataList, int position, int visibleItemIndex, float itemOffset, float left) {
        int size = getItemSize();
        Bitmap bitmap = dataList.get(position);
        bitmapRect.right = bitmap.getWidth();
        bitmapRect.bottom = bitmap.getHeight();

        if (drawMode == 1) {
            if (isHorizontal()) {
                viewRect.left = (int) (0 + left);
                viewRect.right = (int) (size + left - 0);
            } else {
                viewRect.top = (int) (0 + left);
                viewRect.bottom = (int) (size + left - 0);
            }
            drawRect.set(viewRect);

        } else if (drawMode == 3) {
            if (isHorizontal()) {
                // Example: size 100 and itemWidth 60 give offset 20, so the box runs from left+20
                // to left+80.
                int offsetSize = (size - itemWidth) / 2;
                itemRect.left = (int) left + offsetSize;
                itemRect.right = (int) (itemRect.left + itemWidth);
            } else {
                int offsetSize = (size - itemHeight) / 2;
                itemRect.top = (int) left + offsetSize;
                itemRect.bottom = (int) (itemRect.top + itemHeight);
            }
            drawRect.set(itemRect);

        } else {
            float scale;
            int offsetSize;

            if (isHorizontal()) {
                // Scales the bitmap to fit the cross-axis extent of viewRect and centres it along
                // the scroll axis. Example: horizontal, viewRect height 80, bitmap 40x20: scale 4
                // and scaled width 160. With size 100 the offset is -30, so the rectangle runs
                // from left-30 to left+130, which is wider than the slot.
                scale = (viewRect.height() * 1f) / bitmap.getHeight();
                offsetSize = (int) ((size - bitmap.getWidth() * scale) / 2);
            } else {
                scale = (viewRect.width() * 1f) / bitmap.getWidth();
                offsetSize = (int) ((size - bitmap.getHeight() * scale) / 2);
            }
            if (isHorizontal())
                viewRect.left = (int) (offsetSize + left);
            else
                viewRect.top = (int) (offsetSize + left);

            if (isHorizontal())
                viewRect.right = (int) (size + left - offsetSize);
            else
                viewRect.bottom = (int) (size + left - offsetSize);

            drawRect.set(viewRect);

        }

        // The visible index acts as the position offset, and the slot size is the distance over
        // which the scale changes.
        applyScaleToRect(drawRect, visibleItemIndex, size, itemOffset);

        canvas.drawBitmap(bitmap, bitmapRect, drawRect, null);
    }

    /**
     * Insets rect equally on both sides so that it keeps its centre. Index 0 is the centre item,
     * which goes from maxScale at itemOffset 0 to minScale at |itemOffset| = size. Example: min
     * 0.5, max 1, size 100, itemOffset 25: realOffset 0.75 and scale 0.875, so a width of 200
     * loses 12.5 on each side, truncated to int.
     */
    private void applyScaleToRect(Rect rect, int positionOffset, int positionOffsetPixels, float itemOffset) {
        if (minScale == 1 && maxScale == 1) {
            return;
        }

        float minOffsets, realOffset;
        if (minScale == maxScale) {
            float totalX = (rect.width() - rect.width() * minScale) / 2f;
            float totalY = (rect.height() - rect.height() * minScale) / 2f;
            rect.left = (int) (rect.left + totalX);
            rect.right = (int) (rect.right - totalX);
            rect.top = (int) (rect.top + totalY);
            rect.bottom = (int) (rect.bottom - totalY);
            return;
        }

        // Indexes -1 and 1 are the neighbours. They grow toward maxScale only while moving toward
        // the centre: -1 with itemOffset >= 0 and 1 with itemOffset <= 0. Otherwise they stay at
        // minScale, as do all other indexes.
        switch (positionOffset) {
            case -1:
                if (itemOffset < 0) {
                    minOffsets = (rect.width() - rect.width() * minScale) / 2f;
                    rect.left = (int) (rect.left + minOffsets);
                    rect.right = (int) (rect.right - minOffsets);
                    minOffsets = (rect.height() - rect.height() * minScale) / 2f;
                    rect.top = (int) (rect.top + minOffsets);
                    rect.bottom = (int) (rect.bottom - minOffsets);
                } else {
                    realOffset = Math.abs(itemOffset) / positionOffsetPixels;
                    minOffsets = (rect.width() - (minScale + (maxScale - minScale) * realOffset) * rect.width()) / 2f;
                    rect.left = (int) (rect.left + minOffsets);
                    rect.right = (int) (rect.right - minOffsets);
                    minOffsets = (rect.height() - (minScale + (maxScale - minScale) * realOffset) * rect.height()) / 2f;
                    rect.top = (int) (rect.top + minOffsets);
                    rect.bottom = (int) (rect.bottom - minOffsets);
                }
                break;
            case 1:
                if (itemOffset > 0) {
                    minOffsets = (rect.width() - rect.width() * minScale) / 2f;
                    rect.left = (int) (rect.left + minOffsets);
                    rect.right = (int) (rect.right - minOffsets);
                    minOffsets = (rect.height() - rect.height() * minScale) / 2f;
                    rect.top = (int) (rect.top + minOffsets);
                    rect.bottom = (int) (rect.bottom - minOffsets);
                } else {
                    realOffset = Math.abs(itemOffset) / positionOffsetPixels;
                    minOffsets = (rect.width() - (minScale + (maxScale - minScale) * realOffset) * rect.width()) / 2f;
                    rect.left = (int) (rect.left + minOffsets);
                    rect.right = (int) (rect.right - minOffsets);
                    minOffsets = (rect.height() - (minScale + (maxScale - minScale) * realOffset) * rect.height()) / 2f;
                    rect.top = (int) (rect.top + minOffsets);
                    rect.bottom = (int) (rect.bottom - minOffsets);
                }
                break;
            case 0:
                realOffset = (positionOffsetPixels - Math.abs(itemOffset)) / positionOffsetPixels;
                minOffsets = (rect.width() - (minScale + (maxScale - minScale) * realOffset) * rect.width()) / 2f;
                rect.left = (int) (rect.left + minOffsets);
                rect.right = (int) (rect.right - minOffsets);
                minOffsets = (rect.height() - (minScale + (maxScale - minScale) * realOffset) * rect.height()) / 2f;
                rect.top = (int) (rect.top + minOffsets);
                rect.bottom = (int) (rect.bottom - minOffsets);
                break;
            default:
                minOffsets = (rect.width() - rect.width() * minScale) / 2f;
                rect.left = (int) (rect.left + minOffsets);
                rect.right = (int) (rect.right - minOffsets);
                minOffsets = (rect.height() - rect.height() * minScale) / 2f;
                rect.top = (int) (rect.top + minOffsets);
                rect.bottom = (int) (rect.bottom - minOffsets);
                break;
        }
    }


    /**
     * Mode 1 uses the full cross-axis size of the view. Mode 3 replaces each unset item size with
     * the view size, then places itemRect. Other modes centre an extent equal to the smaller of
     * the view's cross size and the item size along the scroll axis. Example: horizontal,
     * viewHeight 300 and item width 100 give top 100 and bottom 200.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        if (drawMode == 1) {
            if (isHorizontal()) {
                viewRect.top = 0;
                viewRect.bottom = viewHeight;
            } else {
                viewRect.left = 0;
                viewRect.right = viewWidth;
            }
        } else if (drawMode == 3) {
            // Each unset item size falls back to the matching view size.
            if (itemWidth == -1) {
                itemWidth = viewWidth;
            }
            if (itemHeight == -1) {
                itemHeight = viewHeight;
            }
            setItemSize(itemWidth, itemHeight);

        } else {
            int size = Math.min(isHorizontal() ? viewHeight : viewWidth, isHorizontal() ? getItemWidth() : getItemHeight());
            if (isHorizontal()) {
                viewRect.top = viewHeight / 2 - size / 2;
                viewRect.bottom = viewHeight / 2 + size / 2;
            } else {
                viewRect.left = viewWidth / 2 - size / 2;
                viewRect.right = viewWidth / 2 + size / 2;
            }
        }
    }

    /**
     * Sets only the cross-axis edges for the current orientation; drawItem fills in the other
     * edges. Example: viewHeight 300 and height 120 give top 90 and bottom 210.
     */
    public void setItemSize(int width, int height) {
        if (isHorizontal()) {
            itemRect.top = (viewHeight - height) / 2;
            itemRect.bottom = (viewHeight - height) / 2 + height;
        } else {
            itemRect.left = (viewWidth - width) / 2;
            itemRect.right = (viewWidth - width) / 2 + width;
        }

        itemWidth = width;
        itemHeight = height;
        invalidate();
    }

    public int getDrawMode() {
        return drawMode;
    }

    /**
     * Uses the view size saved by onSizeChanged, which is 0 before the first layout. In mode 3
     * itemRect is left unchanged.
     */
    public void setDrawMode(int drawMode) {
        int size = Math.min(isHorizontal() ? viewHeight : viewWidth, isHorizontal() ? getItemWidth() : getItemHeight());
        this.drawMode = drawMode;

        if (drawMode == 1) {
            if (isHorizontal()) {
                viewRect.top = 0;
                viewRect.bottom = viewHeight;
            } else {
                viewRect.left = 0;
                viewRect.right = viewWidth;
            }
        } else if (drawMode != 3) {
            if (isHorizontal()) {
                viewRect.top = viewHeight / 2 - size / 2;
                viewRect.bottom = viewHeight / 2 + size / 2;
            } else {
                viewRect.left = viewWidth / 2 - size / 2;
                viewRect.right = viewWidth / 2 + size / 2;
            }
        }
        invalidate();
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }
}
