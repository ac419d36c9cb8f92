/*
 * Image view that draws a red circular badge with a white count in its top-right corner, on top of
 * the normal image. setNum stores the count and invalidates, so onDraw repaints the badge.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 右上角带数字角标的图片,数字为0时不显示角标
 */
public class ImageNumView extends AppCompatImageView {
    /**
     * Any nonzero value is drawn, including negative numbers.
     */
    private int num;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageNumView(Context context) {
        this(context, null);
    }

    public ImageNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setNum(int num) {
        this.num = num;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (num == 0) {
            return;
        }
        // The badge radius is a fifth of the shorter side. For a 100x80 view, r is 16, the centre
        // is (84, 16) and the text size is 19.2.
        float r = Math.min(getWidth(), getHeight()) / 5f;
        float cx = getWidth() - r, cy = r;
        canvas.drawCircle(cx, cy, r, badgePaint);
        textPaint.setTextSize(r * 1.2f);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline until the glyphs are centred on cy.
        canvas.drawText(String.valueOf(num), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
