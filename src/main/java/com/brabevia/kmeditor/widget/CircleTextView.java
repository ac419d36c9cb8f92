/*
 * Draws its text characters spaced evenly around the view centre, each one rotated to its own
 * angle on a separate saved canvas. Each onDraw turns the whole ring by one more degree and calls
 * invalidate, so the view redraws continuously while it is shown.
 */
package com.brabevia.kmeditor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.brabevia.kmeditor.StyleableAttrs;

public class CircleTextView extends View {
    private Paint paint;
    private String text;
    private int textColor;
    private int textSize;
    private int textY;
    private int rotation = 0;

    public CircleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.CircleTextView, defStyleAttr, 0);
        text = a.getString(0);
        textColor = a.getColor(1, Color.BLACK);
        textSize = (int) a.getDimension(2, 50);
        // Baseline y of each character before rotation, which defaults to the text size.
        textY = (int) a.getDimension(3, textSize);
        a.recycle();
        paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (TextUtils.isEmpty(text))
            return;
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        char[] textChar = text.toCharArray();

        for (int i = 0; i < textChar.length; i++) {
            canvas.save();    //每个字符一个坐标系
            // The step uses integer division, so 7 characters are 51 degrees apart and cover 357
            // degrees rather than 360.
            canvas.rotate((360 / textChar.length) * i + rotation, x, y);
            canvas.drawText(textChar[i] + "", getWidth() / 2 - 21, textY, paint);
            canvas.restore();    //恢复画布
        }

        // The angle wraps back to 0 at 360.
        rotation++;
        if (rotation == 360)
            rotation = 0;
        invalidate();    //调用 invalidate() 函数、系统会重新调用 onDraw()
    }
}
