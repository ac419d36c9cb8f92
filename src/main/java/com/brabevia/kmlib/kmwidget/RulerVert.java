/*
 * Draws a vertical millimetre ruler with its tick marks along the right edge. Zero is placed at
 * origin (default 150) + anchorView.getTop() + scrollOffset. The scale picks the label step and
 * tick spacing the same way as the horizontal ruler, but there is no corner square. Only setScale
 * and setScroll trigger a redraw.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.brabevia.kmeditor.R;

import app.screen.ScreenUtil;

public class RulerVert extends AppCompatImageView {
    private final Paint paint;
    private int scrollOffset = 0;
    private int origin = 150;
    private float scale = 1.0f;
    private View anchorView;
    private int lineColor = Color.WHITE;
    private final Context context;

    public RulerVert(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        lineColor = getResources().getColor(R.color.colorWhite);
        getResources().getColor(R.color.colorBody2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        // Despite its name, this is the vertical position of zero.
        int left = 0 + origin;
        if (anchorView != null) {
            left += anchorView.getTop();//父view顶部
        }
        left += scrollOffset;

        int span;
        if (scale >= 0.6) {
            span = 1;
        } else if (scale > 0.3) {
            span = 2;
        } else {
            span = 4;
        }
        int span10 = (int) ScreenUtil.mmToPx(context, 10 * span); //大格宽px
        float span1 = ScreenUtil.mmToPx(context, span) * scale; //小格宽度px, 乘以缩放比例
        int height2 = height;
        float width = getWidth();
        float width3_4 = 3 * width / 4.0f;
        float width2_4 = width / 2.0f;
        paint.setColor(lineColor);
        paint.setTextSize(20);
        int tTop = height2 / span10;
        // Labels are drawn at x 20, with their baseline 16 px below their line.
        canvas.drawText(String.valueOf(0), 20, left + 16, paint);//原点刻度值
        canvas.drawLine(0, left, width, left, paint); //原点刻度线
        canvas.drawLine(width, 0, width, height2, paint); //右边框线
        int i = 1;
        // Each pass draws major line i and the nine minor ticks above it. The pass whose major
        // line passes the bottom edge then draws the negative side and returns from onDraw, so
        // that inner loop is the only way out.
        while (true) {
            float offset = (int) (i * span1 * 10) + left;
            canvas.drawLine(0, offset, width, offset, paint);
            canvas.drawText(String.valueOf(i * span), 20, offset + 16, paint);
            for (int j = 1; j < 10; j++) {
                float y = j * span1 + span1 * 10 * (i - 1) + left;
                if (j == 5) {
                   canvas.drawLine((int) width2_4, y, width, y, paint);
                } else {
                    canvas.drawLine((int) width3_4, y, width, y, paint);
                }
            }
            // Example: height 300, zero at 150 and a major step of 100 px. The positive lines fall
            // at 250 and 350; since 350 > 300, the negative lines follow at 50 and then -50, and
            // drawing stops there.
            if (offset > height2) { //超出高度后绘制负向刻度
                int i1 = 1;
                while (true) {
                    float negOffset = left - (int) (i1 * span1 * 10);
                    canvas.drawLine(0, negOffset, width, negOffset, paint);
                    canvas.drawText(String.valueOf(-i1 * span), 20, negOffset + 16, paint);
                    for (int j = 1; j < 10; j++) {
                        // Minor tick j of negative step i1 lies above zero, between major lines
                        // -(i1-1) and -i1.
                        float y = left - (j * span1 + span1 * 10 * (i1 - 1));
                        if (j == 5) {
                            canvas.drawLine(width2_4, y, width, y, paint);
                        } else {
                            canvas.drawLine((int) width3_4, y, width, y, paint);
                        }
                    }
                    // Checked after drawing, so one major step beyond the top edge is still drawn
                    // before returning.
                    if (negOffset < 0) {
                        return;
                    }
                    i1++;
                }
            }
            i++;
        }
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    /**
     * 设置缩放系数
     *
     * @param scale 缩放系数
     */
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setScroll(int offset) {
        // Negated, as in the horizontal ruler: setScroll(100) moves zero 100 px up.
        this.scrollOffset = -offset;
        invalidate();
    }

    public void setView(View view) {
        this.anchorView = view;
    }
}
