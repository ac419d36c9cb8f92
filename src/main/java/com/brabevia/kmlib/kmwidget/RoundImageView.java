/*
 * Clips an image view to a rounded rectangle with fixed corners, and can draw a caller-supplied
 * bitmap instead of its normal image. onLayout caches the view size, onDraw builds the clip path
 * from that size, and setMyBitmap swaps in the bitmap and asks for a redraw.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {
    private Bitmap mbitmap;
    /**
     * Static, so every instance shares this corner radius in pixels.
     */
    private static int cornerRadius = 40;
    float viewWidth;
    float viewHeight;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Before API 18, hardware acceleration does not support Canvas.clipPath, so these versions
        // draw in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first layout both sizes are 0, so the content is drawn without clipping until
        // the view is larger than the radius on both axes.
        if (viewWidth > cornerRadius && viewHeight > cornerRadius) {
            Path path = new Path();

            path.moveTo(cornerRadius, 0);
            path.lineTo(viewWidth - cornerRadius, 0);
            // Each corner is a quadratic curve whose control point is the rectangle's corner; with
            // width 200 this one goes from (160,0) through (200,0) to (200,40).
            path.quadTo(viewWidth, 0, viewWidth, cornerRadius);
            path.lineTo(viewWidth, viewHeight - cornerRadius);
            path.quadTo(viewWidth, viewHeight, viewWidth - cornerRadius, viewHeight);
            path.lineTo(cornerRadius, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - cornerRadius);
            path.lineTo(0, cornerRadius);
            path.quadTo(0, 0, cornerRadius, 0);

            canvas.clipPath(path);
        }
        if (mbitmap != null) {
            // The bitmap is drawn unscaled at the top-left, so the drawable and scale type of the
            // image view are not used.
            canvas.drawBitmap(mbitmap, 0, 0, null);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom) {
        super.onLayout(change, left, top, right, bottom);
        // Read after super.onLayout so the values match the new bounds.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }


    public void setMyBitmap(Bitmap bitmap) {
        mbitmap = bitmap;
        invalidate();
    }

}
