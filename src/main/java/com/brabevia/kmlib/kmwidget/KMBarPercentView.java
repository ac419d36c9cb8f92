/*
 * Horizontal bar that fills from the left in proportion to progress/max and draws the rounded
 * percentage centred on it. Each setter stores its value and invalidates. onDraw reuses one Paint
 * for the background, the fill and the label.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向进度柱，柱上显示百分比
 */
public class KMBarPercentView extends View {
    /**
     * Progress is clamped into 0..max only when drawing; the stored values are left as set.
     */
    private int max = 100;
    private int progress = 0;
    private boolean gradient = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KMBarPercentView(Context context) {
        super(context);
    }

    public KMBarPercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setGradient(boolean gradient) {
        this.gradient = gradient;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With max 100 and progress 150 the rate below is 1.0 and the label reads 100%. A max of 0
        // or less gives 0%.
        int w = getWidth();
        int h = getHeight();
        // 进度限制在 0..max 之间
        float rate = max <= 0 ? 0 : Math.max(0, Math.min(progress, max)) / (float) max;
        // The shader must be cleared first, or a gradient left over from the last draw would paint
        // the grey background too.
        paint.setShader(null);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, w, h, paint);
        // The gradient spans the full width w, not just the filled part. At 50% the fill stops
        // halfway through the colour blend.
        if (gradient)
            paint.setShader(new LinearGradient(0, 0, w, 0, Color.rgb(0x80, 0xC0, 0xFF), Color.rgb(0x00, 0x60, 0xC0), Shader.TileMode.CLAMP));
        else
            paint.setColor(Color.rgb(0x00, 0x80, 0x40));
        // A rate of 0 gives a zero-width rectangle, so only the grey background shows.
        canvas.drawRect(0, 0, w * rate, h, paint);
        paint.setShader(null);
        paint.setColor(Color.BLACK);
        // The text size is 70% of the height and the baseline sits at 75% of it, which keeps the
        // digits roughly vertically centred inside the bar.
        paint.setTextSize(h * 0.7f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Math.round(rate * 100) + "%", w / 2f, h * 0.75f, paint);
    }
}
