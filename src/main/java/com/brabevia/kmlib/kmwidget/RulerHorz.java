/*
 * Draws a horizontal millimetre ruler that follows content which can be scrolled, moved and
 * zoomed. Zero is placed at origin + scrollOffset (+ anchorView.getLeft() when set), then shifted
 * right by the view height, because a height-by-height square at the left end is reserved and
 * painted last. The scale chooses the label step (1, 2 or 4 mm per minor tick) and the pixel
 * spacing of the ticks. Only setScale and setScroll redraw; after setOrigin or setView, invalidate
 * has to be called separately.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.StyleableAttrs;

import app.screen.ScreenUtil;

public class RulerHorz extends AppCompatImageView {
    private Paint paint;
    private int scrollOffset = 0;
    private int origin = 0;
    private float scale = 1.0f;
    private View anchorView;
    private int bgColor;
    private int lineColor = Color.WHITE;

    public RulerHorz(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs,0);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, StyleableAttrs.RulerAttr, defStyle, 0);
        // The styleable entries are read by index: 1 is the line colour and 0 is the background,
        // each with a colour resource as the default.
        lineColor = array.getColor(1, getResources().getColor(R.color.colorWhite));
        bgColor = array.getColor(0, getResources().getColor(R.color.colorBody2));
        array.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int left = 0 + origin + scrollOffset;
        if (anchorView != null) { //UI偏移后的水平位置
            left += anchorView.getLeft();
        }
        int span;
        // As the view zooms out, each minor tick stands for more millimetres. For example, scale
        // 0.5 gives span 2, so labels read 2, 4, 6 and ticks are mmToPx(2) * 0.5 px apart.
        if (scale >= 0.6) {
            span = 1;
        } else if (scale > 0.3) {
            span = 2;
        } else {
            span = 4;
        }

        float span10 = ScreenUtil.mmToPx(getContext(), 10 * span); //大格宽px
        float span1 = ScreenUtil.mmToPx(getContext(), span) * scale; //小格宽度px, 乘以缩放比例
        int height = getHeight();
        float top3_4 = 3 * height / 4.0f;
        float top2_4 = height / 2.0f;
        paint.setColor(lineColor);
        paint.setTextSize(20);
        canvas.drawLine(0, height - 1, width, height - 1, paint); //(0,height)-(width,height)
        //绘制大格刻度
        canvas.drawText(String.valueOf(0), left + height + 1, 20, paint);
        canvas.drawLine(left + height, 0, left + height, height, paint);//原点刻度线
        int i = 1;
        // The loop stops only once a major line is more than one major step past the right edge,
        // so the minor ticks leading up to the edge are still drawn.
        for (; height + left + (int) (i * span1 * 10) < width + span1 * 10; i++) {//右边刻度, 十个小格=1大格
            canvas.drawLine(height + left + (int) (i * span1 * 10), 0, height + left + (int) (i * span1 * 10), height, paint);//竖线
            canvas.drawText(String.valueOf(i * span), height + left + (int) (i * span1 * 10) + 1, 20, paint);
            for (int j = 1; j < 10; j++) {
                // Minor tick j of pass i lies between major lines i-1 and i, so pass 1 fills the
                // space between zero and the first major line.
                float x = (i - 1) * (span1 * 10) + height + j * span1 + left;
                if (j == 5) {
                    canvas.drawLine(x, top2_4, x, height, paint);//中间长线
                } else {
                    canvas.drawLine(x, top3_4, x, height, paint);//小短线
                }
            }
        }
        // Roughly how many scaled major steps fit left of zero. The loop below runs at most tLeft
        // + 1 times and also stops as soon as a major line crosses into the corner square.
        int tLeft = (int) (left / scale / span10);
        for (int i1 = 1; i1 < tLeft + 2; i1++) { //左边(负向)刻度
            // Marks left of x = height would fall under the corner square, so they are skipped.
            if (height + left - (int) (i1 * span1 * 10) >= height) {
                canvas.drawLine(height + left - (int) (i1 * span1 * 10), 0, height + left - (int) (i1 * span1 * 10), height, paint);
                canvas.drawText(String.valueOf(-i1 * span), height + left - (int) (i1 * span1 * 10) + 1, 20, paint);
            }
            for (int j = 1; j < 10; j++) {
                float x = height + left - (j * span1 + (i1 - 1) * (span1 * 10));
                if (x >= height) {
                    if (j == 5) {
                        canvas.drawLine(x, top2_4, x, height, paint);
                    } else {
                        canvas.drawLine(x, top3_4, x, height, paint);
                    }
                }
            }
            if (height + left - (int) (i1 * span1 * 10) < height) {
                break;
            }
        }
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);
        // Drawn after the ticks so it hides any line or label that reached the corner.
        canvas.drawRect(0, 0, height, height, paint);
        super.onDraw(canvas);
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
        // Negated: setScroll(100) moves zero 100 px to the left.
        this.scrollOffset = -offset; //滚动偏移量
        invalidate();
    }

    public void setView(View view) {
        this.anchorView = view;
    }
}
